package org.garvivik.ws.xmlrpc;

import de.dfki.util.xmlrpc.annotation.XmlRpc;
import de.dfki.util.xmlrpc.conversion.Convertible;
import de.dfki.util.xmlrpc.conversion.TypeConversionException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the java representation for the result of a search. This
 * object contains the number of hits and the top hits. 
 * 
 */
@XmlRpc ( type=de.dfki.util.xmlrpc.XmlRpc.Type.ARRAY )
public class SearchResult
implements
  Convertible<Collection<Object>> // for xml rpc serialization
{
  /** The number of hits in the final search result. */
  public Integer numberOfHits = 0;
  
  /** The top document hits of the search. */
  public List<ScoredDocument> topHits = new LinkedList<>();
  
  /**
   * Constructor to allow XMLRPC reconstruction.
   * 
   * @param xmlRpcRepresentation
   */
  public SearchResult ( final Collection<Object> xmlRpcRepresentation )
  throws TypeConversionException
  {
    // Element 0 must be the Integer hit count. Every later element is converted back into a
    // ScoredDocument, matching the order written by toXmlRpc.
    topHits.clear();
    int i = 0;
    for (final Object oVal : xmlRpcRepresentation ) {
      if ( i == 0 ) {
        numberOfHits = (Integer) oVal;
      } else {
        topHits.add ( de.dfki.util.xmlrpc.XmlRpc.getUserRepresentation ( ScoredDocument.class, oVal ) );
      }
      i++;
    }
  }
  
  /**
   * Constructor.
   * 
   * @param numberOfHits
   * @param topHits
   */
  public SearchResult (final Integer numberOfHits, final List<ScoredDocument> topHits ) {
    // The given list is stored as is, not copied, so later changes by the caller show up here.
    // numberOfHits may be larger than topHits.size().
    this.numberOfHits = numberOfHits;
    this.topHits = topHits;
  }
  
  // Leaves 0 hits and an empty list.
  public SearchResult () {}

  public Integer getNumberOfHits () {
    return numberOfHits;
  }

  public List<ScoredDocument> getTopHits () {
    return topHits;
  }

  public void setNumberOfHits ( Integer numberOfHits ) {
    this.numberOfHits = numberOfHits;
  }

  public void setTopHits ( List<ScoredDocument> topHits ) {
    this.topHits = topHits;
  }

  @Override
  public Collection<Object> toXmlRpc ()
  throws TypeConversionException
  {
    final LinkedList<Object> llVals = new LinkedList<>();
    // The count goes first because the reconstruction constructor reads position 0 as the count.
    // Each hit is added in its own [uri, score] form.
    llVals.add ( numberOfHits );    
    for (final ScoredDocument d : topHits ) {    
      llVals.add ( de.dfki.util.xmlrpc.XmlRpc.getXmlRpcRepresentation ( d ) ); 
    }
    return llVals;
  }

  @Override
  public String toString () {
    final StringBuilder strbBla = new StringBuilder ();
    strbBla
    .append ( "number of hits: " )
    .append ( numberOfHits )
    .append ( " tophits: " )
    .append ( topHits );
    return strbBla.toString ();
  }
}
