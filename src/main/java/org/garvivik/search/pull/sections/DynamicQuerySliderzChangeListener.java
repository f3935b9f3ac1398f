package org.garvivik.search.pull.sections;

import java.util.logging.Logger;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garvivik.search.pull.ConfigurableSearchingView;

/**
 * Runs the search of the sections' searching view again, into its current result view, when one of the
 * dynamic query sliders (term boosts, context weight) lands on one of 20 evenly spaced steps. Nothing
 * happens without a result view or while the view refreshes itself.
 */
public class DynamicQuerySliderzChangeListener implements ChangeListener
{
	protected final SectionsContainerPanel m_sectionsContainerPanel;

	public DynamicQuerySliderzChangeListener(SectionsContainerPanel sectionsContainerPanel)
	{
		m_sectionsContainerPanel = sectionsContainerPanel;
	}

	@Override
	public void stateChanged(ChangeEvent evt)
	{
		try
		{
			ConfigurableSearchingView configurableSearchingView = m_sectionsContainerPanel.getConfigurableSearchingView();
			if (configurableSearchingView == null || configurableSearchingView.getAssociatedResultView() == null
					|| configurableSearchingView.isInViewRefreshMode())
				return;

			JSlider slider = (JSlider) evt.getSource();
			// Spacing of the 20 steps, kept at least 1 so the modulo below never divides by zero.
			// A range of 0 to 200 gives 10, so only 0, 10, 20 and so on start a search; a range
			// under 20 searches on every value.
			int iTickSpace = Math.max(1, (slider.getMaximum() - slider.getMinimum()) / 20);
			if (slider.getValue() % iTickSpace != 0)
				return;

			Logger.getLogger(getClass().getName()).fine("search: stateChanged >>>DynamicQuerySliderzChangeListener<<<");
			boolean bOldMode = configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(false);
			configurableSearchingView.search();
			configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(bOldMode);
		}
		catch (Exception ex)
		{
			// Wraps checked exceptions, which stateChanged cannot declare.
			throw new RuntimeException(ex);
		}
	}
}
