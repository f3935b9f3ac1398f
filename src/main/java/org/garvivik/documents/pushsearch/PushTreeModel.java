package org.garvivik.documents.pushsearch;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.search.ResultDocumentImageFactory;

/**
 * Model for the push search result JTree. This model
 * hierarchically structures the push search results in
 * the tree. I.e. deeper leafs in the tree represent push
 * searches that have been conducted on the sub-elements
 * of their parents.
 */
public class PushTreeModel extends DefaultTreeModel {

	// counts the configuration changes; each document node compares it with the count of its last update
	private int m_iModelChanges = 0;
	private boolean m_hasSearchInResultsChanged = false;
	 
	/**
	 * Number of documents to show per page
	 * in the top-level document nodes in the
	 * push search tree view.
	 */
	public static final int DocumentsPerPage = 10;
	
	/**
	 * Serialization id for this class.
	 */
	private static final long serialVersionUID = -336506268549818726L;

	/**
	 * Logger for this class.
	 */
	private static final Logger log = Logger.getLogger(PushTreeModel.class.getName());

	/**
	 * Model for the push search result JTree. This model
	 * hierarchically structures the push search results in
	 * the tree. I.e. deeper leafs in the tree represent push
	 * searches that have been conducted on the sub-elements
	 * of their parents.
	 */
	public PushTreeModel() {
		// DefaultTreeModel needs a root, so a document node without a document is installed until
		// setRootDocument is called.
		super(null);
		this.setRoot(new GarviVikDocumentNode(null));
		// The listener only sets flags. The tree changes when a document node's update() runs.
		PushSearchConfiguration.addListener(new ConfigurationListener());
	}
	
	/**
	 * Sets the given document as the root for the push
	 * search model and re-executes all push searches
	 * below it.
	 * @param docRoot GarviVik document that shall become the root.
	 */
	public void setRootDocument(GarviVikDocument docRoot) {
		// The existing root node is reused. executeSearch replaces all of its children.
		GarviVikDocumentNode tree_root = (GarviVikDocumentNode) getRoot();
		tree_root.setUserObject(docRoot);
		tree_root.executeSearch();
	}
	
	/**
	 * Class to update the push search tree model on
	 * push search configuration changes.
	 */
	private class ConfigurationListener implements PushSearchConfigurationListener {

		/**
		 * Method is invoked if the configuration properties
		 * have been updated. Typically, this is the case if
		 * new push searches have been defined or existing ones
		 * have been deleted. In contrast to the searchInResultsChanged
		 * event, this update will have no effect on the search
		 * results.
		 */
		public void configurationChanged() {
			m_iModelChanges++;
		}

		/**
		 * Invoked by the {@link PushSearchConfiguration} if the
		 * search-in-results option has been changed. In contrast to the
		 * configurationChanged event, this update will cause
		 * all results to be reloaded.
		 */
		public void searchInResultsChanged() {
			m_iModelChanges++;
			// This is toggled rather than set, so two option changes before a node's next update()
			// cancel out and its existing push nodes are kept.
			m_hasSearchInResultsChanged = !m_hasSearchInResultsChanged;
			
		}
		
	}

	/**
	 * States of a push search node.
	 */
	private enum PushSearchNodeState {
		/** The push search is in an error condition. */
		ERROR,
		/** The push search has finished computing the matchings. */
		FINISHED,
		/** The push search is running. */ 
		SEARCHING,
		/** The initial phase of this push search. */
		STARTING
    }

	/**
	 * Represents a push search tree node. Thus, a push search tree node
	 * is - in contrast to a document node - represented by a horizontal
	 * bar in the respective JTree. It bundles all result documents for
	 * one push search update across all parent documents. As the results
	 * of a push search are potentially huge, they are presented as pages.
	 */
	public class PushSearchNode extends DefaultMutableTreeNode {

		/**
		 * Serialization id for this class.
		 */
		private static final long serialVersionUID = -1902615936802756262L;
		private String m_label;
		private MultiValueConfiguration m_pushSearchConfigEntry;
		int m_documentCount;
		private PushSearchNodeState m_searchState;
		Iterator<ScoredGarviVikDocument> m_resultIterator;
		GarviVikQuery m_garviVikQuery;
		GarviVikResultList m_resultList;

