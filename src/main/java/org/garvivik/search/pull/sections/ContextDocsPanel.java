/*
 * Holds the user's relevant context documents, split into a text-content context and a layout
 * (thumbnail) context, together with a slider that weights them. Documents arrive by drag and drop
 * onto the embedded list, through the two addDocumentTo methods, or through setStateOutOfQuery,
 * which clears the list and rebuilds it from a query. recalculateContextQuery turns both contexts
 * into one BooleanQuery of SHOULD clauses and stores it in m_contextQuery4Sorting, and
 * getContextQuery calls it each time before returning that field. getContextWeight maps the slider
 * position to a cubic weight, and setStateOutOfQuery maps a weight back through the cube root.
 */
package org.garvivik.search.pull.sections;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.MenuElement;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.documents.GarviVikDocList;

public class ContextDocsPanel
extends JPanel
implements ActionListener
{

	private static final long serialVersionUID = -4444694068891439308L;
		
	/**
	 * Range 0 to 200 with start value 100; getContextWeight turns this position into the context
	 * boost.
	 */
	JSlider m_contextDocsSlider = new JSlider(0, 200, 100);
	JLabel m_contextDocsSliderFrontLabel = new JLabel("Weight");
	
	/**
	 * Result of the last recalculateContextQuery run; it is out of date after list changes until
	 * that method runs again.
	 */
	protected Query m_contextQuery4Sorting;
	
	GarviVikDocList m_garviVikDocList;
	
	/**
	 * Created once in the constructor and passed into every text-content context query built by
	 * recalculateContextQuery.
	 */
	private AttributeConfig.AttributeQueryParameters m_contentContextQueryParameters;

	private final SectionsContainerPanel m_sectionsContainerPanel;
	
	protected TableLayout m_tableLayout = new TableLayout();
	
	
	/**
	 * Resets this panel by representing an empty query.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void reset()
	{
		try{
			// A query with an empty string and empty lists, so setStateOutOfQuery leaves both
			// contexts empty.
			GarviVikQuery blankQuery = new GarviVikQuery(
					"",
					new ArrayList(),
					1f,
					new ArrayList(),
					new ArrayList(),
					m_sectionsContainerPanel.getConfigurableSearchingView().getLuceneServicePlugin()
			);
			setStateOutOfQuery(blankQuery);
		}
		catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public ContextDocsPanel(SectionsContainerPanel sectionsContainerPanel)
	{
		
		// Assigned before the slider listener is created below, because that listener receives
		// this field and would otherwise get null.
		m_sectionsContainerPanel = sectionsContainerPanel;

			setLayout(m_tableLayout);
			
			m_tableLayout.setHGap(5);
			m_tableLayout.setVGap(5);

			
			
			/*
			 * die Labels fuer den Slider
			 */
			Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
			// The label table marks the two ends and the middle (100) of the slider's 0 to 200
			// range.
			JLabel decoLabel = new JLabel("<html><font color=\"#999999\">-</font></html>");
			decoLabel.setEnabled(false);
			labelTable.put(0, decoLabel);
			decoLabel = new JLabel("<html><font color=\"#999999\" size=\"-2\">relevant Documents</font></html>");
			decoLabel.setEnabled(false);
			labelTable.put(100, decoLabel);
			decoLabel = new JLabel("<html><font color=\"#999999\">+</font></html>");
			decoLabel.setEnabled(false);
			labelTable.put(200, decoLabel);
			m_contextDocsSlider.setLabelTable(labelTable);
			m_contextDocsSlider.setPaintLabels(true);
			m_contextDocsSlider.addChangeListener(new DynamicQuerySliderzChangeListener(m_sectionsContainerPanel));




		// Anonymous list subclass whose drop handler lets the user choose the context a dropped
		// document goes into.
		m_garviVikDocList = new GarviVikDocList(){
			
			private static final long serialVersionUID = -2815907942607981289L;

			public void drop(DropTargetDropEvent evt)
			{
				try{
					Transferable t = evt.getTransferable();
					// The flavor is built from the runtime ArrayList class, so only transferables
					// offering this exact flavor are accepted.
					Class flavourClass = new ArrayList<GarviVikDocument>().getClass();
					DataFlavor flavor = new DataFlavor(flavourClass, flavourClass.toString());
					if( t.isDataFlavorSupported(flavor)){
						evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
						@SuppressWarnings("unchecked")
						ArrayList<GarviVikDocument> alDocs = (ArrayList<GarviVikDocument>)t.getTransferData(flavor);
						// The drop is completed before any dialog opens, so the drag source
						// finishes whatever the user chooses afterwards.
						evt.getDropTargetContext().dropComplete(true);
						/*
						 * jetzt soll der User sich entscheiden koennen,
						 * ob er das Dokument in den Picture oder in den TextContent-Kontext legt
						 */
						if(GarviVikQuery.documents2TextContentContextQuery(alDocs) == null)
						{
							// Only the text-content query is checked here, even when the user goes
							// on to pick the thumbnail context; the early return also skips the
							// dropDoc notification below.
							JOptionPane.showMessageDialog(
									this, 
								    "Sorry, but this document has not enough\ninformation to search for similar ones.",
								    "Warning",
								    JOptionPane.WARNING_MESSAGE
								);
							return;
						}
						Object[] possibleValues = { "Content-relevant document", "Thumbnail-relevant document" };
						int selectedValue = JOptionPane.showOptionDialog(
								this,
							    "Add this document as...",
							    "Add relevant document",
							    JOptionPane.YES_NO_OPTION,
							    JOptionPane.QUESTION_MESSAGE,
							    null,
							    possibleValues,
							    possibleValues[0]
						);
						// YES_OPTION is the first button (content) and NO_OPTION the second
						// (thumbnail); closing the dialog adds nothing.
						if(selectedValue == JOptionPane.YES_OPTION)
						{
							m_garviVikDocList.addDocumentsToTextContentContext(alDocs);
						}
						else if (selectedValue == JOptionPane.NO_OPTION)
						{
							m_garviVikDocList.addDocumentsToLayoutContext(alDocs);
						}
					}
					else{
						evt.rejectDrop();
					}
				}
				catch (IOException e){
					evt.rejectDrop();
				}
				catch (UnsupportedFlavorException e){
					evt.rejectDrop();
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
				// Reached after handled or rejected drops, but not after the early return or an
				// exception.
				ContextDocsPanel.this.actionPerformed(new ActionEvent(this, 666, "dropDoc"));
			}
		};
		m_contentContextQueryParameters = 
			new AttributeConfig.AttributeQueryParameters();
		
		/*
		 * der Delete-Eintrag im Kontextmenue der Liste wird hier behandelt
		 */
		for(MenuElement menuelement:m_garviVikDocList.getcontextMenu().getSubElements())
		{
			// Only the menu item with action command deleteDocsItem gets this panel as listener,
			// which routes it to actionPerformed.
			if (menuelement instanceof JMenuItem)
			{
				if(((JMenuItem)menuelement).getActionCommand().equals("deleteDocsItem")){
					((JMenuItem)menuelement).addActionListener(this);
				}	
			}
		}
		
		JScrollPane relevantDocumentsPane = new JScrollPane(m_garviVikDocList);
		
		relevantDocumentsPane.setPreferredSize(new Dimension(298,200));
		int[] x1y1 = new int[]{0, 0};
		int[] x2y2 = new int[]{0, 0};
		int[] axay = new int[]{2, 2};
		
		
		/*
		 * Spalten: 3 Pixel Rand, Farb-Legende, Label, Slider
		 */
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), 3);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), TableLayout.PREFERRED);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), TableLayout.PREFERRED);
		m_tableLayout.insertColumn(m_tableLayout.getNumColumn(), TableLayout.FILL);
		
				// The FILL row spans all four columns, so the scrolled document list takes any
				// spare height.
				m_tableLayout.insertRow(m_tableLayout.getNumRow(), TableLayout.FILL);
				x1y1 = new int[]{0, m_tableLayout.getNumRow() - 1};
				x2y2 = new int[]{m_tableLayout.getNumColumn() - 1, m_tableLayout.getNumRow() - 1};
				axay = new int[]{2, 2};
				add(relevantDocumentsPane, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
		
				
				
				
				// The preferred-height row puts the swatch in column 1, the label in column 2 and
				// the slider in the last column; column 0 stays an empty margin.
				m_tableLayout.insertRow(m_tableLayout.getNumRow(), TableLayout.PREFERRED);
				JLabel colorLabel = new JLabel("    ");
				colorLabel.setOpaque(true);
				colorLabel.setBackground(new Color(128,128,255));
				colorLabel.setBorder(
						BorderFactory.createLineBorder(
								Color.DARK_GRAY
  						)
				);
				x1y1 = new int[]{1, m_tableLayout.getNumRow() - 1};
				x2y2 = new int[]{1, m_tableLayout.getNumRow() - 1};
				axay = new int[]{ 0,  1};
				add(colorLabel, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
		
				
				x1y1 = new int[]{2, m_tableLayout.getNumRow() - 1};
				x2y2 = new int[]{2, m_tableLayout.getNumRow() - 1};
				axay = new int[]{ 0,  1};
				add(m_contextDocsSliderFrontLabel, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				
				x1y1 = new int[]{m_tableLayout.getNumColumn() - 1, m_tableLayout.getNumRow() - 1};
				x2y2 = new int[]{m_tableLayout.getNumColumn() - 1, m_tableLayout.getNumRow() - 1};
				axay = new int[]{ 2,  1};
				add(m_contextDocsSlider, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
				
				
				// A trailing 5-pixel row leaves space under the slider.
				m_tableLayout.insertRow(m_tableLayout.getNumRow(), 5);
	}
	public void actionPerformed(ActionEvent e) {
		try{
			String strCommand = e.getActionCommand();
			// Each command is checked separately; a failure in the list is rethrown unchecked.
			if(strCommand.equals("deleteDocsItem")){
				m_garviVikDocList.deleteSelectedDocuments();
			}
			if(strCommand.equals("dropDoc")){
			}
			
		}
		catch (Exception ex){
			throw new RuntimeException(ex);
		}
	}
	public void addDocumentToThumbNailContext(GarviVikDocument garviVikDoc)
	throws Exception{
		// A null picture context query means the document cannot serve as a layout context, so the
		// user is warned and the list stays unchanged.
		if(GarviVikQuery.documents2PictureContextQuery(Collections.singletonList(garviVikDoc)) == null){
			JOptionPane.showMessageDialog(
					this, 
					"Sorry, but this document has not enough\ninformation to search for similar ones.",
					"Warning",
					JOptionPane.WARNING_MESSAGE
			);
			
			return;
		}

		m_garviVikDocList.addDocumentToLayoutContext(garviVikDoc);
	}
	public void addDocumentToTextContentContext(GarviVikDocument garviVikDoc)
	throws Exception{
		
		// Same check as above, but against the text-content context query.
		if(
				GarviVikQuery.documents2TextContentContextQuery(
						Collections.singletonList(garviVikDoc)) == null){
			JOptionPane.showMessageDialog(
					this, 
					"Sorry, but this document has not enough\ninformation to search for similar ones.",
					"Warning",
					JOptionPane.WARNING_MESSAGE
			);
			
			return;
		}

		m_garviVikDocList.addDocumentToTextContentContext(garviVikDoc);
	}
	
	/**
	 * Retrieves the layout (thumbnail) context documents.
	 */
	public ArrayList<GarviVikDocument> getLayoutContextDocuments(){
		return m_garviVikDocList.getLayoutContextDocuments();
	}
	public ArrayList<GarviVikDocument> getTextContentContextDocuments(){
		return m_garviVikDocList.getTextContentContextDocuments();
	}
	/*
	 * berechnet den Kontext-Query neu und gibt ihn zurueck
	 */
	public Query getContextQuery(){
		// Recomputed on every call, so the result always reflects the current list contents.
		recalculateContextQuery();
		return m_contextQuery4Sorting;
	}
	public float getContextWeight(){
		// Adding 1 keeps the weight above zero: slider 0 gives 0.01 cubed, 0.000001; slider 100
		// gives 1.01 cubed, about 1.03; slider 200 gives 2.01 cubed, about 8.12.
		float fBoost =
			((float)m_contextDocsSlider.getValue() + 1f) / 100f;
		return fBoost * fBoost * fBoost;
	}
	public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent)
	throws Exception{
		// The list model is cleared first so documents from the previous state do not survive into
		// the restored one.
		m_garviVikDocList.getDefaultListModel().clear();
		m_garviVikDocList.addDocumentsToLayoutContext(garvivikQuery2Represent.getPictureContextDocuments());
		m_garviVikDocList.addDocumentsToTextContentContext(garvivikQuery2Represent.getTextContentContextDocs());
		// The weight is mapped back through the cube root, the inverse of getContextWeight(): a
		// weight of 1.0 gives 99.
		m_contextDocsSlider.setValue(
				(int)Math.round(Math.cbrt(garvivikQuery2Represent.getContextWeight()) * 100) - 1);
		
		// Rebuilt so that m_contextQuery4Sorting matches the documents just restored.
		recalculateContextQuery();
	}
	
	
	/**
	 * Diese Methode muss immer aufgerufen werden, wenn eines der 
	 * darunterhaengenden Widgets in seiner Bedeutung veraendert wird.<br>
	 * Das Ergebnis steht danach in {@link #m_contextQuery4Sorting}.
	 */
	protected void recalculateContextQuery(){
		
		// Each context contributes one optional SHOULD clause; with both contexts empty the query
		// has no clauses but is still stored, never null.
		BooleanQuery query = new BooleanQuery();
		/*
		 * Als Erstes kommen die TextContent-Docs... 
		 */
		Query contextQuery = 
			GarviVikQuery.documents2TextContentContextQuery(m_garviVikDocList.getTextContentContextDocuments(), m_contentContextQueryParameters);
		if(contextQuery != null){
			query.add(contextQuery, BooleanClause.Occur.SHOULD);
		}
		/*
		 * ...danach die Layout-Docs
		 */
		contextQuery = 
			GarviVikQuery.documents2PictureContextQuery(m_garviVikDocList.getLayoutContextDocuments());
			if(contextQuery != null){
				query.add(contextQuery, BooleanClause.Occur.SHOULD);
			}
		// Stored unconditionally, replacing the previous query even when it has no clauses.
		m_contextQuery4Sorting = query;
	}
	
	
}
