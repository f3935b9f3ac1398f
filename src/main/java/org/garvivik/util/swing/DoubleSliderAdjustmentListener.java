package org.garvivik.util.swing;

/**
 * Listeners receive the adjusted DoubleSlider itself, not the new value.
 */
public interface DoubleSliderAdjustmentListener
{
	/**
	 * Called when the value of the given slider has been adjusted.
	 */
	void adjustmentValueChanged(DoubleSlider slider);
}
