/*
 * Exposes the running search desktop to XML-RPC callers so another program can drive queries and
 * read result state. run() reads a port from a config file, starts an XML-RPC server on it,
 * registers this object under the handler name "garvivikRemoteControl" and adds a shutdown hook
 * that stops the servers. Each remote method first locates the ConfigurableSearchingView through
 * getConfigurableSearchingView, which may open a pull search view if none is showing. The method
 * then reads or changes that view's result list, context documents, attribute menus or query text
 * field. Remote calls only reach this object after run() has registered it.
 */
package org.garvivik.project_specific.theseus_medico;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.net.XmlRpcServerManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.search.ResultView;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.attrepresentation.AttContentSelection_ContentAsIs;
import org.garvivik.search.pull.attrepresentation.AttributeRepresentation;
import org.garvivik.search.pull.sections.AttSectionPanel;
import org.garvivik.webservice.GarviVikServer;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * XmlRpc handler thread to remote control garvivik in the RadSpeech Demonstrator
 * 
 */
public class RemoteControl implements Runnable, RemoteControlInterface {
	
	/**
	 * Empty entry point; the handler is started through run(), not from here.
	 */
	public static void main(String[] args) {
	}
	
	
	/**
	 * @return ConfigurableSearchingView or null if none exists 
	 */
	protected ConfigurableSearchingView getConfigurableSearchingView()
	{
		// Any exception while walking the Swing tree is logged and the method returns null at the
		// end.
		try
		{
			// With no KafkaRCP objects there is no main frame to inspect, so the method returns
			// null before touching it.
			if ( KafkaRCP.getKafkaRCPObjectCount() == 0 )
				return null;
			
			// The main frame is made visible on every lookup, so each remote call also brings the
			// window up.
			KafkaRCP.getMainFrame().setVisible( true );
			Container contentPane = KafkaRCP.getMainFrame().getContentPane();
			ConfigurableSearchingView csv = null;
			// At most one JTabbedPane is examined: both branches inside the instanceof check
			// return.
			for ( Component component : contentPane.getComponents() )
			{
				if ( component instanceof JTabbedPane )
				{
					JTabbedPane tabbedPane = (JTabbedPane) component;
					// The selected tab is cast to JDesktopPane; any other component type throws
					// ClassCastException, which the catch logs before returning null.
					JDesktopPane desktopPane = (JDesktopPane) tabbedPane.getSelectedComponent();
					// The first internal frame whose content pane is a ConfigurableSearchingView
					// is used, and break stops the scan.
					for ( JInternalFrame internalFrame : desktopPane.getAllFrames() )
					{
						if ( internalFrame.getContentPane() instanceof ConfigurableSearchingView )
						{
							csv = (ConfigurableSearchingView) internalFrame.getContentPane();
							break;
						}
					}
					
					if ( csv != null )
						return csv;
					else
					{
						// no search view open yet: open the pull search view
						JInternalFrame internalFrame = KafkaRCP.showView( "plugins/views/Search/Pull search", null );
						// For the newly shown frame the view is taken as the first child of its
						// layered pane, not from its content pane as at 62.
						csv = (ConfigurableSearchingView) internalFrame.getLayeredPane().getComponent( 0 );
						return csv;
					}
				}
			}
			
			// Reached only when the content pane holds no JTabbedPane, so csv is still null here.
			return csv;
		} catch ( Exception e ) 
		{ Logger.getLogger( RemoteControl.class.getName() ).log( Level.SEVERE, "Error", e ); }
		return null;
	}
	
	
	/**
	 * Returns -1 when reading the popup index throws; the view lookup itself sits outside the try.
	 */
	@Override
	public int getCurrentlySelectedBirdsEyeViewDocIndex()
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		int selectedDoc = -1;
		try { selectedDoc = associatedResultView.getBirdsEyeResultView().getCurrentPopupDocIndex(); }
		catch ( Exception e ) 
		{ Logger.getLogger( RemoteControl.class.getName() ).log( Level.SEVERE, "Error", e ); }
		return selectedDoc;
	}


	/**
	 * A null selected index becomes -1, so callers always receive a primitive int.
	 */
	@Override
	public int getCurrentlySelectedResultViewDocIndex()
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		Integer selectedDocumentIndex = associatedResultView.getSelectedDocumentIndex();
		if ( selectedDocumentIndex == null )
			return -1;
		else
			return selectedDocumentIndex.intValue();
	}


	/**
	 * Reports the hit count of the result list behind the view's associated ResultView.
	 */
	@Override
	public int getCurrentResultCount()
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		return associatedResultView.getResultList().getHitCount();
	}


	
	/**
	 * Adds the GarviVikDocument to the context
	 * @param document
	 * @throws Exception
	 */
	protected void markResultDocAsContentRelevant( GarviVikDocument document ) 
			throws Exception
	{		
		// Adds the document to the text-content context only; unlike searchForResultDoc it neither
		// resets the view nor runs a search.
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		csv.m_sectionsContainerPanel.getContextDocsPanel().addDocumentToTextContentContext( document );
	}
	
	/**
	 * Selects a result doc for adding to the context. The ResultView is selected from the current search results (ResultView / BirdsEyeView)
	 * @param iDocIndex
	 * @throws Exception
	 */
	@Override
	public void markResultDocAsContentRelevant( int iDocIndex )
			throws Exception
	{		
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		// Both index-based public methods turn the result-list index into a document through
		// createScoredDoc before delegating.
		ScoredGarviVikDocument document = associatedResultView.getResultList().createScoredDoc( iDocIndex );
		
		markResultDocAsContentRelevant( document );
	}
	
	/**
	 * A negative configured port disables the service: run returns before any server starts. The
	 * port returned by startXmlRpcServer, not the configured one, is used for registration and in
	 * the log line.
	 */
	@Override
	public void run()
	{
		try
		{
			// config server & register servlet
			MultiValueConfiguration mvc = new MultiValueConfiguration();			
			mvc.loadFromFile( KafkaRCPConstants.addKafkaBaseDir2RelativePath( "config/garvivikService.conf" ) );
			int iServicePort = mvc.getUniqueAsInteger( "port" );
			
			if ( iServicePort < 0 )
				return;
			
			iServicePort = XmlRpcServerManager.startXmlRpcServer( iServicePort );			
			XmlRpcServerManager.addHandler( iServicePort, this, "garvivikRemoteControl", null );			
			
			// The hook shuts down all XmlRpc servers at JVM exit and logs any failure instead of
			// propagating it.
			Runtime.getRuntime().addShutdownHook( new Thread(){ public void run(){
				try
				{   XmlRpcServerManager.shutDownAllServers();
				} catch ( Exception e )
				{   Logger.getLogger( GarviVikServer.class.getName() ).log( Level.SEVERE, "Error", e );	}
		    } } );
			
			Logger.getLogger( getClass().getName() ).info( "Radspeech remote control plugin ready. Accessible under port " + iServicePort + " serviceName: garvivikRemoteControl" );
			
			Thread.sleep( 0 );
		} catch ( Exception e )
		{ Logger.getLogger( RemoteControl.class.getName() ).log( Level.SEVERE, "Error", e ); }
	}


	/**
	 * Exceptions from the search are logged and not passed back to the remote caller.
	 */
	@Override
	public void search()
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		try { csv.search(); }
		catch ( Exception e ) 
		{ Logger.getLogger( RemoteControl.class.getName() ).log( Level.SEVERE, "Error", e ); }
	}
	
	
	/**
	 * Selects the given GarviVikDocument as context and issues a new query
	 * @param document
	 * @throws Exception
	 */ 
	protected void searchForResultDoc( GarviVikDocument document ) 
			throws Exception
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		// Order matters: reset runs first, then the document is added as context, then search
		// issues the query with that context in place.
		csv.reset();
		csv.m_sectionsContainerPanel.getContextDocsPanel().addDocumentToTextContentContext( document );
		csv.search();
	}
	
	/**
	 * Selects a result doc for search as context document. The ResultView is selected from the current search results (ResultView / BirdsEyeView)
	 * @param iDocIndex
	 * @throws Exception
	 */ 
	@Override
	public void searchForResultDoc( int iDocIndex ) 
			throws Exception
	{		
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		ScoredGarviVikDocument document = associatedResultView.getResultList().createScoredDoc( iDocIndex );
		
		searchForResultDoc( document );
	}
	
	
	/**
	 * Every attribute section panel is scanned, and every AttContentSelection_ContentAsIs whose
	 * label matches gets checkValues, so several representations can change in one call. A search
	 * and a GUI refresh follow. Exceptions are printed to stderr, not logged.
	 */
	@Override
	public void selectMenuValues( String strMenuLabel, Set<String> hsMenuValues, boolean bSelect )
	{
		try
		{
		ConfigurableSearchingView csv = getConfigurableSearchingView();		
		for ( AttSectionPanel sectionPanel : csv.m_sectionsContainerPanel.getAttributeSectionPanels() )
		{
			for ( AttributeRepresentation attRepresentation : sectionPanel.getAttributeRepresentations() )
			{
				// only interested in AttContentSelection_ContentAsIs-AttributeRepresentations
				if ( ! ( attRepresentation instanceof AttContentSelection_ContentAsIs ) )
					continue;
			
				String strAttRepresentationLabel = attRepresentation.getAttDescription().getUniqueAsString( "label" );
				// The comparison ignores case, so "body part examined" matches a label "Body Part
				// Examined".
				if ( ! strAttRepresentationLabel.equalsIgnoreCase( strMenuLabel ) )
					continue;
				
				AttContentSelection_ContentAsIs attRepresentationCasted = (AttContentSelection_ContentAsIs) attRepresentation;
				attRepresentationCasted.checkValues( hsMenuValues, bSelect );				
			}
		}	
		
		// run search
		csv.search();
		
		// update the GUI 
		Logger.getLogger( getClass().getName() ).fine( "   refresh SearchingView" );
		// The view state is rebuilt from the query the search just ran, then updateComponentTreeUI
		// refreshes the sections panel so the new selections show.
		csv.setStateOutOfQuery( csv.getLastSearchQuery() );
		SwingUtilities.updateComponentTreeUI( csv.m_sectionsContainerPanel );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		}


	@Override
	public void setBirdsEyePopUpResultDoc( int iIndex )
	{
		// Any failure, including an index the birds-eye view rejects, is logged and not passed
		// back to the caller.
		try
		{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		ResultView associatedResultView = csv.getAssociatedResultView();
		associatedResultView.getBirdsEyeResultView().showDocumentPopup( iIndex ); 
		}
		catch ( Exception e ) { Logger.getLogger( RemoteControl.class.getName() ).log( Level.SEVERE, "Error", e ); }
	}


	/**
	 * Only the text field changes; no query runs until search() is called.
	 */
	@Override
	public void setSearchTerms( String strSearchTerms )
	{
		ConfigurableSearchingView csv = getConfigurableSearchingView();
		csv.m_userQueryTermsPanel.m_userQueryTextField.setText( strSearchTerms );
	}
}
