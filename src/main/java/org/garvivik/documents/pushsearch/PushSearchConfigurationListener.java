package org.garvivik.documents.pushsearch;

/** 
 * Interface of listener that should be notified of changes in the
 * push search configuration
 */
public interface PushSearchConfigurationListener {
  
  /**
   * Function called when set of push search tuples changes
   */
  public void configurationChanged();

  /**
   * Function called when the searchInResults flag changes
   */
  public void searchInResultsChanged();
}
