package org.garvivik.documents.pushsearch;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.Color;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.documents.pushsearch.PushSearchConfiguration.PushSearch;

/*****************************************************************************
 * Implements well-known push search functionality like building URIs, queries,
 * etc.
 *****************************************************************************/
public class PushSearchUtils {

  /** static number of minute in [ms] */
  public static final long MINUTE_IN_MS      = 60000;

  /** static number of hour in [ms] */
  public static final long HOUR_IN_MS        = 3600000;
  
  /** static number of day in [ms] */
  public static final long DAY_IN_MS         = 86400000;

  /** static number of year in [ms] */
  public static final long YEAR_IN_MS        = 31536000000L;

  /** color for attribute values */
  public final static Color AttributeTextColor = new Color(0x99, 0x99, 0x99);

  /** color for error messages */
  public final static Color ErrorTextColor = new Color(0xC0, 0x00, 0x00);

  /*****************************************************************************
   * Private static helper methods
   ****************************************************************************/
  /** comma as delimiter in lists of elements */
  private static String DELIM_COMMA = ", ";

  /**
   * This method concatenates all strings which are delimited via delim
   *
   * @param strings
   *          Collection of strings to be included in the output
   * @param delim
   *          Delimiter between the output strings
   */
  private static String merge(Collection<String> strings, CharSequence delim) {
    // An empty collection gives "". The delimiter only goes between elements, never after the
    // last.
    StringBuffer result = new StringBuffer();
    Iterator<String> iter = strings.iterator();

    while (iter.hasNext()) {
      result.append(iter.next());
      if (iter.hasNext()) {
        result.append(delim);
      }
    }

    return result.toString();
  }

  /*****************************************************************************
   * Public static helper methods
   ****************************************************************************/
/**
   * Determine whether an attribute has a range defined in its description.
   * 
   * @param attribute
   *          Attribute that should be inspected
   * 
   * @return True if a range is defined for the attribute, false otherwise
   */
  public static boolean hasRange(ConfigurationValue attribute) {
    try {
      // A missing description or any other error counts as "no range".
      return attribute.getDescription().containsKey(PushSearch.AttributeRange);
    }
    catch (Exception e) {
      // error -> parameter is not available
      return false;
    }
  }

  /**
   * Get the range of an attribute. If the range is greater than 0 it
   * is taken into account for making a push search. A return value of 0 is
   * encoded by a range of 0, e.g. for String attributes.
   * 
   * @param attribute
   *          Attribute for which the range is returned
   * 
   * @return Real value: range of the attribute, or 0 if no range is available
   */
  public static long getRange(ConfigurationValue attribute) {
    try {
      // A missing, non-unique or non-numeric range gives 0.
      return Long.parseLong(attribute.getDescription().getUniqueAsString(PushSearch.AttributeRange));
    }
    catch (Exception e) {
      // error -> parameter is not available
      return 0;
    }
  }

  /**
   * Sets a new range for a ConfigurationValue
   * @param attribute
   *        Attribute for which the range should be set 
   * @param range
   *        Range that the attribute should have
   */
  public static void setRange(ConfigurationValue attribute, long range) {
    // If the description exists but has no range key, it is still replaced by a new one holding
    // only the range, so its other keys are lost.
    if (!hasRange(attribute)) {
      // description does not exist for attribute before
      MultiValueConfiguration description = new MultiValueConfiguration();
      description.add(PushSearch.AttributeRange, String.valueOf(range));
      attribute.setDescription(description);
    }
    else {
      // description exists  
      attribute.getDescription().replace(PushSearch.AttributeRange, String.valueOf(range));
    }

  }

  /***************************************************************************
   * Helper methods for common document and attribute operations
   **************************************************************************/
  /**
   * Get all values of an GarviVikDocument document for attribute attribute
   * 
   * @param document
   *          Document from which the attribute values are returned
   * @param attribute
   *          Configuration value for which the values are returned
   * 
   * @return List of all attribute values of document for attribute
   */
  public static LinkedHashSet<String> getAttributeValues(GarviVikDocument document, ConfigurationValue attribute) {
    LinkedHashSet<String> result = new LinkedHashSet<String>();
    // The set drops repeated values and keeps the order in which they first appear.
    result.addAll(document.getAttributeValues(attribute.getAsString()));
    return result;
  }

