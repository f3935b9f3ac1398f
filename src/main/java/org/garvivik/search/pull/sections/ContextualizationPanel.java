/*
 * Builds the context part of a search from three sources stacked in a four-column table layout:
 * dropped documents, whose similar documents count, with a weight slider; query contexts; and
 * topics. getContextQuery joins whatever each source yields as optional clauses, and
 * getContextWeight turns the slider into a boost. setStateOutOfQuery goes the other way: it reads
 * documents and weight back out of a query and passes the same query to both sub-panels. The list
 * model is the only store of context documents; drops, the delete menu, reset and
 * setStateOutOfQuery all edit it.
 */
package org.garvivik.search.pull.sections;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;

/**
 * The contextualisation section of a searching view: the content-relevant documents (dropped on the list,
 * or added by other views), whose similar documents are ranked higher, with the weight of the context,
 * the query contexts (QueryContextContextualizationPanel) and the topics (TopicContextualizationPanel) whose
 * sliders weight their queries. All give the context query of the search.
 */
public class ContextualizationPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * 0 to 200 with 100 in the middle; getContextWeight() turns the value into a cubic boost.
	 */
	protected JSlider m_contextDocsSlider = new JSlider(0, 200, 99);

	/**
	 * The only store of context documents; getTextContentContextDocuments copies from it and the
	 * list below only shows it.
	 */
	protected DefaultListModel<GarviVikDocument> m_contextDocsModel = new DefaultListModel<GarviVikDocument>();

	protected JList<GarviVikDocument> m_contextDocsList = new JList<GarviVikDocument>(m_contextDocsModel);

	/**
	 * Default parameters handed to documents2TextContentContextQuery when getContextQuery builds
	 * the documents query.
	 */
	protected AttributeConfig.AttributeQueryParameters m_contentContextQueryParameters = new AttributeConfig.AttributeQueryParameters();

	protected QueryContextContextualizationPanel m_queryContextContextualizationPanel = new QueryContextContextualizationPanel();

	protected TopicContextualizationPanel m_topicContextualizationPanel = new TopicContextualizationPanel();

	/**
	 * Handed to the slider listener, which reaches the searching view through it to search again.
	 */
	protected final SectionsContainerPanel m_sectionsContainerPanel;

	public ContextualizationPanel(SectionsContainerPanel sectionsContainerPanel)
	{
		m_sectionsContainerPanel = sectionsContainerPanel;

		// Labels only at the ends and the middle of the 0 to 200 range.
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		labelTable.put(0, new JLabel("<html><font color=\"#999999\">-</font></html>"));
		labelTable.put(100, new JLabel("<html><font color=\"#999999\" size=\"-2\">relevant Documents</font></html>"));
		labelTable.put(200, new JLabel("<html><font color=\"#999999\">+</font></html>"));
		m_contextDocsSlider.setLabelTable(labelTable);
		m_contextDocsSlider.setPaintLabels(true);
		// The listener searches again only on values divisible by (200 - 0) / 20 = 10, so the
		// start value 99 triggers nothing.
		m_contextDocsSlider.addChangeListener(new DynamicQuerySliderzChangeListener(m_sectionsContainerPanel));

		// Shows a document by its title, falling back to its ID when the title is null, empty or
		// reading it throws; the exception is only logged at FINE.
		m_contextDocsList.setCellRenderer(new javax.swing.DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				GarviVikDocument doc = (GarviVikDocument) value;
				String strTitle = null;
				try
				{
					strTitle = doc.getAttributeValue("title");
				}
				catch (Exception e)
				{
					Logger.getLogger(ContextualizationPanel.class.getName()).log(Level.FINE, "no title", e);
				}
				return super.getListCellRendererComponent(list, strTitle == null || strTitle.isEmpty() ? doc.getDocId()
						: strTitle, index, isSelected, cellHasFocus);
			}
		});
		// Drops on the list go to dropDocuments.
		new DropTarget(m_contextDocsList, new DropTargetAdapter()
		{
			@Override
			public void drop(DropTargetDropEvent evt)
			{
				dropDocuments(evt);
			}
		});
		// The one menu item's action command is the string matched in actionPerformed.
		final JPopupMenu contextMenu = new JPopupMenu();
		JMenuItem deleteItem = new JMenuItem("delete");
		deleteItem.setActionCommand("deleteDocsItem");
		deleteItem.addActionListener(this);
		contextMenu.add(deleteItem);
		m_contextDocsList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// The popup trigger is checked on both press and release because platforms differ
				// in which of the two events carries it.
				if (e.isPopupTrigger())
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		TableLayout tableLayout = new TableLayout();
		tableLayout.setHGap(5);
		tableLayout.setVGap(5);
		setLayout(tableLayout);
		// columns: 3 pixel border, colour legend, label, slider
		tableLayout.insertColumn(0, 3);
		tableLayout.insertColumn(1, TableLayout.PREFERRED);
		tableLayout.insertColumn(2, TableLayout.PREFERRED);
		tableLayout.insertColumn(3, TableLayout.FILL);

		// Row 0 is FILL, so the document list takes any spare height across all four columns.
		JScrollPane relevantDocumentsPane = new JScrollPane(m_contextDocsList);
		relevantDocumentsPane.setPreferredSize(new Dimension(298, 100));
		relevantDocumentsPane.setBorder(BorderFactory.createTitledBorder("Content-relevant documents (drop here)"));
		tableLayout.insertRow(0, TableLayout.FILL);
		add(relevantDocumentsPane, new TableLayoutConstraints(0, 0, 3, 0, TableLayout.FULL, TableLayout.FULL));

		// Row 1: colour swatch, caption and the weight slider, which fills the last column.
		tableLayout.insertRow(1, TableLayout.PREFERRED);
		JLabel colorLabel = new JLabel("    ");
		colorLabel.setOpaque(true);
		colorLabel.setBackground(new Color(128, 128, 255));
		colorLabel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		add(colorLabel, new TableLayoutConstraints(1, 1, 1, 1, TableLayout.LEFT, TableLayout.CENTER));
		add(new JLabel("Weight"), new TableLayoutConstraints(2, 1, 2, 1, TableLayout.LEFT, TableLayout.CENTER));
		add(m_contextDocsSlider, new TableLayoutConstraints(3, 1, 3, 1, TableLayout.FULL, TableLayout.CENTER));

		tableLayout.insertRow(2, TableLayout.PREFERRED);
		m_queryContextContextualizationPanel.setBorder(BorderFactory.createTitledBorder("Query contexts"));
		add(m_queryContextContextualizationPanel, new TableLayoutConstraints(0, 2, 3, 2, TableLayout.FULL, TableLayout.FULL));
		tableLayout.insertRow(3, TableLayout.PREFERRED);
		m_topicContextualizationPanel.setBorder(BorderFactory.createTitledBorder("Topics"));
		add(m_topicContextualizationPanel, new TableLayoutConstraints(0, 3, 3, 3, TableLayout.FULL, TableLayout.FULL));
		// A fixed 5 pixel bottom margin.
		tableLayout.insertRow(4, 5);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Each selected document is removed by equals; the add paths keep duplicates out, so one
		// removal per document is enough.
		if (e.getActionCommand().equals("deleteDocsItem"))
			for (GarviVikDocument doc : m_contextDocsList.getSelectedValuesList())
				m_contextDocsModel.removeElement(doc);
	}

	/**
	 * Adds the document to the content-relevant documents; a document that gives no query terms is refused
	 * with a message.
	 */
	public void addDocumentToTextContentContext(GarviVikDocument garviVikDoc) throws Exception
	{
		// The query is built only to test it: null means the document yields no terms.
		if (GarviVikQuery.documents2TextContentContextQuery(Collections.singletonList(garviVikDoc)) == null)
		{
			JOptionPane.showMessageDialog(this, "Sorry, but this document has not enough\ninformation to search for similar ones.",
					"Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A document already in the list by equals is skipped silently.
		if (!getTextContentContextDocuments().contains(garviVikDoc))
			m_contextDocsModel.addElement(garviVikDoc);
	}

	/**
	 * The context query: the query for documents similar to the content-relevant documents (boosted by the
	 * weight slider) and the queries of the enabled query contexts and topics, each optional; null if there is
	 * none.
	 */
	public Query getContextQuery()
	{
		// Each part is a SHOULD clause, so a document matching any one of them scores.
		BooleanQuery contextQuery = new BooleanQuery();
		Query docsQuery = GarviVikQuery.documents2TextContentContextQuery(getTextContentContextDocuments(),
				m_contentContextQueryParameters);
		if (docsQuery != null)
			contextQuery.add(docsQuery, BooleanClause.Occur.SHOULD);
		Query queryContextQuery = m_queryContextContextualizationPanel.getContextQuery();
		if (queryContextQuery != null)
			contextQuery.add(queryContextQuery, BooleanClause.Occur.SHOULD);
		Query topicQuery = m_topicContextualizationPanel.getContextQuery();
		if (topicQuery != null)
			contextQuery.add(topicQuery, BooleanClause.Occur.SHOULD);
		// Null rather than an empty BooleanQuery when no part contributed.
		return contextQuery.clauses().isEmpty() ? null : contextQuery;
	}

	/**
	 * Slider value v gives ((v + 1) / 100)^3: 99 gives 1, 0 almost 0, 200 about 8.12.
	 */
	public float getContextWeight()
	{
		// For example, 149 gives 1.5 cubed, 3.375.
		float fBoost = (m_contextDocsSlider.getValue() + 1f) / 100f;
		return fBoost * fBoost * fBoost;
	}

	public ArrayList<GarviVikDocument> getTextContentContextDocuments()
	{
		// Collections.list copies into a new ArrayList, so callers can change the result without
		// touching the model.
		return Collections.list(m_contextDocsModel.elements());
	}

	/**
	 * No content-relevant documents, the weight in the middle, no query context or topic enabled.
	 */
	public void reset()
	{
		m_contextDocsModel.clear();
		// 99 is the value where getContextWeight gives 1.
		m_contextDocsSlider.setValue(99);
		m_queryContextContextualizationPanel.reset();
		m_topicContextualizationPanel.reset();
	}

	/**
	 * Shows the content-relevant documents, the weight, the query contexts and the topics of the query.
	 */
	public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent) throws Exception
	{
		// Cleared first so documents of the previous state do not stay.
		m_contextDocsModel.clear();
		ArrayList<GarviVikDocument> alDocs = new ArrayList<GarviVikDocument>();
		collectContextDocs(garvivikQuery2Represent.getLuceneQuery4Context(), alDocs);
		// Documents found twice in the query are listed once.
		for (GarviVikDocument doc : alDocs)
			if (!m_contextDocsModel.contains(doc))
				m_contextDocsModel.addElement(doc);
		// The inverse of getContextWeight: weight 1 gives cbrt 1 times 100 minus 1 = 99, weight 8
		// gives 199, weight 27 gives 299, which the next line clamps to 200, and weight 0 gives
		// -1, clamped to 0.
		int iValue = (int) Math.round(Math.cbrt(garvivikQuery2Represent.getContextWeight()) * 100) - 1;
		m_contextDocsSlider.setValue(Math.max(0, Math.min(iValue, m_contextDocsSlider.getMaximum())));
		m_queryContextContextualizationPanel.setStateOutOfQuery(garvivikQuery2Represent);
		m_topicContextualizationPanel.setStateOutOfQuery(garvivikQuery2Represent);
	}

	/**
	 * The context documents of the query, leaving out the queries of contextualisation panels (they carry
	 * a "source").
	 */
	protected static void collectContextDocs(Query query, List<GarviVikDocument> lDocs)
	{
		if (query instanceof BooleanQueryWithMetaData
				&& !((BooleanQueryWithMetaData) query).getMetaDataValues("source").isEmpty())
			return;
		// A plain BooleanQuery is walked clause by clause; a BooleanQueryWithMetaData without
		// "source" is handed whole to extractContextDocs, as is any other query.
		if (query instanceof BooleanQuery && !(query instanceof BooleanQueryWithMetaData))
		{
			for (BooleanClause clause : ((BooleanQuery) query).getClauses())
				collectContextDocs(clause.getQuery(), lDocs);
			return;
		}
		lDocs.addAll(GarviVikQuery.extractContextDocs(query, null));
	}

	protected void dropDocuments(DropTargetDropEvent evt)
	{
		try
		{
			Transferable t = evt.getTransferable();
			// The flavour is built from ArrayList the way UniversalTransferable builds it from its
			// data's class, so a drag carrying an ArrayList matches.
			Class<?> flavourClass = ArrayList.class;
			DataFlavor flavor = new DataFlavor(flavourClass, flavourClass.toString());
			if (!t.isDataFlavorSupported(flavor))
			{
				evt.rejectDrop();
				return;
			}
			// The drop must be accepted before getTransferData is called.
			evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			@SuppressWarnings("unchecked")
			ArrayList<GarviVikDocument> alDocs = (ArrayList<GarviVikDocument>) t.getTransferData(flavor);
			// The drop is reported complete before the documents are added, so any warning dialog
			// opens after the drag has ended.
			evt.getDropTargetContext().dropComplete(true);
			// Dropped documents pass the same term check and duplicate skip as documents added by
			// other views.
			for (GarviVikDocument doc : alDocs)
				addDocumentToTextContentContext(doc);
		}
		catch (Exception e)
		{
			// Any failure, including a bad cast of the transfer data, is logged at SEVERE and the
			// drop rejected.
			Logger.getLogger(ContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", e);
			evt.rejectDrop();
		}
	}
}
