package org.garvivik.config;

import java.io.File;

/**
 * A folder of a file tree in a {@link JCheckTree} that can be checked.
 */
public class DirectoryChecker extends File implements Checkable
{
	private static final long serialVersionUID = 1L;

	private boolean m_bSelected;

	private int m_iSelectionState;

	public DirectoryChecker(String strPath, boolean bChecked, int iState)
	{
		// The path is what the expand listener compares with the checked names.
		super(strPath);
		// The flag and the state are stored apart; the caller keeps them in step, with the flag
		// true for state 2 only.
		m_bSelected = bChecked;
		m_iSelectionState = iState;
	}

	public boolean isSelected()
	{
		return m_bSelected;
	}

	public void setSelected(boolean bChecked)
	{
		m_bSelected = bChecked;
	}

	public int getSelectionState()
	{
		return m_iSelectionState;
	}

	public void setSelctionState(int iMode)
	{
		m_iSelectionState = iMode;
	}

	/** The folder's name as the tree shows it (the path for a file system root). */
	@Override
	public String toString()
	{
		// getName() is empty for a file system root such as "/", so the whole path is shown
		// instead.
		return getName().isEmpty() ? getPath() : getName();
	}
}
