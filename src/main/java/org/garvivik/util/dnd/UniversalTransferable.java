package org.garvivik.util.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers any object (for example a list of documents) within the program: its flavour is made
 * from the object's class, so a drop target asks for the class it expects.
 */
public class UniversalTransferable implements Transferable
{
	protected Object m_data;

	protected DataFlavor m_flavor;

	public UniversalTransferable(Object data)
	{
		m_data = data;
		// The flavour's representation class is the object's exact runtime class, so a target has
		// to ask for that class. A flavour made from a superclass or interface will not match.
		m_flavor = new DataFlavor(data.getClass(), data.getClass().toString());
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return m_data;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { m_flavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return m_flavor.equals(flavor);
	}
}