		/**
		 * Creates a push search node for the given configuration entry.
		 * @param configEntry Push search configuration entry
		 */
		private PushSearchNode(MultiValueConfiguration configEntry) {
			m_pushSearchConfigEntry = configEntry;
			m_label = PushSearchUtils.getPushSearchLabel(configEntry);
			// An empty label falls back to the entry's description.
			if(m_label.equals("")) {
				m_label = PushSearchUtils.getPushSearchDescription(configEntry);
			}
			m_searchState = PushSearchNodeState.STARTING;
		}
		
		/**
		 * Executes the push search represented by this tree node.
		 * The result will be stored as children in the tree.
		 */
        public void executeSearch() {
        	// A detached node cannot build its query, because the query comes from this node and
        	// its ancestor documents. Callers must insert the node into the tree first.
        	if (getParent() == null) {
        		// we are not yet part of the tree
        		return;
        	}
        	// The search runs off the event dispatch thread. It is a daemon so it never keeps the
        	// JVM alive, it has low priority to keep the UI responsive, and it is named after the
        	// label so it can be found in thread dumps.
        	final Thread searchThread = new Thread(new PushSearch());
			searchThread.setName(m_label);
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.setDaemon(true);
			searchThread.start();
        	
		}

		/**
		 * Returns the query that represents this push search.
		 * @return Query that represents this push search.
		 */
		public GarviVikQuery getGarviVikQuery() {
			return m_garviVikQuery;
		}

		/**
		 * Returns result list that was produced by this push search.
		 * @return Result list that was produced by this push search.
		 */
		public GarviVikResultList getResultList() {
			return m_resultList;
		}

		/**
		 * Uses the result iterator to return the next
		 * document relevant for this push search. This
		 * is useful to allow paging on the search results.
		 * @return Next document that is part of the search
		 * result, or null if there are no more documents.
		 */
        private ScoredGarviVikDocument getNextDocument() {
    		// Precondition: m_resultIterator is only set once a search has produced hits.
    		if (m_resultIterator.hasNext()) {
    			ScoredGarviVikDocument document = m_resultIterator.next();
    			return document;
    		}
    		return null;
		}

        /**
        * Searches for this push node's parents and returns the respective
        * GarviVik document objects.
        * @return Set of all parent documents of this push search.
        */
       public Set<GarviVikDocument> getParentDocuments() {
       	Set<GarviVikDocument> parentDocs = new HashSet<GarviVikDocument>();

       	// This walks every ancestor up to the root, so the set holds every document on the path. A
       	// document appearing twice is kept once.
       	TreeNode paPaNode = this.getParent();
           while(paPaNode != null) {
           	if (paPaNode instanceof GarviVikDocumentNode) {
           		GarviVikDocumentNode parentDocNode = (GarviVikDocumentNode) paPaNode;
           		GarviVikDocument parent = parentDocNode.getDocument();
           		parentDocs.add(parent);
           	}
           	paPaNode = paPaNode.getParent();
           }

           return parentDocs;
       }

       /**
        * Runnable that executes the push search in
        * its own thread.
        */
        private class PushSearch implements Runnable {

        	private void performSearch() {
        		try {

					GarviVikQuery query = PushSearchUtils.getPushSearchQuery(
							PushSearchNode.this);
					
					GarviVikResultList result = null;					
					if(query != null) {
						long millis = System.currentTimeMillis();
						result = new GarviVikResultList(query);
			    		millis = System.currentTimeMillis() - millis;
			        	PushTreeModel.log.info("Push search \"" + PushSearchNode.this.m_label + "\" took " + millis + " ms.");
			        	PushSearchNode.this.m_documentCount = result.getHitCount();						

					} else {
						PushSearchNode.this.m_documentCount = 0;
						
					}

					// With no query or zero hits, the push node is removed from the tree on the
					// event dispatch thread instead of showing an empty bar.
					if(PushSearchNode.this.m_documentCount == 0) {
						EventQueue.invokeLater(new Runnable(){
							public void run() {
								// no documents in the result
								// thus we remove the push node from the tree
								if (PushSearchNode.this.getParent() != null) {
									PushTreeModel.this.removeNodeFromParent(PushSearchNode.this);
								}
							}
						});

					} else {
						// store the results and show the first page
						PushSearchNode.this.m_resultIterator = result.iterator();
						PushSearchNode.this.m_garviVikQuery = query;
						PushSearchNode.this.m_resultList = result;
						
						EventQueue.invokeLater(new Runnable(){
							public void run() {
								showNextDocuments();
							}
						});
					}
				} catch (Exception ex) {
					// The exception is wrapped so that run() catches it and moves the node into
					// the ERROR state.
					throw new RuntimeException(ex);
				}
        	}