  /**
   * Helper method for checking whether given document has a "body" attribute.
   * 
   * @param document
   *          Document that should be inspected
   * 
   * @return True if document has a "body" attribute
   */
  public static boolean hasBody(GarviVikDocument document) {
    return document.isAttribute("body");
  }

  /**
   * Helper method for returning the body of a document as string.
   * 
   * @param document
   *          Document for which the body is requested
   * 
   * @return String representation of the body (all values concatenated), or an
   *         empty string if body is not defined
   */
  public static String getBodyAsString(GarviVikDocument document) {
    if (document.isAttribute("body")) {
      // All body values are joined with ", ".
      return PushSearchUtils.merge(document.getAttributeValues("body"), DELIM_COMMA);
    }
    else {
      // return empty string
      return "";
    }
  }

  /**
   * Helper method for returning all user annotations of a document as string.
   * 
   * @param document
   *          Document for which the user annotations are requested
   * 
   * @return String representation of the user annotations (all values
   *         concatenated)
   */
  public static String getUserAnnotationsAsString(GarviVikDocument document) {
    if (document.isAttribute("userannotation")) {
      return PushSearchUtils.merge(document.getAttributeValues("userannotation"), DELIM_COMMA);
    }
    else {
      // return empty string
      return "";
    }
  }
  
  /*****************************************************************************
   * Helper methods for push searches
   ****************************************************************************/
  private final static String EntryLabelPrefix = "Search for \"";
  private final static String EntryLabelInfix  = "\" in \"";
  private final static String EntryLabelSuffix = "\"";

  /**
   * Extracts a push Search label from a MultiValueConfiguration object. If the
   * label cannot be determined for any reason, an empty string is returned.
   * 
   * @param pushSearchEntry
   *          MVC for which the push search label is requested
   * 
   * @return String representation of the push search label or an empty string
   *         if the label was not found
   */
  public static String getPushSearchLabel(MultiValueConfiguration pushSearchEntry) {
    // A missing or non-unique label gives "".
    try {
      // get label
      return pushSearchEntry.getUniqueAsString(PushSearch.Label);
    }
    catch (Exception e) {
      // silently catch any exception
      return "";
    }
  }

  /**
   * Create a push Search description for a MultiValueConfiguration object.
   * 
   * @param pushSearchEntry
   *          MVC for which the push Search description is requested
   * 
   * @return String representation of the push search description
   */
  public static String getPushSearchDescription(MultiValueConfiguration pushSearchEntry) {
    // Output form, for example sources A, B, target C and label x: Search for "A, B" in "C",
    // label: x
    StringBuilder labelBuilder = new StringBuilder();
    labelBuilder.append(EntryLabelPrefix);
    // add source attributes
    for (ConfigurationValue attribute : pushSearchEntry.get(PushSearch.SourceAttributes)) {
      // Attributes are appended with a trailing ", ", which is cut off after the loop.
      labelBuilder.append(getAttributeLabel(attribute)).append(PushSearchUtils.DELIM_COMMA);
    }
    // delete last DELIM_COMMA
    labelBuilder.delete(labelBuilder.length() - PushSearchUtils.DELIM_COMMA.length(), labelBuilder.length());

    // add target attributes, if available
    Collection<ConfigurationValue> targetAttributes = pushSearchEntry.get(PushSearch.TargetAttributes);
    // Without target attributes only the closing quote follows the sources, for example: Search
    // for "A", label: x
    if (!targetAttributes.isEmpty()) {
      labelBuilder.append(EntryLabelInfix);
      // add attributes
      for (ConfigurationValue attribute : targetAttributes) {
        labelBuilder.append(getAttributeLabel(attribute)).append(PushSearchUtils.DELIM_COMMA);
      }
      // delete last DELIM_COMMA
      labelBuilder.delete(labelBuilder.length() - PushSearchUtils.DELIM_COMMA.length(), labelBuilder.length())
          .append(EntryLabelSuffix);
    }
    else {
      labelBuilder.append(EntryLabelSuffix);
    }
    
    // add label
    labelBuilder.append(", label: ").append(getPushSearchLabel(pushSearchEntry));
    
    return labelBuilder.toString();
  }

