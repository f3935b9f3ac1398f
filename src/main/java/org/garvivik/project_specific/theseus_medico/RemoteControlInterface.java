package org.garvivik.project_specific.theseus_medico;

import java.util.Set;

/**
 * Interface for remote control of GarviVik for the RadSpeech Demonstrator
 * 
 */
public interface RemoteControlInterface {
	
	/**
	 * make a search
	 */
	public void search();
	
	
	/**
	 * Selects a result doc for search as context document. The ResultView is selected from the current search results (ResultView / BirdsEyeView)
	 * @param iDocIndex
	 * @throws Exception
	 */ 
	public void searchForResultDoc( int iDocIndex ) 
			throws Exception;
	
	/**
	 * Selects a result doc for adding to the context. The ResultView is selected from the current search results (ResultView / BirdsEyeView)
	 * @param iDocIndex
	 * @throws Exception
	 */
	public void markResultDocAsContentRelevant( int iDocIndex )
			throws Exception;
	
	/**
	 * select/deselect menu values of the search results summary 
	 * @param strMenuLabel 
	 * @param hsMenuValues
	 * @param bSelect whether the given menu values should be selected (true) or deselected (false)     
	 */
	public void selectMenuValues( String strMenuLabel, Set<String> hsMenuValues, boolean bSelect );

	
	/**
	 * sets the document, whose thumbnail will be popped up in BirdsEyeView's internal ResultView, as thumbnail
	 * @param iIndex
	 */
	public void setBirdsEyePopUpResultDoc( int iIndex );
	
	
	
	/**
	 * sets the search terms
	 * @param strSearchTerms
	 */
	public void setSearchTerms( String strSearchTerms );
	
	/**
	 * gets the currently hovered document index in the BirdsEye ResultView
	 */
	public int getCurrentlySelectedBirdsEyeViewDocIndex();
	
	/**
	 * gets the number of results of the current active ResultView
	 */
	public int getCurrentResultCount();
	
	/**
	 * gets the currently selected doc index in the active ResultView
	 */
	public int getCurrentlySelectedResultViewDocIndex();
	
	
	
}
