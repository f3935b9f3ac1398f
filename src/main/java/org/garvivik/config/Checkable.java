package org.garvivik.config;

/**
 * A node object of a {@link JCheckTree} that can be checked. The selection state is 0 (unchecked), 1 (partly
 * checked: some of its descendants are checked) or 2 (checked, as is its whole subtree); isSelected() is true for
 * state 2 only.
 */
public interface Checkable
{
	public boolean isSelected();

	/**
	 * Sets only the flag; callers set the selection state as well.
	 */
	public void setSelected(boolean checked);

	public int getSelectionState();

	/**
	 * Keeps this spelling; all implementers and callers use it.
	 */
	public void setSelctionState(int mode);
}
