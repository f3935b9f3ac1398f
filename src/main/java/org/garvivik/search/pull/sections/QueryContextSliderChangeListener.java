/*
 * Reruns the search of the slider's current searching view when a query-context slider moves, but
 * only when the value lands on one of twenty evenly spaced steps. It does nothing when the slider
 * has no view, when the view has no result view, or when the view is refreshing. Around the
 * search, the modes panel's new-result-view mode is switched off, and the previous mode is put
 * back afterwards.
 */
package org.garvivik.search.pull.sections;

import java.util.logging.Logger;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.garvivik.search.pull.ConfigurableSearchingView;

public class QueryContextSliderChangeListener
implements ChangeListener
{

  @Override
  public void stateChanged(ChangeEvent evt)
  {
    try
    {
      QueryContextContextualizationPanel.QueryContextJSlider theSlider = (QueryContextContextualizationPanel.QueryContextJSlider)evt.getSource();
      ConfigurableSearchingView configurableSearchingView = theSlider.getCurrentSearchingView();
      if (configurableSearchingView == null)
        return;

      if (configurableSearchingView.getAssociatedResultView() == null)
        return;

      if (configurableSearchingView.isInViewRefreshMode())
        return;

      // we only search by steps ...
      int iRange = theSlider.getMaximum() - theSlider.getMinimum();
      int iTickSpace = iRange / 20;

      int iValue = ((JSlider)evt.getSource()).getValue();

      // With minimum 0 and maximum 100 the step is 100 / 20 = 5, so values 0, 5, 10 and so on
      // start a search and all other values are ignored.
      if((iValue % iTickSpace) == 0)
      {
        Logger.getLogger(getClass().getName()).fine(
            "search: stateChanged >>>EqualizerSliderChangeListener<<<");

        // setNewResultViewMode returns the mode it replaces, which is restored once search
        // returns.
        boolean bOldMode = configurableSearchingView
          .getSearchingModesPanel()
          .setNewResultViewMode(false);
        configurableSearchingView.search();
        configurableSearchingView
          .getSearchingModesPanel()
          .setNewResultViewMode(bOldMode);
      }
    }
    catch(Exception ex)
    {
      // Checked exceptions from the view are rethrown unchecked, because stateChanged cannot
      // declare them.
      throw new RuntimeException(ex);
    }

  }

}
