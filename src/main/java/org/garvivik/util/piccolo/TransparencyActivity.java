package org.garvivik.util.piccolo;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PInterpolatingActivity;
import edu.umd.cs.piccolo.util.PUtil;

/**
 * Animates the transparency of a node from its value at the activity's start to a target value.
 * Unlike PNode.animateToTransparency, the start time is given, so the activity can be scheduled
 * (and postponed with setStartTime) before it runs. The caller adds it to the node.
 */
public class TransparencyActivity extends PInterpolatingActivity
{
  protected PNode m_node;
  protected float m_fSourceTransparency;
  protected float m_fTargetTransparency;

  public TransparencyActivity(PNode node, float fTargetTransparency, long lDuration, long lStartTime)
  {
    // Runs once (loop count 1), interpolating from 0 to 1, starting at the given time with
    // Piccolo's default step rate.
    super(lDuration, PUtil.DEFAULT_ACTIVITY_STEP_RATE, lStartTime, 1, PInterpolatingActivity.SOURCE_TO_DESTINATION);
    m_node = node;
    m_fTargetTransparency = fTargetTransparency;
  }

  @Override
  protected void activityStarted()
  {
    // Read when the activity starts, not when it is built, so the animation begins from the node's
    // transparency at that moment.
    m_fSourceTransparency = m_node.getTransparency();
    super.activityStarted();
  }

  @Override
  public void setRelativeTargetValue(float fZeroToOne)
  {
    // Linear: from 1.0 towards 0.2, step 0.5 sets 0.6.
    m_node.setTransparency(m_fSourceTransparency + fZeroToOne * (m_fTargetTransparency - m_fSourceTransparency));
  }
}
