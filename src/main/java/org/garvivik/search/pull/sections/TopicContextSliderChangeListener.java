/*
 * Runs a search when a topic contextualization slider moves, unless its view is missing, has no
 * associated result view or is in view refresh mode. To limit searches while dragging, only values
 * on one of 20 equal steps of the slider range trigger a search. New-result-view mode is off for
 * that search and restored afterwards.
 */
package org.garvivik.search.pull.sections;

import java.util.logging.Logger;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garvivik.search.pull.ConfigurableSearchingView;

public class TopicContextSliderChangeListener implements ChangeListener {
	public void stateChanged(final ChangeEvent evt) {
		try {
			TopicContextualizationPanel.QueryContextJSlider theSlider = (TopicContextualizationPanel.QueryContextJSlider) evt.getSource();
			ConfigurableSearchingView configurableSearchingView = theSlider
					.getCurrentSearchingView();
			if (configurableSearchingView == null) {
				return;
			}
			if (configurableSearchingView.getAssociatedResultView() == null) {
				return;
			}
			if (configurableSearchingView.isInViewRefreshMode()) {
				return;
			}
			// only search when the slider sits on one of 20 tick steps
			int iRange = theSlider.getMaximum() - theSlider.getMinimum();
			// Example: a range of 0 to 200 gives a step of 10, so values 0, 10 and 20 search.
			// Needs a range of at least 20, as a smaller one makes the step 0.
			int iTickSpace = iRange / 20;
			int iValue = ((JSlider) evt.getSource()).getValue();
			if (iValue % iTickSpace == 0) {
				Logger.getLogger(this.getClass().getName()).fine(
						"search: stateChanged >>>EqualizerSliderChangeListener<<<");
				// trigger a search ...
				boolean bOldMode = configurableSearchingView
						.getSearchingModesPanel().setNewResultViewMode(false);
				configurableSearchingView.search();
				// set the search mode back ...
				configurableSearchingView.getSearchingModesPanel()
						.setNewResultViewMode(bOldMode);
			}
		} catch (Exception ex) {
			// Checked exceptions from search are rethrown unchecked, since stateChanged cannot
			// declare them.
			throw new RuntimeException(ex);
		}
	}
}
