package org.garvivik.util.piccolo;

import edu.umd.cs.piccolo.activities.PActivity;
import edu.umd.cs.piccolo.activities.PActivity.PActivityDelegate;

/**
 * An activity delegate that ignores all activity events; subclasses override the events they
 * react on.
 */
public class PActivityDelegateAdapter implements PActivityDelegate
{
  public void activityStarted(PActivity activity)
  {
  }

  /**
   * Called on every step of the activity, so an override runs at the activity's step rate.
   */
  public void activityStepped(PActivity activity)
  {
  }

  public void activityFinished(PActivity activity)
  {
  }
}
