/*
 * Represents an IMAP folder that carries a checked flag and an integer selection state for the
 * Checkable interface. It is built with '/' as separator and the given store, which must be an
 * IMAPStore or the cast fails. toString returns the folder name.
 */
package org.garvivik.config;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import javax.mail.Store;

public class ImapFolderChecker extends IMAPFolder implements Checkable {

	private boolean selected;
	/**
	 * Stays 0 unless the four-argument constructor or setSelctionState sets it.
	 */
	private int selectionState = 0;

	public ImapFolderChecker(String name, Store store, boolean checked) {
		super(name, '/', (IMAPStore) store,false);
		this.selected = checked;
	}

	public ImapFolderChecker(String name, Store store, boolean checked, int state) {
		super(name, '/', (IMAPStore) store, false);
		this.selected = checked;
		this.selectionState = state;
	}

	public void switchSelection() {

		this.selected = !this.selected;
	}

	public void setSelected( boolean checked ) {

		this.selected = checked;
	}

	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public String toString() {

		return super.getName();
	}

	@Override
	public int getSelectionState() {
		
		return this.selectionState;
	}

	@Override
	public void setSelctionState( int mode ) {
		
		this.selectionState = mode;
	}
}
