package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextField;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.pull.sections.AttSectionPanel;

/**
 * <br>Title:		DnDAttributeTextField
 * <br>Description:	This is a text field that accepts drops of documents. If a document is dropped on
 * this text field, the values of its attributes are taken whose names are in the index attribute names
 * collection of the corresponding attribute in the multi value configuration file. The drop listener and
 * the auto completion listener are registered in this class.
 */
public class DnDAttributeTextField extends JTextField implements DropTargetListener
{
    private static final long serialVersionUID = -1449442992273250419L;
    /**
     * These are the names of the indexed attributes that are associated with
     * the displayed attribute. However, not all information within the index
     * needs to be associated with the displayed attribute: It may be the case
     * that the information is redundantly indexed with different field types.
     * So, the user might want to search information that was stored in two
     * fields and not just one.<br>
     * As there might be different representations for the same information
     * it is not possible to use the raw information from within the index.
     * Therefore the user defines linked attributes that may contain values,
     * that are not prepared for the GUI. Therefore an "identifier value
     * pair" is provided, which prepares a better display for the user.
     */
    protected ArrayList<String> m_alIndexAttNames;

    protected AttributeRepresentation m_attRepresentation;

    final AttSectionPanel m_attSectionPanel;


    /**
     * Registers this field as drop target and adds the auto completion listener for the
     * index attributes of the given attribute representation.
     */
    public DnDAttributeTextField(AttSectionPanel attSectionPanel, AttributeRepresentation attRepresentation)
    {
        m_attSectionPanel = attSectionPanel;
        // The DropTarget constructor attaches itself to this component, so the instance need not
        // be kept.
        new DropTarget(this, this);

        m_attRepresentation = attRepresentation;
        MultiValueConfiguration attDesc = m_attRepresentation.getAttDescription();
        // Every "indexAttName" value of the attribute description becomes one source field for
        // drops and completion.
        Collection<String> colIndexAttNames = attDesc.getAllAsString("indexAttName");
        m_alIndexAttNames = new ArrayList<String>(colIndexAttNames.size());
        for (Object strIndexAttName : colIndexAttNames)
        {
            m_alIndexAttNames.add((String) strIndexAttName);
        }

        LuceneIndexSet luceneIndexSet = m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getluceneIndexSet();
        // The same list instance is shared with the listener. alignToTag false anchors the popup
        // at the field's left edge, not under the token.
        addKeyListener(new AutoCompleteKeyListener(luceneIndexSet, m_alIndexAttNames, this, false));
    }// constructor



    /**
     * Keeps existing text and appends each label value quoted with a trailing space. Example:
     * "foo" plus values a and b gives "foo \"a\" \"b\" ". Null values are skipped.
     */
    public void addDocuments(ArrayList<GarviVikDocument> alGarviVikDocuments) throws Exception
    {
        //The textbox's current content has not to be overwritten, so collect new content and
        //the old content.
        StringBuffer strbText2Add = new StringBuffer();
        String strCurrentFieldContent = this.getText().trim();
        if (strCurrentFieldContent.length() != 0)
        {//The field already contains text.
            strbText2Add.append(strCurrentFieldContent).append(" ");
        }

        //-----------------------------------------------------------
        //Iterate through all added documents and all contained
        //attributes, which were indexed.
        //-----------------------------------------------------------
        for (GarviVikDocument doc : alGarviVikDocuments)
        {
            for (String strAttName : m_alIndexAttNames)
            {
                for (String strAttValue : doc.getAttributeValues(strAttName))
                {
                    if (strAttValue == null)
                    {//Skip missing values
                        continue;
                    }
                    
                    String strLabelValue = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().luceneValue2LabelValue(strAttName, strAttValue);
                    strbText2Add.append("\"").append(strLabelValue).append("\" ");
                }//for each value of the found (?) attribute with the complete name of the dropped source
            }//for each attribute associated to the info, received by the dropped source
        }//for each dropped source that is a document

        //Just set the generated text to this field.
        this.setText(strbText2Add.toString());
    }// addDocuments(ArrayList)



    @Override
    public void dragEnter(DropTargetDragEvent dtde)
    {
        //defines the visual feedback appearance when user moves the cursor
        //into frame with this drop target
    }// dragEnter(DropTargetDragEvent)



    @Override
    public void dragExit(DropTargetEvent dte)
    {
        //defines the visual feedback appearance when cursor exits this field: default feedback is to
        //move cursor out of frame with drop target
    }// dragExit(DropTargetEvent)



    @Override
    public void dragOver(DropTargetDragEvent dtde)
    {
        //defines the visual feedback appearance when cursor is moved in this field (inside field only)
    }// dragOver(DropTargetDragEvent)



    @Override
    public void drop(DropTargetDropEvent dtde)
    {
        try
        {
            Transferable t = dtde.getTransferable();
            // DataFlavor equality compares MIME type and representation class, so only sources
            // offering a serialized ArrayList flavor match. The human-readable name plays no part.
            Class flavourClass = (new ArrayList<GarviVikDocument>()).getClass();
            DataFlavor flavor = new DataFlavor(flavourClass, flavourClass.toString());
            if (t.isDataFlavorSupported(flavor))
            {
                //Use the ACTION_COPY_OR_MOVE if you are unsure about the specific
                //action to be performed after a drop operation.
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                //Coming from the GUI, the transferable data is always a list. Each 
                //list entry is a dropped document.
                ArrayList<GarviVikDocument> alDocs = (ArrayList<GarviVikDocument>) t.getTransferData(flavor);
                // The drop is reported complete before the text is built. A later failure in
                // addDocuments surfaces as the RuntimeException below.
                dtde.getDropTargetContext().dropComplete(true);

                addDocuments(alDocs);
            }//if the transferable contains an array list
            else
            {
                dtde.rejectDrop();
            }
        }
        catch (IOException e)
        {
            // I/O failures are logged, while an unsupported flavor is rejected silently.
            Logger.getLogger(DnDAttributeTextField.class.getName()).log(Level.SEVERE, "Error", e);
            dtde.rejectDrop();
        }
        catch (UnsupportedFlavorException e)
        {
            dtde.rejectDrop();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }// drop(DropTargetDropEvent)



    @Override
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }// dropActionChanged(DropTargetDragEvent)

}// class DnDAttributeTextField
