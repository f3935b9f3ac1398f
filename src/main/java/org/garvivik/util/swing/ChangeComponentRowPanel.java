package org.garvivik.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A row of components that changes into several rows when the panel is not wide enough for all of them: the
 * components flow from left to right and wrap at the panel's width, and the preferred height follows the number
 * of rows needed at the current width.
 */
public class ChangeComponentRowPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public ChangeComponentRowPanel()
	{
		super(new WrappingFlowLayout());
	}

	/**
	 * Appends the component at the end of the row.
	 */
	public void addComponent(Component component)
	{
		add(component);
		// Revalidated so the preferred height is computed again for the row count that includes
		// the new component.
		revalidate();
	}

	/**
	 * A FlowLayout whose preferred size is that of the wrapped rows at the width the container has (or its
	 * parent has, before the container got a width).
	 */
	protected static class WrappingFlowLayout extends FlowLayout
	{
		private static final long serialVersionUID = 1L;

		WrappingFlowLayout()
		{
			// Left-aligned, with 4 pixels between components and 2 between rows.
			super(FlowLayout.LEFT, 4, 2);
		}

		@Override
		public Dimension preferredLayoutSize(Container target)
		{
			return wrappedSize(target, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container target)
		{
			Dimension minimum = wrappedSize(target, false);
			// The minimum is a gap plus one pixel narrower than the wrapped width, so it never
			// pins the panel at its current width.
			minimum.width -= getHgap() + 1;
			return minimum;
		}

		protected Dimension wrappedSize(Container target, boolean bPreferred)
		{
			synchronized (target.getTreeLock())
			{
				int iTargetWidth = target.getSize().width;
				if (iTargetWidth == 0 && target.getParent() != null)
					iTargetWidth = target.getParent().getSize().width;
				// With no width known yet, all components count as one row.
				if (iTargetWidth == 0)
					iTargetWidth = Integer.MAX_VALUE;

				Insets insets = target.getInsets();
				int iMaxWidth = iTargetWidth - insets.left - insets.right - getHgap() * 2;
				int iWidth = 0, iRowWidth = 0, iRowHeight = 0, iHeight = 0;
				for (Component component : target.getComponents())
				{
					if (!component.isVisible())
						continue;
					Dimension size = bPreferred ? component.getPreferredSize() : component.getMinimumSize();
					// The first component of a row is never wrapped, so one wider than the row
					// still gets a row of its own. For example, with a maximum width of 100 and a
					// gap of 4, components of 60 and 50 need 114, so the 50 starts row two.
					if (iRowWidth > 0 && iRowWidth + getHgap() + size.width > iMaxWidth)
					{
						iWidth = Math.max(iWidth, iRowWidth);
						iHeight += iRowHeight + getVgap();
						iRowWidth = 0;
						iRowHeight = 0;
					}
					iRowWidth += (iRowWidth > 0 ? getHgap() : 0) + size.width;
					iRowHeight = Math.max(iRowHeight, size.height);
				}
				iWidth = Math.max(iWidth, iRowWidth);
				iHeight += iRowHeight;
				return new Dimension(iWidth + insets.left + insets.right + getHgap() * 2,
						iHeight + insets.top + insets.bottom + getVgap() * 2);
			}
		}
	}
}
