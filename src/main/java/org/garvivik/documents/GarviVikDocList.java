package org.garvivik.documents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.documents.pushsearch.GarviVikPushSearchView;
import org.garvivik.search.ResultDocumentImageFactory;
import org.garvivik.util.dnd.UniversalTransferable;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * A list with the ability to add, delete and display relevant GarviVikDocuments and 
 * to drag'n'drop them to components that support GarviVikDocument flavours.
 * GarviVikDocument that are added are sorted by title or leechId if there is no title
 */
public class GarviVikDocList extends JList implements DragGestureListener, DragSourceListener, DropTargetListener,
ActionListener
{
    /**
     * Use this as default for serialization
     */
    private static final long serialVersionUID = 7749347787610444352L;

    protected DragSource dragSource;
    protected JPopupMenu m_documentListContextMenu = new JPopupMenu();
    protected RelevantDocumentsListModel m_documentListModel;

    /**
     * Creates a new instance of GarviVikDocList
     * */
    public GarviVikDocList()
    {
	super();

	// create a model for the list
	setModel(new RelevantDocumentsListModel());
	// This cast holds because the model was set on the line above.
	m_documentListModel = (RelevantDocumentsListModel) getModel();

	// create generic drag and drop functionality
	dragSource = new DragSource();
	// This list is both the gesture listener and, in dragGestureRecognized, the drag source
	// listener.
	dragSource.createDefaultDragGestureRecognizer(this,
		DnDConstants.ACTION_COPY_OR_MOVE, this);
	// add the drop target
	new DropTarget(this, this);
	// and the context menu
	createContextMenu();
	// Popup triggers arrive on press on some platforms and on release on others, so the adapter
	// checks both.
	addMouseListener(new MyMouseAdapter4ContextMenu());

	// create a custom cell renderer
	this.setCellRenderer(new GarviVikDocListRenderer());
    }

    /*
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    public void actionPerformed(ActionEvent e)
    {
	try
	{
	    // ---this is the delete-context-menu item---
	    String strCommand = e.getActionCommand();
	    // These strings must match the action commands set in createContextMenu.
	    if (strCommand.equals("deleteDocsItem"))
	    {
		deleteSelectedDocuments();
	    }
	    if (strCommand.equals("showWithNative"))
	    {
		// getSelectedValue gives the first selected row, or null when none is selected.
		GarviVikDocument selectedDoc = (GarviVikDocument) getSelectedValue();
		NativeAppzDocumentViewer.showWithNativeViewer(selectedDoc, this);
	    }
	    if (strCommand.equals("showDetailsItem"))
	    {	
		//just show a new view with the relevant document
		GarviVikDocument selectedDoc = (GarviVikDocument) getSelectedValue();
		if (selectedDoc != null)
		{
		    // The cast requires the content pane of this view to be a GarviVikPushSearchView.
		    GarviVikPushSearchView documentView = (GarviVikPushSearchView) KafkaRCP.showView(
			    "./plugins/views/Documents/documentView", 
			    null).getContentPane();
		    documentView.setDocument(selectedDoc);
		}
	    }


	}
	catch (Exception ex)
	{
	    // Any failure in a menu action is rethrown unchecked on the event thread.
	    throw new RuntimeException(ex);
	}
    }

    public void addDocument(GarviVikDocument garviVikDocument)
    {
	add(garviVikDocument);
    }

    public void addDocuments(Collection<GarviVikDocument> garviVikDocuments)
    {
	addAll(garviVikDocuments);
    }

    protected void add(GarviVikDocument garviVikDocument)
    {
	// Duplicates are detected with equals. The list is left unchanged and a dialog is shown.
	if (!m_documentListModel.add(garviVikDocument))
	{
	    JOptionPane.showMessageDialog(this,
		    "The document is already in the list\n - double entries are not allowed",
		    "Sorry", JOptionPane.ERROR_MESSAGE);
	}
    }

    protected void addAll(Collection<GarviVikDocument> garviVikDocuments)
    {
	// Documents that are not duplicates are still added. The dialog only reports that some were
	// skipped.
	if (!m_documentListModel.addAll(garviVikDocuments))
	{
	    JOptionPane.showMessageDialog(this,
		    "Double entries were ignored", "Info",
		    JOptionPane.INFORMATION_MESSAGE);
	}
    }

    /**
     * Creates the context menu
     */
    protected void createContextMenu()
    {

	// the show with native menu item
	JMenuItem showWithNativeItem = new JMenuItem("show");
	showWithNativeItem.setActionCommand("showWithNative");
	showWithNativeItem.addActionListener(this);
	m_documentListContextMenu.add(showWithNativeItem);
	
	// the show details menu item
	JMenuItem showDetailsItem = new JMenuItem("show details");
	showDetailsItem.setActionCommand("showDetailsItem");
	showDetailsItem.addActionListener(this);
	m_documentListContextMenu.add(showDetailsItem);

	m_documentListContextMenu.addSeparator();
	
	// the delete context-menu item
	JMenuItem deleteDocsItem = new JMenuItem("delete from list");
	deleteDocsItem.setActionCommand("deleteDocsItem");
	deleteDocsItem.addActionListener(this);
	m_documentListContextMenu.add(deleteDocsItem);

    }

    /**
     * Deletes all selected documents
     */
    public void deleteSelectedDocuments()
    {

	// With nothing selected the array is empty, and the model returns without changes.
	m_documentListModel.remove(getSelectedIndices());

    }

    /**
     * Deletes all documents
     */
    public void deleteAllDocuments()
    {
	// Builds the indices 0..size-1, for example {0,1,2} for three rows, so clearing uses the same
	// path and fires one removal event.
	int[] iaAllIndices = new int[m_documentListModel.getSize()];
	for(int i=0; i < iaAllIndices.length; i++)
        {
            iaAllIndices[i] = i;
        }
	
	m_documentListModel.remove(iaAllIndices);
    }
    
    /**
     * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
     */
    public void dragDropEnd(DragSourceDropEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
     */
    public void dragEnter(DragSourceDragEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
     */
    public void dragExit(DragSourceEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
     */
    public void dragGestureRecognized(DragGestureEvent evt)
    {

	Object[] objSelectedDocs = getSelectedValues();
	// The selected values are copied into an ArrayList, which is the type accepted by drop.
	ArrayList<GarviVikDocument> alSelectedDocs = new ArrayList<GarviVikDocument>(
		objSelectedDocs.length);
	for (Object selecedDoc : objSelectedDocs)
	{
	    alSelectedDocs.add((GarviVikDocument) selecedDoc);
	}

	// wrap the selected documents into a transferable object
	Transferable t = new UniversalTransferable(alSelectedDocs);

	// start the drag process
	dragSource.startDrag(evt, DragSource.DefaultCopyDrop, t, this);
    }

    /**
     * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
     */
    public void dragOver(DragSourceDragEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent evt)
    {
	try
	{

	    // find just out what class the transferable object is
	    Transferable t = evt.getTransferable();

	    // this is equivalent to ArrayList<GarviVikDocument>.getClass()
	    // but we can't do it directly because of type erasures
	    Class flavourClass = new ArrayList<GarviVikDocument>().getClass();
	    // Only data offered under this ArrayList-class flavor is accepted. Any other drop is
	    // rejected.
	    DataFlavor flavor = new DataFlavor(flavourClass, flavourClass
		    .toString());

	    // if the drop is supported proceed with the drop
	    if (t.isDataFlavorSupported(flavor))
	    {

		// accept the drop
		evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

		// get the list of GarviVikDocuments
		ArrayList<GarviVikDocument> alDocs = (ArrayList)t.getTransferData(flavor);

		// complete the drop
		evt.getDropTargetContext().dropComplete(true);

		// add the dropped documents
		// (in our case to the list, but this could be updated to
		// support other

		// components as well)
		addDocuments(alDocs);

	    }
	    else
	    {
		// reject the drop if we don't recognise it
		evt.rejectDrop();
	    }
	}
	catch (IOException e)
	{
	    // Transfer failures reject the drop instead of throwing. Other exceptions are rethrown
	    // unchecked.
	    evt.rejectDrop();
	}
	catch (UnsupportedFlavorException e)
	{
	    evt.rejectDrop();
	}
	catch (Exception ex)
	{
	    throw new RuntimeException(ex);
	}
    }

    /**
     * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
     */
    public void dropActionChanged(DragSourceDragEvent evt)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent evt)
    {
    }

    /**
     * Returns the popup menu
     * 
     * @return
     */
    public JPopupMenu getcontextMenu()
    {
	return m_documentListContextMenu;
    }

    /**
     * @return a default list model
     */
    public RelevantDocumentsListModel getDefaultListModel()
    {
	return m_documentListModel;
    }
    
    /**
     * Returns all documents in this list
     * @return
     */
    public ArrayList<GarviVikDocument> getDocuments()
    {
	        
        ArrayList<GarviVikDocument> alListDocs = new ArrayList<GarviVikDocument>();
        
	for (int i=0; i<m_documentListModel.getSize(); i++)
        {
            GarviVikDocument document = (GarviVikDocument) m_documentListModel.getElementAt(i);
            alListDocs.add(document);
        }
        return alListDocs;
    }

    /**
     * returns all documents that are selected - the active selection
     * @return
     */
    public List <GarviVikDocument> getSelectedDocuments()
    {
	// add all documents to a list
	LinkedList <GarviVikDocument> llSelectedDocs = new LinkedList<GarviVikDocument>();

	for (int iSelDocIndex : getSelectedIndices())
        {
            GarviVikDocument document = (GarviVikDocument) m_documentListModel.getElementAt(iSelDocIndex);
            llSelectedDocs.add(document);
        }
	
	return llSelectedDocs;
    }

    
    
    // ---------------------------------------------------------------------------
    /**
     * Some Mouse Handlers
     */
    class MyMouseAdapter4ContextMenu extends MouseAdapter
    {
	public void mousePressed(MouseEvent evt)
	{
	    if (evt.isPopupTrigger())
	    {

		// Every menu item acts on the selection, so the menu is not shown when nothing is
		// selected.
		if (getSelectedIndices().length == 0)
		{

		    return;

		}

		m_documentListContextMenu.show(evt.getComponent(), evt.getX(),
			evt.getY());

	    }

	}

	public void mouseReleased(MouseEvent evt)
	{

	    if (evt.isPopupTrigger())
	    {
		// if there is nothing selected we don't need to show the context
		// menu
		if (getSelectedIndices().length == 0)
		{
		    return;
		}

		m_documentListContextMenu.show(evt.getComponent(), evt.getX(),
			evt.getY());
	    }
	}
    }


    /**
     * A simple list model
     * 
     */
    public class RelevantDocumentsListModel extends AbstractListModel
    {

	private static final long serialVersionUID = 6324404338803250379L;
	private List<GarviVikDocument> relevantDocuments = new ArrayList<GarviVikDocument>();

	private Comparator<GarviVikDocument> comparator = new GarviVikDocumentComparator();

	/**
	 * Adds a document to the list of relevant documents.
	 * 
	 * @param document
	 *                The document to add.
	 * @return false if the document already is present in the list.
	 */
	public boolean add(GarviVikDocument document)
	{
	    // contains uses equals, so the same document is never stored twice.
	    if (!relevantDocuments.contains(document))
	    {
		relevantDocuments.add(document);
		// The list is sorted again after each insert. The row index is looked up after sorting so
		// the event names the final position.
		Collections.sort(relevantDocuments, comparator);
		int index = relevantDocuments.indexOf(document);
		fireIntervalAdded(this, index, index);
		return true;
	    }
	    else
	    {
		return false;
	    }
	}

	/**
	 * Adds all documents contained in the collection to the list of
	 * relevant documents.
	 * 
	 * @param documents
	 *                The collection containing the documents to add.
	 * @return false if one or more of the documents in collection already
	 *         are present in the list.
	 */
	public boolean addAll(Collection<GarviVikDocument> documents)
	{
	    // Max and min indecies into the list of stored documents.
	    int minIndex = relevantDocuments.size();
	    // minIndex starts at the size, so the first added document narrows the event range.
	    int maxIndex = 0;
	    int addedCount = 0;

	    // The return value.
	    boolean returnValue = true;

	    for (GarviVikDocument document : documents)
	    {
		if (!relevantDocuments.contains(document))
		{
		    relevantDocuments.add(document);
		    Collections.sort(relevantDocuments, comparator);
		    int index = relevantDocuments.indexOf(document);
		    minIndex = Math.min(minIndex, index);
		    addedCount++;
		}
		else
		{
		    returnValue = false;
		}
	    }
	    // Update GUI.
	    if (addedCount > 0)
	    {
		maxIndex = minIndex + addedCount - 1;
		fireIntervalAdded(this, minIndex, maxIndex);
		if (maxIndex + 1 < relevantDocuments.size())
		{
		    fireContentsChanged(this, maxIndex + 1, relevantDocuments.size() - 1);
		}
	    }
	    return returnValue;

	}

	/**
	 * Deletes a document from the list.
	 * 
	 * @param index
	 *                Index of document to delete.
	 */
	public void remove(int index)
	{
	    relevantDocuments.remove(index);
	    fireIntervalRemoved(this, index, index);
	}

	/**
	 * Deletes documents from the list.
	 * 
	 * @param indices
	 *                Indices of documents to delete.
	 */
	public void remove(int[] indices)
	{
	    if (indices.length == 0)
	    {
		return;
	    }

	    // This sorts the caller's array in place. The event covers the lowest to the highest
	    // index, for example {5,2} gives rows 2..5.
	    Arrays.sort(indices);
	    List<GarviVikDocument> removedDocuments = new ArrayList<GarviVikDocument>(
		    indices.length);

	    for (int index : indices)
	    {
		removedDocuments.add(relevantDocuments.get(index));
	    }

	    // Removal is by equality. Because duplicates are never stored, each removed document drops
	    // exactly one row.
	    relevantDocuments.removeAll(removedDocuments);

	    fireIntervalRemoved(this, indices[0], indices[indices.length - 1]);
	}

	/**
	 * Clear entire list
	 * 
	 */
	public void clear()
	{
	    // No list event is fired here, so views are not told about the change.
	    relevantDocuments.clear();
	}

	@Override
	public Object getElementAt(int index)
	{
	    return relevantDocuments.get(index);
	}

	@Override
	public int getSize()
	{
	    return relevantDocuments.size();
	}

	public void update()
	{
	    // Marks every row as changed, for example rows 0..3 for four documents.
	    fireContentsChanged(this, 0, relevantDocuments.size() - 1);
	}

	/**
	 * Comparator for the stored documents. It compares first the
	 * attribute title and if it does not exist the leechId.
	 * 
	 */
	private class GarviVikDocumentComparator implements Comparator<GarviVikDocument>
	{

	    public int compare(GarviVikDocument d1, GarviVikDocument d2)
	    {
		// The title is compared only when both documents have one, and titled documents come
		// first. When neither has one, both leechId values are compared, so leechId must be present.
		if (d1.isAttribute("title") != d2.isAttribute("title"))
		{
		    return d1.isAttribute("title") ? -1 : 1;
		}
		if (d1.isAttribute("title") && d2.isAttribute("title"))
		{
		    return d1.getAttributeValue("title").compareTo(
			    d2.getAttributeValue("title"));
		}
		else
		{
		    return d1.getAttributeValue("leechId").compareTo(
			    d2.getAttributeValue("leechId"));
		}
	    }

	}
    }
    
    
    /* The custom cell renderer that uses ResultDocumentImageFactory to draw the documents
     * 
     */
    private class GarviVikDocListRenderer implements ListCellRenderer
    {
	//the renderer is fetched for every single cell - so there should not be too much heavy lifting here
	public Component getListCellRendererComponent(
		JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus)
	    {
		try
		{		
		    GarviVikDocument document = null;
		    // Values that are not GarviVikDocument reach the image factory as null.
		    if(value instanceof GarviVikDocument)
		    {
			document = (GarviVikDocument)value; 
		    }
		    
                    //render the document
                    Image image = ResultDocumentImageFactory.createImage(document, null, list.getWidth());
                    // The image is built at the current list width, so it follows resizing on the
                    // next repaint.
                    JComponent resultComponent = new JLabel(new ImageIcon(image));                    
                    if(isSelected)
                    {
                	resultComponent.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
                    }
                    else
                    {
                	resultComponent.setBorder(BorderFactory.createEmptyBorder());
                    }
                    
                    return resultComponent;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // A rendering failure becomes a label with the error message, so painting of
                    // the list continues.
                    return new JLabel(e.getMessage());
                }
	    }	

    }
}
