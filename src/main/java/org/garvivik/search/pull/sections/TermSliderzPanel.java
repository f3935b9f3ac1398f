/*
 * Shows one boost slider per slider term of a query, up to ten, and maps slider positions to term
 * boosts and back with a cube law. setStateOutOfQuery rebuilds the panel: initAndClear resets the
 * layout, terms are ordered by getSortedTermColors, and each term gets a color swatch, a label and
 * a slider stored in m_hsTerm2Slider. getDynamicQuerySliderzValues reads the sliders back into
 * boosts. A popup menu, rebuilt each time it opens, offers reset and a super boost of the term
 * under the mouse; both change slider values with view refresh mode on and then run one search.
 */
package org.garvivik.search.pull.sections;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import org.garvivik.core.GarviVikQuery;

public class TermSliderzPanel extends JPanel implements ActionListener {
	/**
	 * The serialver version UID.
	 */
	private static final long serialVersionUID = -2711107656232189287L;

	/**
	 * One change listener shared by all sliders.
	 */
	DynamicQuerySliderzChangeListener m_dynamicQuerySliderzChangeListener;
	/**
	 * Maps each term to its slider; refilled by each setStateOutOfQuery, and only terms actually
	 * shown get an entry.
	 */
	HashMap<String, JSlider> m_hsTerm2Slider;
	/**
	 * Term whose swatch, label or slider last opened the popup, or null when it was opened on the
	 * panel background; read by refreshContextMenu and by the super boost action.
	 */
	String m_lastClickedSliderTerm;
	JPopupMenu m_resetContextMenu;
	private final SectionsContainerPanel m_sectionsContainerPanel;

	TableLayout m_tableLayout;

	public TermSliderzPanel(final SectionsContainerPanel sectionsContainerPanel) {
		this.m_hsTerm2Slider = new HashMap<String, JSlider>();
		this.m_lastClickedSliderTerm = null;
		this.m_resetContextMenu = null;

		m_sectionsContainerPanel = sectionsContainerPanel;

		m_dynamicQuerySliderzChangeListener = new DynamicQuerySliderzChangeListener(
				m_sectionsContainerPanel);

	}