  /** 
   * Returns the label of an attribute. If the attributes value is
   * known to have a range an appropriate mark for in which range values are
   * accepted is added to the string. This mark starts with " (+/-" and ends
   * with ")".
   * 
   * @param attribute
   *          Attribute for which the label should be returned
   * 
   * @return String containing the label of an attribute
   */
  public static String getAttributeLabel(ConfigurationValue attribute) {
    StringBuilder labelBuilder = new StringBuilder();
    // Starts with the label that the GUI attribute configuration gives for the index attribute
    // name.
    labelBuilder.append(PushSearchConfiguration.getGuiAttributeConfig().getIndexAttLabel(attribute.getAsString()));

    long m_range = getRange(attribute);
    String attributeType = PushSearchConfiguration.getGuiAttributeConfig().getAttributeType(attribute.getAsString());

    // add range
    if (attributeType.equals("DOUBLE") || attributeType.equals("FLOAT")
        || attributeType.equals("LONG") || attributeType.equals("INTEGER")) {
      // range for numerical values is simply text
      labelBuilder.append(" (+/-" + m_range + ")");
    }
    else if (attributeType.equals("DATE")) {
      // range for date attributes is provided in miliseconds
      long years = m_range / YEAR_IN_MS;
      // Years count as 365 days, and seconds are dropped. For example, 90061000 ms gives 0 years,
      // 1 day, 1 hour and 1 minute, shown as " (+/-1 day 1 hour 1 minute)".
      long days = (m_range % YEAR_IN_MS) / DAY_IN_MS;
      long hours = (m_range % DAY_IN_MS) / HOUR_IN_MS;
      long minutes = (m_range % HOUR_IN_MS) / MINUTE_IN_MS;
      
      // Ranges under one hour show minutes only; a range under one minute shows " (+/-0 minutes)".
      if (years == 0 && days == 0 && hours == 0) {
        // smallest difference is in minutes
        labelBuilder.append(" (+/-" + minutes + " minute" + (minutes == 1 ? ")" : "s)"));
      }
      else {
        // smallest value is hours or larger
        labelBuilder.append(" (+/-");
        // Each non-zero unit ends with a space, and the last space is replaced by ")" afterwards.
        if (years != 0) {
          labelBuilder.append(years + " year" + (years == 1 ? " " : "s "));
        }
        
        if (days != 0) {
          labelBuilder.append(days + " day" + (days == 1 ? " " : "s "));
        }

        if (hours != 0) {
          labelBuilder.append(hours + " hour" + (hours == 1 ? " " : "s "));
        }
        
        if (minutes != 0) {
          labelBuilder.append(minutes + " minute" + (minutes == 1 ? " " : "s "));
        }

        // exchange last space by a closing parenthesis
        labelBuilder.delete(labelBuilder.length() - 1, labelBuilder.length()).append(")");
      }
    }
    else if (attributeType.equals("TIME")) {
      // range for time attributes is provided in minutes
      long hours = m_range / 60;
      // For example, a TIME range of 90 minutes gives " (+/-1 hour 30 minutes)". Attribute types
      // other than the numeric ones, DATE and TIME get no range mark.
      long minutes = m_range % 60;
      
      if (hours != 0) {
        // smallest difference is in hours or larger
        labelBuilder.append(" (+/-" + hours + " hour" + (hours == 1 ? " " : "s "));
        if (minutes != 0) {
          labelBuilder.append(minutes + " minute" + (minutes == 1 ? "" : "s"));
        }
        labelBuilder.append(")");
      }
      else {
        labelBuilder.append(" (+/-" + minutes + " minute" + (minutes == 1 ? ")" : "s)"));
      }
    }
    
    return labelBuilder.toString();
  }
  

