// Stand-in for de.dfki.inquisitor.ui.componentList (not served): a panel that shows one entry component per
// element of a list model, made by createEntryComponent, and follows the model's changes.
package de.dfki.inquisitor.ui.componentList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ComponentList<V, C extends Component> extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static enum Orientation
	{
		VERTICAL, HORIZONTAL
	}

	protected final Orientation m_orientation;
	protected ListModel<V> m_data;
	protected final ArrayList<V> m_values = new ArrayList<V>();
	protected final ArrayList<C> m_entryComponents = new ArrayList<C>();

	protected final ListDataListener m_dataListener = new ListDataListener()
	{
		@Override
		public void intervalAdded(ListDataEvent e)
		{
			rebuild();
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			rebuild();
		}

		@Override
		public void contentsChanged(ListDataEvent e)
		{
			rebuild();
		}
	};

	public ComponentList()
	{
		this(Orientation.VERTICAL);
	}

	public ComponentList(Orientation orientation)
	{
		m_orientation = orientation;
		setLayout(new GridBagLayout());
	}

	/** The component that shows the value in the list. */
	protected abstract C createEntryComponent(V value);

	/** Shows the elements of the model from now on, following its changes. */
	public void setData(ListModel<V> data)
	{
		if (m_data != null) m_data.removeListDataListener(m_dataListener);
		m_data = data;
		m_data.addListDataListener(m_dataListener);
		rebuild();
	}

	/** The entry components in list order. */
	public List<C> getCurrentEntryComponents()
	{
		return new ArrayList<C>(m_entryComponents);
	}

	public C getEntryComponent(int iIndex)
	{
		return m_entryComponents.get(iIndex);
	}

	/** The entry component of the value, null if the list does not show it. */
	public C getEntryComponent(V value)
	{
		int iIndex = m_values.indexOf(value);
		return iIndex < 0 ? null : m_entryComponents.get(iIndex);
	}

	/** Keeps the entry components of values still in the model and makes new ones for new values. */
	protected void rebuild()
	{
		ArrayList<V> alOldValues = new ArrayList<V>(m_values);
		ArrayList<C> alOldCompos = new ArrayList<C>(m_entryComponents);
		m_values.clear();
		m_entryComponents.clear();
		removeAll();
		for (int i = 0; i < m_data.getSize(); i++)
		{
			V value = m_data.getElementAt(i);
			int iOld = indexOfIdentical(alOldValues, value);
			C compo = iOld >= 0 ? alOldCompos.get(iOld) : createEntryComponent(value);
			if (iOld >= 0) alOldValues.set(iOld, null);
			m_values.add(value);
			m_entryComponents.add(compo);
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = m_orientation == Orientation.VERTICAL ? 0 : i;
			constraints.gridy = m_orientation == Orientation.VERTICAL ? i : 0;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			add(compo, constraints);
		}
		// the entries stay at the start, the rest of the panel stays empty
		GridBagConstraints fillerConstraints = new GridBagConstraints();
		fillerConstraints.gridx = m_orientation == Orientation.VERTICAL ? 0 : m_data.getSize();
		fillerConstraints.gridy = m_orientation == Orientation.VERTICAL ? m_data.getSize() : 0;
		fillerConstraints.weightx = m_orientation == Orientation.VERTICAL ? 0 : 1;
		fillerConstraints.weighty = 1;
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		add(filler, fillerConstraints);
		revalidate();
		repaint();
	}

	protected static int indexOfIdentical(List<?> list, Object value)
	{
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) == value) return i;
		return -1;
	}
}
