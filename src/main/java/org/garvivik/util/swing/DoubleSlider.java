package org.garvivik.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A range slider: a track between an absolute minimum and maximum with two thumbs that select a minimum and a
 * maximum. The thumbs are dragged with the mouse (a press between them drags both); every change of the
 * selection is reported to the adjustment listeners, while dragging at most once per track notification
 * throttle (milliseconds), and the final selection once more when the mouse is released.
 */
public class DoubleSlider extends JComponent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Width of a thumb in pixels; a press within this distance of a thumb's centre also grabs that
	 * thumb.
	 */
	protected static final int THUMB_WIDTH = 7;

	protected double m_dAbsoluteMinimum = 0;
	protected double m_dAbsoluteMaximum = 100;
	protected double m_dSelectedMinimum = 0;
	protected double m_dSelectedMaximum = 100;

	protected Color m_trackColor = Color.gray;
	protected int m_iTrackNotificationThrottle = 0;
	protected long m_lLastNotification = 0;
	protected boolean m_bNotificationPending = false;

	protected final ArrayList<DoubleSliderAdjustmentListener> m_listeners = new ArrayList<DoubleSliderAdjustmentListener>();

	public DoubleSlider()
	{
		setOpaque(true);
		MouseAdapter dragger = new MouseAdapter()
		{
			/** 1: minimum thumb, 2: maximum thumb, 3: both */
			int m_iDragged = 0;
			double m_dPressValue;
			double m_dPressMinimum;
			double m_dPressMaximum;

			@Override
			public void mousePressed(MouseEvent e)
			{
				double dValue = x2Value(e.getX());
				int iMinX = value2X(m_dSelectedMinimum);
				int iMaxX = value2X(m_dSelectedMaximum);
				// When both thumbs are equally near, the minimum thumb is taken only for a press
				// left of the maximum one, so both thumbs stay reachable when they overlap.
				if (Math.abs(e.getX() - iMinX) <= THUMB_WIDTH && (Math.abs(e.getX() - iMinX) < Math.abs(e.getX() - iMaxX)
						|| Math.abs(e.getX() - iMinX) == Math.abs(e.getX() - iMaxX) && e.getX() < iMaxX))
					m_iDragged = 1;
				else if (Math.abs(e.getX() - iMaxX) <= THUMB_WIDTH)
					m_iDragged = 2;
				else if (e.getX() > iMinX && e.getX() < iMaxX)
					m_iDragged = 3;
				else
				{
					// a press outside the selection moves the nearer thumb there
					m_iDragged = e.getX() < iMinX ? 1 : 2;
					// Both arguments are the same value; move stops the thumb at the other thumb
					// instead of crossing it.
					move(dValue, dValue);
				}
				// A drag of both thumbs is measured from the press value and the selection at the
				// press, not from the last event.
				m_dPressValue = dValue;
				m_dPressMinimum = m_dSelectedMinimum;
				m_dPressMaximum = m_dSelectedMaximum;
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				double dValue = x2Value(e.getX());
				if (m_iDragged == 3)
				{
					double dShift = dValue - m_dPressValue;
					// The shift is clamped on both sides, so the selection keeps its width at the
					// track's ends. For example, 20..50 on 0..100 dragged left by 30 shifts by
					// only -20, to 0..30.
					dShift = Math.max(dShift, m_dAbsoluteMinimum - m_dPressMinimum);
					dShift = Math.min(dShift, m_dAbsoluteMaximum - m_dPressMaximum);
					select(m_dPressMinimum + dShift, m_dPressMaximum + dShift, true);
				}
				else
					move(dValue, dValue);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				// the listeners learn the final selection once more when the thumb is let go
				if (m_iDragged != 0 || m_bNotificationPending)
					fireAdjustment();
				m_iDragged = 0;
			}

			void move(double dMinimum, double dMaximum)
			{
				if (m_iDragged == 1)
					select(Math.min(dMinimum, m_dSelectedMaximum), m_dSelectedMaximum, true);
				else if (m_iDragged == 2)
					select(m_dSelectedMinimum, Math.max(dMaximum, m_dSelectedMinimum), true);
			}
		};
		// Registered twice because presses and releases go to the mouse listener and drags go to
		// the motion listener.
		addMouseListener(dragger);
		addMouseMotionListener(dragger);
	}

	public void addAdjustmentListener(DoubleSliderAdjustmentListener listener)
	{
		m_listeners.add(listener);
	}

	public double getAbsoluteMinimum()
	{
		return m_dAbsoluteMinimum;
	}

	public double getAbsoluteMaximum()
	{
		return m_dAbsoluteMaximum;
	}

	public double getSelectedMinimum()
	{
		return m_dSelectedMinimum;
	}

	public double getSelectedMaximum()
	{
		return m_dSelectedMaximum;
	}

	/**
	 * Sets the lower end of the track; the upper end and the selection are kept inside.
	 */
	public void setAbsoluteMinimum(double dAbsoluteMinimum)
	{
		m_dAbsoluteMinimum = dAbsoluteMinimum;
		// A new minimum above the maximum raises the maximum to it, so the track is never
		// inverted.
		m_dAbsoluteMaximum = Math.max(m_dAbsoluteMaximum, dAbsoluteMinimum);
		clampSelection();
		repaint();
	}

	/**
	 * Sets the upper end of the track; the lower end and the selection are kept inside.
	 */
	public void setAbsoluteMaximum(double dAbsoluteMaximum)
	{
		m_dAbsoluteMaximum = dAbsoluteMaximum;
		m_dAbsoluteMinimum = Math.min(m_dAbsoluteMinimum, dAbsoluteMaximum);
		clampSelection();
		repaint();
	}

	/**
	 * Selects a new minimum (kept inside the track and not above the selected maximum) and notifies the
	 * adjustment listeners.
	 */
	public void setSelectedMinimum(double dSelectedMinimum)
	{
		// A change made from code is not throttled, so listeners are notified at once.
		select(Math.min(dSelectedMinimum, m_dSelectedMaximum), m_dSelectedMaximum, false);
	}

	/**
	 * Selects a new maximum (kept inside the track and not below the selected minimum) and notifies the
	 * adjustment listeners.
	 */
	public void setSelectedMaximum(double dSelectedMaximum)
	{
		select(m_dSelectedMinimum, Math.max(dSelectedMaximum, m_dSelectedMinimum), false);
	}

	public void setTrackColor(Color trackColor)
	{
		m_trackColor = trackColor;
		repaint();
	}

	/**
	 * While the mouse drags a thumb, listeners are told at most once per this many milliseconds.
	 */
	public void setTrackNotificationThrottle(int iMilliseconds)
	{
		m_iTrackNotificationThrottle = iMilliseconds;
	}

	@Override
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets insets = getInsets();
		return new Dimension(120 + insets.left + insets.right, 16 + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Insets insets = getInsets();
		int iHeight = getHeight() - insets.top - insets.bottom;
		if (isOpaque() && getBackground() != null)
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		int iMinX = value2X(m_dSelectedMinimum);
		int iMaxX = value2X(m_dSelectedMaximum);
		g.setColor(m_trackColor == null ? Color.gray : m_trackColor);
		// Only the selected part of the track is drawn, at least 1 pixel wide and high, so it
		// still shows when the thumbs coincide.
		g.fillRect(iMinX, insets.top + iHeight / 4, Math.max(1, iMaxX - iMinX), Math.max(1, iHeight / 2));
		g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
		// Thumbs are centred on their value's x; with width 7 they reach 3 pixels to the left of
		// it.
		g.fill3DRect(iMinX - THUMB_WIDTH / 2, insets.top, THUMB_WIDTH, iHeight, true);
		g.fill3DRect(iMaxX - THUMB_WIDTH / 2, insets.top, THUMB_WIDTH, iHeight, true);
	}

	protected void select(double dMinimum, double dMaximum, boolean bByMouse)
	{
		m_dSelectedMinimum = dMinimum;
		m_dSelectedMaximum = dMaximum;
		clampSelection();
		repaint();
		// Only mouse changes are throttled. A held-back change is delivered only by the next
		// change that passes the throttle, or on release.
		if (bByMouse && m_iTrackNotificationThrottle > 0
				&& System.currentTimeMillis() - m_lLastNotification < m_iTrackNotificationThrottle)
		{
			m_bNotificationPending = true;
			return;
		}
		fireAdjustment();
	}

	protected void fireAdjustment()
	{
		m_bNotificationPending = false;
		m_lLastNotification = System.currentTimeMillis();
		// Iterates over a copy, so a listener may add listeners during the notification.
		for (DoubleSliderAdjustmentListener listener : new ArrayList<DoubleSliderAdjustmentListener>(m_listeners))
			listener.adjustmentValueChanged(this);
	}

	protected void clampSelection()
	{
		// The minimum is clamped into the track first, then the maximum is kept between the
		// minimum and the track's end.
		m_dSelectedMinimum = Math.max(m_dAbsoluteMinimum, Math.min(m_dSelectedMinimum, m_dAbsoluteMaximum));
		m_dSelectedMaximum = Math.max(m_dSelectedMinimum, Math.min(m_dSelectedMaximum, m_dAbsoluteMaximum));
	}

	protected int value2X(double dValue)
	{
		Insets insets = getInsets();
		int iLeft = insets.left + THUMB_WIDTH / 2;
		int iWidth = getWidth() - insets.left - insets.right - THUMB_WIDTH;
		double dRange = m_dAbsoluteMaximum - m_dAbsoluteMinimum;
		// A track of zero or negative range puts every value at the left end.
		if (dRange <= 0)
			return iLeft;
		// Example: width 107 with no insets gives left 3 and width 100, so value 25 on 0..100 maps
		// to x 28.
		return iLeft + (int) Math.round((dValue - m_dAbsoluteMinimum) / dRange * iWidth);
	}

	protected double x2Value(int iX)
	{
		Insets insets = getInsets();
		int iLeft = insets.left + THUMB_WIDTH / 2;
		// At least 1, so a slider that is not yet laid out does not divide by zero.
		int iWidth = Math.max(1, getWidth() - insets.left - insets.right - THUMB_WIDTH);
		double dValue = m_dAbsoluteMinimum + (double) (iX - iLeft) / iWidth * (m_dAbsoluteMaximum - m_dAbsoluteMinimum);
		return Math.max(m_dAbsoluteMinimum, Math.min(dValue, m_dAbsoluteMaximum));
	}
}