  /**
   * Creates the final GarviVikQuery that should be used for doing a push search.
   * If needed the returned Query is limited to fit to the parents set of
   * results. Additionally all uris in the set of parent uris are removed from
   * the result set.
   * 
   * @param pushSearchNode
   *          Node for which a push search query is returned
   * 
   * @return Correct GarviVikQuery for the node, or null if no query was generated
   */
  public static GarviVikQuery getPushSearchQuery(PushTreeModel.PushSearchNode pushSearchNode) throws IOException, ParseException,
      GarviVikException, URISyntaxException { 
    // parent node of the push search
    PushTreeModel.GarviVikDocumentNode parentNode = (PushTreeModel.GarviVikDocumentNode) pushSearchNode.getParent();
    
    // get push search configuration for the node
    MultiValueConfiguration pushSearchConfiguration = pushSearchNode.getPushSearchConfigEntry();
    
    // list of all target attributes
    Set<String> targetAttributes = new HashSet<String>(pushSearchConfiguration.getAllAsString(PushSearch.TargetAttributes));
    
    // collect in query
    BooleanQuery query = new BooleanQuery();

    // For-Schleife über alle SA
    for (ConfigurationValue attribute : pushSearchConfiguration.get(PushSearch.SourceAttributes)) {
      // Source attributes with a configured range pass getRange() through
      // AttributeQueryParameters; the others use the plain overload.
      if (PushSearchUtils.hasRange(attribute)) {
        // parameters object for attribute
        AttributeConfig.AttributeQueryParameters parameters = new AttributeConfig.AttributeQueryParameters(1.0f, PushSearchUtils.getRange(attribute));
        // jede TA beitragen lassen
        BooleanQuery attributeQuery = PushSearchConfiguration.getGuiAttributeConfig().getAttributeQuery(
            parentNode.getDocument(), attribute.getAsString(), targetAttributes, parameters);
        // Sub-queries with no clauses are skipped, so the parent document can add nothing for this
        // attribute.
        if (attributeQuery.getClauses().length != 0) {
          // push Search exists
          query.add(attributeQuery, BooleanClause.Occur.SHOULD);
        }
      }
      else {
        // jede TA beitragen lassen
        BooleanQuery attributeQuery = PushSearchConfiguration.getGuiAttributeConfig().getAttributeQuery(
            parentNode.getDocument(), attribute.getAsString(), targetAttributes);
        if (attributeQuery.getClauses().length != 0) {
          // push search exists
          query.add(attributeQuery, BooleanClause.Occur.SHOULD);
        }
      }
    }

    // No source attribute produced a clause, so callers must handle a null query.
    if (query.clauses().size() == 0) {
      // no query generated at all
      return null;
    }

    // limit search to results of parent if needed
    try {
      // If the document node has no parent push-search node, the cast target is null, and the
      // caught NullPointerException leaves the query unrestricted.
      GarviVikQuery parentQuery = ((PushTreeModel.PushSearchNode) parentNode.getParent()).getGarviVikQuery();
      if (PushSearchConfiguration.isSearchInResults() && parentQuery != null) {

        // As a MUST clause, hits are limited to documents the parent query also matches.
        query.add(parentQuery.getLuceneQuery4Context(), BooleanClause.Occur.MUST);
      }
    } catch (NullPointerException e) {
      // do not limit the query to another result set
      // -> status quo
    }
    
    // Store parents' doc URIs
    BooleanQuery parentDocUrisQuery = new BooleanQuery();
    // Documents already on the path are excluded by their leechId. With no parent documents the
    // MUST_NOT query is empty and excludes nothing.
    for (GarviVikDocument garviVikDoc : pushSearchNode.getParentDocuments()) {
      String strURI = garviVikDoc.getAttributeValue("leechId");

      Term uriTerm = new Term("leechId", strURI);
      parentDocUrisQuery.add(new TermQuery(uriTerm), BooleanClause.Occur.SHOULD);
    }

    query.add(parentDocUrisQuery, BooleanClause.Occur.MUST_NOT);               
        
    return new GarviVikQuery(
        "", new BooleanClause(query, BooleanClause.Occur.MUST), 1.0f, new ArrayList());
  }
}
