/*
 * Builds a panel for editing a document's user annotations, with a list of suggested tags beside
 * it in a horizontal split pane that is wrapped in a scroll pane. For an editable document, the
 * constructor loads the current annotations, adds auto-completion over the "userannotation" field
 * and posts a CollectTagSuggestionsRunnable to the event queue. That runnable searches for
 * documents similar to this one and counts their annotation terms that are not already in the text
 * pane. It then fills the list, most frequent first, and moves the divider to 0.7 if there are
 * suggestions, or to 1 if there are none. Double-clicking a tag appends it to the text and removes
 * it from the list.
 */
package org.garvivik.documents.pushsearch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.search.pull.attrepresentation.AutoCompleteKeyListener;

/**
 * Panel for editing the user annotations of a document,
 * together with a list of suggested tags.
 */
public class UserAnnotationView extends JPanel {
	private static final long serialVersionUID = 9026451179117681178L;
	private JSplitPane m_splitPane;
	private JTextPane m_userAnnotationsPane;
	private JList m_tagList;
	private GarviVikDocument m_document;

	public UserAnnotationView(GarviVikDocument document) {		

		m_document = document;
		
		boolean isReadOnly = false;
		
		try {
			isReadOnly = document.isReadOnly();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		m_userAnnotationsPane = new JTextPane();
		if (!isReadOnly) {
			m_userAnnotationsPane.setText(PushSearchUtils.getUserAnnotationsAsString(document));
			// The caret is moved back to the start so that the view opens at the top of the loaded
			// text.
			m_userAnnotationsPane.setCaretPosition(0);

			m_userAnnotationsPane.addKeyListener(new AutoCompleteKeyListener(
					m_document.getLuceneIndexSet(),
					Collections.singletonList("userannotation"),
					m_userAnnotationsPane,
					true));
		} else {
			m_userAnnotationsPane.setText(
					"This document is out of an external lookup index. " +
					"Thus, it is read-only.");
			// A read-only document gets a disabled pane with a notice instead of its annotations,
			// and no tag suggestions are collected for it.
			m_userAnnotationsPane.setEnabled(false);
		}

		m_tagList = new JList(new DefaultListModel());
		m_tagList.addMouseListener(new TagListMouseListener());
		m_tagList.setCellRenderer(new TagListCellRenderer());
		m_tagList.setMinimumSize(new Dimension(0, 0));
		m_tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_userAnnotationsPane, m_tagList);
		
		// A resize weight of 1 gives all extra width to the annotation pane, so the tag list keeps
		// its size when the panel grows.
		m_splitPane.setResizeWeight(1);
		
		// Update tag list
		if (!isReadOnly)
			EventQueue.invokeLater(new CollectTagSuggestionsRunnable());
		
		JScrollPane userAnnotationScrollPane = new JScrollPane(m_splitPane);
		userAnnotationScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		userAnnotationScrollPane.setWheelScrollingEnabled(true);

		this.setLayout(new BorderLayout());
		this.add(userAnnotationScrollPane, BorderLayout.CENTER);
	}

	@Override
	public synchronized void addFocusListener(FocusListener l) {
		// Focus listeners go to the annotation pane rather than the panel, so callers are told
		// when annotation editing gains or loses focus.
		m_userAnnotationsPane.addFocusListener(l);
	}
	
	@Override
	public synchronized void removeFocusListener(FocusListener l) {
		m_userAnnotationsPane.removeFocusListener(l);
	}

	/**
	 * Returns entered user annotation as string.
	 * @return Entered user annotation as string.
	 */
	public String getAnnotation() {
		return m_userAnnotationsPane.getText();
	}

	/**
	 * Class that represents a suggested tag and its frequency.
	 */
	private class SuggestedTag implements Comparable<SuggestedTag> {
		public String tag;
		public int frequency;

		public SuggestedTag(String tag) {
			this.tag = tag;
			frequency = 1;
		}

		/**
		 * Higher frequencies sort first: with frequencies 3 and 1, o.frequency - frequency is 1 -
		 * 3 = -2, so the tag with 3 comes first. Equal frequencies fall back to alphabetical order
		 * of the tag.
		 */
		public int compareTo(SuggestedTag o) {
			// Sort by frequency, then by tag in case of equality
			return o.frequency - frequency == 0 ? tag.compareTo(o.tag) : o.frequency - frequency;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SuggestedTag) {
				SuggestedTag other = (SuggestedTag) obj;
				// Equality and hashCode use only the tag, so indexOf finds an existing suggestion
				// whatever its current frequency.
				return tag.equals(other.tag);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return tag.hashCode();
		}

		@Override
		public String toString() {
			return tag + " (" + frequency + ")";
		}
	}