        	/**
			 * Method is executed if the
			 * current push search rule is being executed.
			 */
			public void run() {
				try {
					// Every state change is followed by nodeChanged on the event dispatch thread,
					// so the JTree repaints the label built by toString().
					m_searchState = PushSearchNodeState.SEARCHING;
					
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							if(PushSearchNode.this != null) {
				            	nodeChanged(PushSearchNode.this);							
							}
						}
					});
					
					performSearch();
					// FINISHED is set even when the node was removed because there were no hits.
					m_searchState = PushSearchNodeState.FINISHED;

				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if(PushSearchNode.this != null) {
			            	nodeChanged(PushSearchNode.this);						
						}
					}
				});
					
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
					// update() looks for ERROR and re-runs these searches.
					m_searchState = PushSearchNodeState.ERROR;

					EventQueue.invokeLater(new Runnable() {
						public void run() {
							if(PushSearchNode.this != null) {
				            	(PushTreeModel.this).nodeChanged(PushSearchNode.this);							
							}
						}
					});

				}
				
			}
        	
        }

		/**
		 * Returns the configuration entry that was used to create
		 * this automatic push search instance.
		 * @return Configuration entry used to create this push search
		 */
        public MultiValueConfiguration getPushSearchConfigEntry() {
			return m_pushSearchConfigEntry;
		}

        /**
         * Returns the remaining number of documents in this push search.
         * @return Remaining number of documents in the push search. Note
         * some of these documents might already have been loaded into the
         * push search tree.
         */
		public int getRemainingDocumentCount() {
			// Children include the trailing "show more" node while more results remain, hence the
			// +1. Example: 25 hits after the first page gives 10 documents plus the "show more"
			// node, so 11 children and 25 - 11 + 1 = 15 remaining.
			return m_documentCount - getChildCount() + 1;
		}

		/**
		 * Updates push search tree with some more
		 * (top-level) document nodes that fall
		 * into this push search's search result.
		 * If there are further results, a "show more"
		 * node is added last below this push node.
		 */
        public void showNextDocuments() {     
        	// If children exist, the last one is taken to be the "show more" node. It is removed,
        	// and its index becomes the start of the next page. Example with 25 hits: the first
        	// call adds 0..9 and a "show more" node, the second adds 10..19 and a new "show more"
        	// node, and the third adds 20..24 with none.
        	int i_start = 0;
        	if (getChildCount() > 0) {
        		i_start = getChildCount() - 1;
        		removeNodeFromParent((DefaultMutableTreeNode) getChildAt(i_start));
        	}
        	// This caps the page at the total hit count.
        	int i_end = Math.min(i_start + DocumentsPerPage, this.m_documentCount);
			for(int i = i_start; i < i_end; i++) {
				GarviVikDocumentNode childNode = new GarviVikDocumentNode(getNextDocument());
				insertNodeInto(childNode, this, this.getChildCount());
				// Each document node gets a placeholder child so the JTree shows it as expandable
				// before its own push searches run.
				DefaultMutableTreeNode dummiesNode = new PushSearchDummyNode();
				insertNodeInto(dummiesNode, childNode, childNode.getChildCount());
			}
			if (i_end < m_documentCount) {
	        	DefaultMutableTreeNode showMoreNode = new GarviVikDocumentDummyNode();
	        	insertNodeInto(showMoreNode, this, this.getChildCount());
				DefaultMutableTreeNode dummiesNode = new PushSearchDummyNode();
				insertNodeInto(dummiesNode, showMoreNode, showMoreNode.getChildCount());
			}
		}
        
		/**
		 * Returns a string to be shown for this push search node.
		 * @return Fancy colored description of the push search that
		 * also displays the status of the push search for the user.
		 */
		@Override
		public String toString() {
			final Color labelColor;
			switch(m_searchState) {
			  case ERROR:
				  labelColor = PushSearchUtils.ErrorTextColor;
				  return "<html><div style=\"color:rgb(" + labelColor.getRed() + "," +
						  labelColor.getGreen() + "," + labelColor.getBlue() + ");\">" +
						  m_label + " (ERROR) </div></html>";
			  case FINISHED:
				  labelColor = PushSearchUtils.AttributeTextColor;
				  return "<html><div style=\"color:rgb(" + labelColor.getRed() + "," +
						  labelColor.getGreen() + "," + labelColor.getBlue() + ");\">" +
						  m_label + " (" + this.m_documentCount + " result" +
						  (m_documentCount == 1 ? ")" : "s)</div></html>");
			  case SEARCHING:
				  labelColor = PushSearchUtils.AttributeTextColor;
				  return "<html><div style=\"color:rgb(" + labelColor.getRed() + "," +
						  labelColor.getGreen() + "," + labelColor.getBlue() + ");\">" +
						  m_label + " (searching...) </div></html>";
			  case STARTING:
				  labelColor = PushSearchUtils.AttributeTextColor;
				  return "<html><div style=\"color:rgb(" + labelColor.getRed() + "," +
						  labelColor.getGreen() + "," + labelColor.getBlue() + ");\">" +
						  m_label + " (starting...) </div></html>";	
			  default:
				  return "";
			}
		}

    }

	/**
	 * Represents the additional node below each result
	 * document that stands for the push searches on this
	 * document before they are executed.
	 */
	public class PushSearchDummyNode extends DefaultMutableTreeNode {
		/**
		 * Serialization id for this class.
		 */
		private static final long serialVersionUID = -1739944261522109533L;

	}

	/**
	 * Represents a GarviVik result document node. Thus, a document
	 * node for the root document and all deeper search results.
	 * Will be used to show the text snippets of all results.
	 * The order of the results for this and other nodes is
	 * implicitly given by the order of children below.
	 */
	public class GarviVikDocumentNode extends DefaultMutableTreeNode {
		
		/**
		 * Serialization id for this class.
		 */
		private static final long serialVersionUID = 7060847866308903832L;
		private JLabel m_nodeLabel = null;
		private int m_iSeenModelChanges = m_iModelChanges;
		private boolean m_bSeenSearchInResultsChanged = m_hasSearchInResultsChanged;

		/**
		 * Represents a GarviVik result document node. Thus, a document
		 * node for the root document and all deeper search results.
		 * Will be used to show the text snippets of all results.
		 * @param document document that is represented by this document
		 * node. Note that this document is displayed as text snippet as
		 * part of the its parent node.
		 */
		private GarviVikDocumentNode(final ScoredGarviVikDocument document) {
			super(document);		
		}
		
		/**
		 * Sets the internal label of this GarviVik document node
		 * to display the document as text snippet.
		 */
		private void createLabel() {
			if(getDocument() == null) {
				m_nodeLabel = new JLabel("-no document attached-");
				return;
			}
			try {
				// This assumes the direct parent is a PushSearchNode. The root node returns above
				// because it has no document. The rank passed is the 1-based position under the
				// push node, so the first child gets 1.
				PushSearchNode parent = (PushSearchNode) this.getParent();
				GarviVikResultList upperResult = parent.getResultList();
				Image textSnippetImage = ResultDocumentImageFactory.createImage4TextSnippets(
						this.getDocument(),
						upperResult.getOriginQuery().getLuceneQuery4UserString(),
						upperResult.getOriginQuery().getTermColors(),
						this.getParent().getIndex(this) + 1,
						300,
						ResultDocumentImageFactory.InformationLevel.LOW);
				m_nodeLabel = new JLabel(new ImageIcon(textSnippetImage));

			} catch (Exception e) {
				// Any failure, including a wrong parent type, yields an "-error-" label instead of
				// breaking rendering.
				Logger.getLogger(getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
				m_nodeLabel = new JLabel("-error-");
			}
		}
		
		/**
		 * Executes all defined searches from the push search configuration.
		 */
        public void executeSearch() {
        	// All push nodes and their results are discarded. New ones are created in
        	// configuration order.
        	while (this.getChildCount() != 0) {
        		removeNodeFromParent(this.getChildAt(0));
        	}

        	Iterator<MultiValueConfiguration> configIterator = PushSearchConfiguration.getPushSearches().iterator();
			while (configIterator.hasNext()) {
				MultiValueConfiguration configEntry = configIterator.next();
				PushSearchNode child = new PushSearchNode(configEntry);
				insertNodeInto(child, this, this.getChildCount());
				// execute the push search and store the results below this node
				child.executeSearch();
            }
		}

		/**
		 * Returns the i-th search node below this document node.
		 * @param index i-th search node will be returned
		 * @return The i-th push search node below this document node.
		 */
		public DefaultMutableTreeNode getChildAt(final int index) {
			// This covariant override spares callers a cast.
			return (DefaultMutableTreeNode) super.getChildAt(index);
		}

		/**
		 * Returns the  wrapped GarviVik document for this push search node.
		 * @return GarviVik document for this push search node.
		 */
		public GarviVikDocument getDocument() {
			return (GarviVikDocument) getUserObject();
		}

		/**
		 * Displays the given document as text snippet preview.
		 * @return Text snippet view for this document.
		 */
		public JLabel getLabel() {
			// The label is built on first request and cached. The node must already be in the
			// tree, because createLabel reads the parent.
			if(m_nodeLabel == null) {
				createLabel();
			}
			return m_nodeLabel;
		}
		
		/**
		 * Updates this document node and all of its push search
		 * children in case the respective push search configuration
		 * has been changed, and re-executes failed push searches.
		 */
        public void update() {
        	// The changes are counted for the whole model; each document node notes which it has seen.
        	if (m_iSeenModelChanges != m_iModelChanges) {
	            if (m_bSeenSearchInResultsChanged != m_hasSearchInResultsChanged) {
	                // change to search in results
	                executeSearch();
	            } else {
	                // no changes to search in results
	                Map<MultiValueConfiguration, PushSearchNode> nodes = new HashMap<MultiValueConfiguration, PushSearchNode>(this.getChildCount());
		        	while (this.getChildCount() != 0) {
		        		PushSearchNode child = (PushSearchNode) this.getChildAt(0);
		        		nodes.put(child.getPushSearchConfigEntry(), child);
		        		removeNodeFromParent(child);
		        	}
		        	// reconstruct the N old and new children
		        	for(MultiValueConfiguration configEntry : PushSearchConfiguration.getPushSearches()) {
		        		if(nodes.containsKey(configEntry)) {
		        			// Kept nodes are reinserted in the current configuration order.
		        			insertNodeInto(nodes.get(configEntry), this, this.getChildCount());
		        			
		        		} else {
		        			PushSearchNode child = new PushSearchNode(configEntry);
		        			insertNodeInto(child, this, this.getChildCount());
		        			// execute the push search and store the results below this node
		        			child.executeSearch();
		        		}
		        	}
	            }
            	m_iSeenModelChanges = m_iModelChanges;
            	m_bSeenSearchInResultsChanged = m_hasSearchInResultsChanged;
	        }
			
        	// check for broken push searches.
			for(int i = 0; i < this.getChildCount(); i++) {
				PushSearchNode node = (PushSearchNode) this.getChildAt(i);
				if(node.m_searchState == PushSearchNodeState.ERROR) {
					// remove childen
					node.removeAllChildren();
					// reset push search state to sarting
					node.m_searchState = PushSearchNodeState.STARTING;
					// reexecute push search, probably this is just a transient error
					node.executeSearch();
				}
			}
		}
        
		/**
		 * Updates the mouse click status of this document
		 * in the preview. For now, just adds a grey border.
		 * @param mouseClicked TRUE if the user has selected this
		 * document, FALSE if the document is just normal.
		 */
		public void updateLabel(boolean mouseClicked) {
			if (mouseClicked) {
				// Precondition: getLabel() has already created m_nodeLabel. nodeChanged makes the
				// JTree repaint the new border.
				m_nodeLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			} else {
				m_nodeLabel.setBorder(BorderFactory.createEmptyBorder());
			}
			nodeChanged(this);
		}

	}

	/**
	 * Represents a GarviVik result document node which actually
	 * is not a result at all, but rather stands for further
	 * results of the upper push search node that are not
	 * shown yet.
	 */
	public class GarviVikDocumentDummyNode extends DefaultMutableTreeNode {

		/**
		 * Serialization id for this class.
		 */
		private static final long serialVersionUID = 2053570195558218463L;
		
	}
}