	/**
	 * Any failure is wrapped in a RuntimeException, since this listener method cannot throw
	 * checked exceptions.
	 */
	public void actionPerformed(final ActionEvent e) {
		try {
			String strCommand = e.getActionCommand();
			// After resetting, new-result-view mode is turned off for one search and then restored
			// to the value setNewResultViewMode reported as previous.
			if (strCommand.equals("resetSliderz")) {
				this.reset();
				// trigger a search ...
				boolean bOldMode = m_sectionsContainerPanel
						.getConfigurableSearchingView().getSearchingModesPanel()
						.setNewResultViewMode(false);
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.search();
				// set the search mode back ...
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.getSearchingModesPanel().setNewResultViewMode(bOldMode);
			} else if (strCommand.equals("super boost term")) {
				// set the last clicked slider to max value and all
				// other sliders to their minimum ...
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.enableViewRefreshMode(true);
				// Example: with sliders for x and y and x last clicked, x goes to 200 and y to 0.
				// If no slider matches the term, the lookup yields null and every slider goes to
				// its minimum.
				for (JSlider termBoostSlider : m_hsTerm2Slider.values()) {
					JSlider lastClickedSlider = m_hsTerm2Slider
							.get(this.m_lastClickedSliderTerm);
					if (termBoostSlider == lastClickedSlider) {
						termBoostSlider.setValue(termBoostSlider.getMaximum());
					} else {
						termBoostSlider.setValue(termBoostSlider.getMinimum());
					}
				}
				// Refresh mode was on while the values changed, so listeners that check
				// isInViewRefreshMode, as TopicContextSliderChangeListener does, skip a search per
				// change; one search runs below instead.
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.enableViewRefreshMode(false);
				// trigger a search ...
				boolean bOldMode = m_sectionsContainerPanel
						.getConfigurableSearchingView().getSearchingModesPanel()
						.setNewResultViewMode(false);
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.search();
				// set the search mode back ...
				m_sectionsContainerPanel.getConfigurableSearchingView()
						.getSearchingModesPanel().setNewResultViewMode(bOldMode);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the current boost of each slider term.
	 * 
	 * @return the term boosts
	 */
	public HashMap<String, Float> getDynamicQuerySliderzValues() {
		HashMap<String, Float> hsTermBoosts = new HashMap<String, Float>();
		for (Map.Entry<String, JSlider> entry : m_hsTerm2Slider.entrySet()) {
			String strTerm = entry.getKey();
			// map the slider position 0..200 onto a cubic boost
			Float fBoost = (float) (entry.getValue().getValue() + 1) / 100;
			// Takes the cube of (position + 1) / 100: position 99 gives 1.0, 0 gives 0.000001, 100
			// about 1.03 and 200 about 8.12. The cast makes the division a float division, not an
			// integer one.
			hsTermBoosts.put(strTerm, fBoost * fBoost * fBoost);
		}
		return hsTermBoosts;
	}

	/**
	 * Orders the query's terms by the color factory's first colors, one term per color, then
	 * appends all remaining terms in hash map order. Example: first colors red and blue, with
	 * terms x blue, y red and z green, give y, x, z.
	 */
	LinkedHashMap<String, Color> getSortedTermColors(
			final GarviVikQuery query) {
		LinkedHashMap<String, Color> sortedTerm2Color = new LinkedHashMap<String, Color>();
		HashMap<String, Color> unSortedTerm2Color = (HashMap<String, Color>) query
				.getTermColors().clone();

		for (Color firstColor : query.getColorFactory().getFirstColors()) {
			for (Map.Entry<String, Color> term2ColorEntry : unSortedTerm2Color
					.entrySet()) {
				if (term2ColorEntry.getValue().equals(firstColor)) {
					// found a color
					// dequeue it ...
					sortedTerm2Color.put(term2ColorEntry.getKey(), term2ColorEntry
							.getValue());
					// Leaving the loop right after the removal is needed, as iterating on after
					// removing from the HashMap would throw ConcurrentModificationException.
					unSortedTerm2Color.remove(term2ColorEntry.getKey());
					break;
				}
			}
		}
		for (Map.Entry<String, Color> term2ColorEntry : unSortedTerm2Color
				.entrySet()) {
			sortedTerm2Color.put(term2ColorEntry.getKey(), term2ColorEntry
					.getValue());
		}
		return sortedTerm2Color;
	}

	/**
	 * Removes all components and installs a fresh four-column layout: a 3 pixel margin,
	 * preferred-width swatch and label columns, and a fill column for the sliders.
	 */
	public void initAndClear() {
		{
			// getComponents returns an array, so removing inside the loop does not disturb the
			// iteration.
			for (Component compo : this.getComponents()) {
				this.remove(compo);
			}
		}
		// The menu is created here only on first use; after that refreshContextMenu rebuilds it
		// each time a popup opens.
		if (m_resetContextMenu == null) {
			refreshContextMenu();
		}
		// A listener with a null term makes a popup on the panel background show only the reset
		// item.
		this.addMouseListener(new MyMouseAdapter4ContextMenu(null));
		m_tableLayout = new TableLayout();
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), 3);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), -2);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), -2);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), -1);
		m_tableLayout.setHGap(5);
		m_tableLayout.setVGap(5);
		this.setLayout(m_tableLayout);
		// An existing border is replaced by a titled border with an empty title; a panel without a
		// border keeps none.
		if ( this.getBorder() != null )
			this.setBorder(BorderFactory.createTitledBorder(""));
	}

	void refreshContextMenu() {
		this.m_resetContextMenu = new JPopupMenu();
		JMenuItem resetSliderzItem = new JMenuItem("reset");
		resetSliderzItem.setActionCommand("resetSliderz");
		resetSliderzItem.addActionListener(this);
		m_resetContextMenu.add(resetSliderzItem);
		// The super boost item is offered only when the popup was opened on a term's component.
		if (m_lastClickedSliderTerm != null) {
			m_resetContextMenu.addSeparator();
			JMenuItem makeSuperTermItem = new JMenuItem("super boost '"
					+ m_lastClickedSliderTerm + "'");
			makeSuperTermItem.setActionCommand("super boost term");
			makeSuperTermItem.addActionListener(this);
			m_resetContextMenu.add(makeSuperTermItem);
		}
	}

	/**
	 * Puts every slider at 100, which getDynamicQuerySliderzValues turns into a boost of about
	 * 1.03. Refresh mode is on meanwhile, and no search is run here.
	 */
	public void reset() {
		m_sectionsContainerPanel.getConfigurableSearchingView()
				.enableViewRefreshMode(true);
		for (JSlider termBoostSlider : m_hsTerm2Slider.values()) {
			termBoostSlider.setValue(100);
		}
		m_sectionsContainerPanel.getConfigurableSearchingView()
				.enableViewRefreshMode(false);
	}

	/**
	 * Requires a non-null query whose term boosts contain every slider term, since each boost is
	 * unboxed to a float.
	 */
	public void setStateOutOfQuery(final GarviVikQuery garvivikQuery2Represent) {
		this.initAndClear();
		int[] x1y1 = new int[] { 0, 0 };
		int[] x2y2 = new int[] { 0, 0 };
		int[] axay = new int[] { 2, 2 };
		m_hsTerm2Slider.clear();
		HashMap<String, Float> hsTermBoosts = garvivikQuery2Represent
				.getTermBoosts();
		HashSet<String> hsSliderTerms = garvivikQuery2Represent.getSliderTerms();

		// Top gap row of 2 pixels; it also makes the row count start at 1 for the limit below.
		m_tableLayout.insertRow(0, 2);
		for (Map.Entry<String, Color> termColorEntry : getSortedTermColors(garvivikQuery2Represent)
				.entrySet()) {
			// Checked before a row is added: row counts 1 to 10 allow ten sliders, so the eleventh
			// entry reached, whether a slider term or not, adds the notice and ends the loop.
			if (m_tableLayout.getNumRow() <= 10) {
				String strTerm = termColorEntry.getKey();
				if (!hsSliderTerms.contains(strTerm)) {
					continue;
				}
				Color termColor = termColorEntry.getValue();
				float fBoost = hsTermBoosts.get(strTerm);
				m_tableLayout.insertRow(m_tableLayout.getNumRow(), 20);
				JLabel colorLabel = new JLabel("    ");
				colorLabel.setOpaque(true);
				colorLabel.setBackground(termColor);
				colorLabel.setBorder(BorderFactory
						.createLineBorder(Color.DARK_GRAY));
				// Constraints are column, row, column, row, then horizontal and vertical
				// alignment; 0 is left and 1 is center, so the swatch sits left and vertically
				// centered in the newly added last row.
				x1y1 = new int[] { 1, m_tableLayout.getNumRow() - 1 };
				x2y2 = new int[] { 1, m_tableLayout.getNumRow() - 1 };
				axay = new int[] { 0, 1 };
				this.add(colorLabel, new TableLayoutConstraints(x1y1[0],
						x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				colorLabel.addMouseListener(new MyMouseAdapter4ContextMenu(strTerm));
				String strLabelTerm = strTerm;
				// Labels longer than 32 characters are cut to 32 and marked with " ...".
				if (strLabelTerm.length() > 32) {
					strLabelTerm = strLabelTerm.substring(0, 32) + " ...";
				}
				JLabel termLabel = new JLabel(strLabelTerm);
				x1y1 = new int[] { 2, m_tableLayout.getNumRow() - 1 };
				x2y2 = new int[] { 2, m_tableLayout.getNumRow() - 1 };
				axay = new int[] { 0, 1 };
				this.add(termLabel, new TableLayoutConstraints(x1y1[0],
						x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				termLabel.addMouseListener(new MyMouseAdapter4ContextMenu(strTerm));
				// slider position is the cube root of the boost, scaled
				// and clamped to 0..iMax
				final int iMax = 200;
				// Inverse of getDynamicQuerySliderzValues: boost 1.0 gives 100 - 1 = 99, boost 8
				// gives 199, larger boosts clamp at 200, and boost 0 gives -1, which is raised to
				// 0 below.
				int iValue = Math.min((int) (Math.cbrt(fBoost) * 100f) - 1,
						iMax);
				iValue = Math.max(iValue, 0);
				JSlider termBoostSlider = new JSlider(0, iMax, iValue);
				termBoostSlider
						.addChangeListener(this.m_dynamicQuerySliderzChangeListener);
				termBoostSlider.addMouseListener(new MyMouseAdapter4ContextMenu(strTerm));
				// Horizontal alignment 2 lets the slider fill its column.
				x1y1 = new int[] { 3, m_tableLayout.getNumRow() - 1 };
				x2y2 = new int[] { 3, m_tableLayout.getNumRow() - 1 };
				axay = new int[] { 2, 1 };
				this.add(termBoostSlider, new TableLayoutConstraints(x1y1[0],
						x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				m_hsTerm2Slider.put(strTerm, termBoostSlider);

			} else {
				// Notice row of preferred height, inserted at index 1 below the gap row and above
				// the slider rows. Its label spans column 1 to the last, and the count shown is
				// that of all boosted terms, not only slider terms.
				m_tableLayout.insertRow(1, -2);
				JLabel tooMuchLabel = new JLabel(
				        "<html><font color=\"#999999\" size=\"-2\"><b>"
				        + "Top 10 of "
								+ hsTermBoosts.size()
								+ " term sliders (others are hidden) :"
								+ "</b></font></html>");
				x1y1 = new int[] { 1, 1 };
				x2y2 = new int[] { m_tableLayout.getNumColumn() - 1, 1 };
				axay = new int[] { 2, 2 };
				this.add(tooMuchLabel, new TableLayoutConstraints(x1y1[0],
						x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				break;
			}
		}
	}

	/**
	 * Remembers the term of the component it listens on and opens the popup for it. Press and
	 * release are both checked, since platforms differ in which one is the popup trigger.
	 */
	class MyMouseAdapter4ContextMenu extends MouseAdapter {
		String m_clickedSliderTerm;

		public MyMouseAdapter4ContextMenu(final String clickedSliderTerm) {
			m_clickedSliderTerm = clickedSliderTerm;
		}

		@Override
		public void mousePressed(final MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				// The term is stored first because refreshContextMenu and the super boost action
				// both read this shared field.
				m_lastClickedSliderTerm = m_clickedSliderTerm;
				refreshContextMenu();
				m_resetContextMenu.show(evt.getComponent(), evt.getX(), evt
						.getY());
			}
		}

		@Override
		public void mouseReleased(final MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				m_lastClickedSliderTerm = m_clickedSliderTerm;
				refreshContextMenu();
				m_resetContextMenu.show(evt.getComponent(), evt.getX(), evt
						.getY());
			}
		}
	}
}