	/**
	 * On double clicking an element from the tag list,
	 * add it to the annotation text pane
	 */
	private class TagListMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() > 1) {
				// The caret is saved because setText moves it; the tags are appended at the end of
				// the text, not at the caret.
				int iCaretPosition = m_userAnnotationsPane.getCaretPosition();

				Object[] selectedValues = m_tagList.getSelectedValues();
				// The leading space separates the new tags from the existing text: "a" plus the
				// tags x and y gives "a x y ".
				StringBuilder addText = new StringBuilder(" ");
				for (Object o : selectedValues) {
					SuggestedTag suggestedTag = (SuggestedTag) o;
					addText.append(suggestedTag.tag).append(' ');
				}
				m_userAnnotationsPane.setText(m_userAnnotationsPane.getText() + addText.toString());
				m_userAnnotationsPane.setCaretPosition(iCaretPosition);

				// Added tags are removed from the list so they cannot be suggested again.
				for (Object o : selectedValues) {
					((DefaultListModel)m_tagList.getModel()).removeElement(o);
				}


			}
		}
	}

	/**
	 * Renderer that renders the tags, taking into account
	 * their frequency
	 */
	private class TagListCellRenderer implements ListCellRenderer {
		private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		public TagListCellRenderer() {
		}

		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {

			SuggestedTag st = (SuggestedTag) value;

			JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(
					list, st.tag, index, isSelected, cellHasFocus);

			// Increase font size with frequency
			Font normalFont = m_userAnnotationsPane.getFont();
			// The font grows with 1 + log10(frequency): frequency 1 keeps the normal size, 10
			// doubles it and 100 triples it.
			renderer.setFont(normalFont.deriveFont(normalFont.getSize() * (float)(1 + Math.log10(st.frequency))));

			return renderer;
		}
	}

	private class CollectTagSuggestionsRunnable implements Runnable {

		/**
		 * Collects tag suggestions from the user annotations
		 * of documents similar to this document.
		 */
		public void run() {
			// The constructor posts this runnable with invokeLater, so it runs on the event
			// dispatch thread and can read and change Swing components directly.
			List<GarviVikDocument> singleDocuments = Collections.singletonList(m_document);
			BooleanQuery userAnnotationContext = new BooleanQuery();
			Query contextQuery = GarviVikQuery.documents2TextContentContextQuery(
					singleDocuments, "");
			// If no context query can be built from the document, the boolean query stays without
			// clauses.
			if (contextQuery != null) {
				userAnnotationContext.add(contextQuery, BooleanClause.Occur.SHOULD);
			}

			List<String> suggestionAttributes = Collections.emptyList();
			try {
			List<SuggestedTag> suggestions = new ArrayList<SuggestedTag>();
			// The query has an empty user string, the context query as a single MUST clause, a
			// weight of 1.0 and no suggestion attributes; 10 is passed to calculateResult.
			GarviVikQuery contextSimilarityQuery = new GarviVikQuery(
					"",
					new BooleanClause(userAnnotationContext, BooleanClause.Occur.MUST),
					1.0F,
					suggestionAttributes);
			GarviVikResultList contextSimilarityQueryResult = contextSimilarityQuery.calculateResult(10);

			// Gather initial tag suggestions from similar documents
			
			for (ScoredGarviVikDocument relatedDocument : contextSimilarityQueryResult) {

				// Similar documents that have no user annotations add nothing and are skipped.
				String relatedAnnotations = relatedDocument.getAttributeValue("userannotation");
				if (relatedAnnotations == null) {
					continue;
				}

				// The pane text is split on whitespace again for each related document, so terms
				// the user already entered are never suggested.
				List<String> existingAnnotations = Arrays.asList(m_userAnnotationsPane.getText().split("\\s+"));
				// Filter out already available annotations
				for (String relatedTerm : relatedAnnotations.split(" ")) {
					if (!existingAnnotations.contains(relatedTerm)) {
						SuggestedTag st = new SuggestedTag(relatedTerm);
						// A tag found in three similar documents is added once and then
						// incremented twice, which gives it frequency 3.
						int index = (suggestions).indexOf(st);
						if (index != -1) {
							suggestions.get(index).frequency++;
						} else {
							(suggestions).add(st);
						}
					}
				}
			}

			// Sort
			Collections.sort(suggestions);

			// Insert into JList
			for (SuggestedTag suggestion : suggestions) {
				((DefaultListModel)m_tagList.getModel()).addElement(suggestion);
			}
			
			// Update splitpane appearance
			if (m_tagList.getModel().getSize() > 0)
				m_splitPane.setDividerLocation(0.7d);
			else
				m_splitPane.setDividerLocation(1d);
			} catch (Exception e) {
				// An exception anywhere in the search or while filling the list is logged at
				// SEVERE, and the list keeps whatever entries it had been given by then.
				Logger.getLogger(UserAnnotationView.class.getName()).log(Level.SEVERE, "", e);
			}
		}
	}
}
