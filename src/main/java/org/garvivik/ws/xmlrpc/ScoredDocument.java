package org.garvivik.ws.xmlrpc;

import de.dfki.util.xmlrpc.annotation.XmlRpc;
import de.dfki.util.xmlrpc.conversion.Convertible;
import de.dfki.util.xmlrpc.conversion.TypeConversionException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * A scored document as returned by a search. 
 *
 */
@XmlRpc ( type=de.dfki.util.xmlrpc.XmlRpc.Type.ARRAY )
public class ScoredDocument
implements
  Map.Entry<String, Float>, // for usage in maps
  Convertible<Collection<Object>> // for xml rpc serialization
{
  /** The document's URI. */
  public String docUri = null;
  
  /** A score for this document. */
  public Float docScore = -1f;
  
  /**
   * Constructor to allow XMLRPC reconstruction.
   * 
   * @param xmlRpcRepresentation
   */
  public ScoredDocument ( final Collection<Object> xmlRpcRepresentation ) {
    // Expects [uri, score]. The first element becomes the uri and every later one overwrites the
    // score. The score must arrive as Double. An empty collection leaves uri null and score -1.
    for (final Object oVal : xmlRpcRepresentation) {
      if ( docUri == null ) {
        docUri = (String) oVal;
      } else {
        docScore = ((Double)oVal).floatValue();
      }
    }
  }
  
  public ScoredDocument ( final String strDocUri, final float fDocScore ) {
    this.docUri = strDocUri;
    this.docScore = fDocScore;
  }

  @Override
  public Collection<Object> toXmlRpc ()
  throws TypeConversionException
  {
    final LinkedList<Object> llVals = new LinkedList<>();
    // Uri must come before score, because the reconstruction constructor reads by position.
    llVals.add( docUri );    
    llVals.add( docScore );
    return llVals;
  }

  @Override
  public String getKey () {
    return docUri;
  }

  @Override
  public Float getValue () {
    return docScore;
  }

  @Override
  public Float setValue ( Float value ) {
    // Returns the previous score, as the Map.Entry contract requires.
    Float oldVal = docScore;
    this.docScore = value;
    return oldVal;
  }
  
}
