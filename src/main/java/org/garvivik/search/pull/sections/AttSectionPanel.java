package org.garvivik.search.pull.sections;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.search.pull.attrepresentation.AttContentSelection_ContentAsIs;
import org.garvivik.search.pull.attrepresentation.AttContentSelection_SubSetMappings;
import org.garvivik.search.pull.attrepresentation.AttSelection4UserQuery;
import org.garvivik.search.pull.attrepresentation.AttributeRepresentation;
import org.garvivik.search.pull.attrepresentation.OntologyAttRepresentation;
import org.garvivik.search.pull.attrepresentation.RangeSliderFilter;
import org.garvivik.search.pull.attrepresentation.SubQueryTextField;
import org.garvivik.search.pull.attrepresentation.UnknownRepresentation;

/**
 * AttSectionPanel act as a container panel for the attributes belonging to one
 * section. It is able to create the <code>AttributeRepresentation</code> objects
 * given an <code>MultiValueConfiguration</code> description object. Further it
 * contains interface methods to ensure an simple access to <code>AttributeRepresentation</code>
 * objects.
 */
public class AttSectionPanel
    extends JPanel
{
  private static final long                           serialVersionUID            = -9114262622504121950L;
  /**
   * Stays null until setAttDescriptions runs, so every getter, reset and setStateOutOfQuery throws
   * NullPointerException if called before that.
   */
  protected LinkedList<AttributeRepresentation>       m_attributeRepresentations;

  /**
   * Holds the caller's set itself, including descriptions that produced no representation because
   * they lack a guiRepresentation entry.
   */
  protected LinkedHashSet<MultiValueConfiguration>    m_guiAttributeDescriptions;

  // Link to the father SectionsContainerPanel object
  private final SectionsContainerPanel      m_sectionsContainerPanel;

  private TableLayout                                 m_tableLayout;

  /**
   * The layout starts without rows; each representation adds its own rows in append2SectionPanel,
   * with 3 pixels of vertical gap between rows.
   */
  public AttSectionPanel ( SectionsContainerPanel sectionsContainerPanel )
  {
    m_tableLayout = new TableLayout();
    m_sectionsContainerPanel = sectionsContainerPanel;
    setLayout(m_tableLayout);
    m_tableLayout.setVGap( 3 );
  }

  public LinkedList<AttributeRepresentation> getAttributeRepresentations ( )
  {
    return m_attributeRepresentations;
  }

  /**
   * The method returns the <code>MultiValueConfiguration</code> object(s)
   * last set with <code>setAttDescriptions</code>, without any filtering.
   */
  public LinkedHashSet<MultiValueConfiguration> getAttDescriptions ( )
  {
    return m_guiAttributeDescriptions;
  }

  /**
   * The method returns the, regarding the state, current query expansion
   * string of all contained <code>AttributeRepresentation</code> object(s).
   * Empty query strings are left out.
   */
  public List<IdentifiableQueryString> getQueryExpansionStrings ( )
  {
    LinkedList<IdentifiableQueryString> llQueryExpansionStrings = new LinkedList<IdentifiableQueryString>();
    for ( AttributeRepresentation attRepresentation : m_attributeRepresentations )
    {
      IdentifiableQueryString queryExpansionString = attRepresentation.getQueryExpansionString();
      // The representation must return a non-null string here, because equals is called on it
      // directly.
      if ( !queryExpansionString.queryString.equals( "" ) )
        llQueryExpansionStrings.add( queryExpansionString );
    }
    return llQueryExpansionStrings;
  }

  /**
   * Method returns the <code>SectionsContainerPanel</code> object which
   * contains this object.
   */
  public SectionsContainerPanel getSectionsContainerPanel ( )
  {
    return m_sectionsContainerPanel;
  }

  /**
   * Method returns the names of all selected attributes of the
   * <code>AttributeRepresentation</code> object(s) contained in this object.
   */
  public List<String> getSelectedAttributeNames ( )
  {
    LinkedList<String> llAttNames = new LinkedList<String>();

    for ( AttributeRepresentation attRepresentation : m_attributeRepresentations )
    {
      // Names keep the representation order and duplicates across representations are kept.
      for ( String strAttNameOfRepresentation : attRepresentation.getSelectedAttributeNames() )
        llAttNames.add( strAttNameOfRepresentation );
    }

    return llAttNames;
  }

  /**
   * The method returns the current sub query strings of all contained
   * <code>AttributeRepresentation</code> object(s) which should be put into the
   * sub queries part of the whole query string. Empty query strings are left out.
   */
  public List<IdentifiableQueryString> getSubQueryStrings ( )
  {
    LinkedList<IdentifiableQueryString> llSubQueries = new LinkedList<IdentifiableQueryString>();
    for ( AttributeRepresentation attRepresentation : m_attributeRepresentations )
    {
      IdentifiableQueryString subQueryString = attRepresentation.getSubQueryString();
      // A null queryString throws here, as in getQueryExpansionStrings.
      if ( !subQueryString.queryString.equals( "" ) )
        llSubQueries.add( subQueryString );
    }

    return llSubQueries;
  }

  public TableLayout getTableLayout ( )
  {
    return m_tableLayout;
  }

  /**
   * The method is responsible for resetting the state of all contained
   * <code>AttributeRepresentation</code> object(s).
   */
  public void reset ( )
  {
    for ( AttributeRepresentation attRepresentation : m_attributeRepresentations )
    {
      attRepresentation.reset();
    }
  }

  /**
   * The method generates the order of <code>AttributeRepresentation</code>
   * objects which are represented by the given <code>attributeDescriptions</code>
   * parameter and appends them to this panel. Descriptions without a
   * guiRepresentation entry are skipped.
   * 
   * @param attributeDescriptions
   * @throws ParseException
   * @throws IOException
   * @throws GarviVikException
   * @throws InterruptedException
   */
  public void setAttDescriptions ( LinkedHashSet<MultiValueConfiguration> attributeDescriptions )
    throws ParseException,
    IOException,
    GarviVikException,
    InterruptedException
  {
    // The previous list is replaced, not merged, so later getters see only the representations
    // built in this call.
    m_guiAttributeDescriptions = attributeDescriptions;
    m_attributeRepresentations = new LinkedList<AttributeRepresentation>();
    for ( MultiValueConfiguration attDesc : attributeDescriptions )
    {
      // get <guiRepresentation> description
      String strGuiRepresentation = attDesc.getFirstAsString( "guiRepresentation" );
      // Skipped descriptions still stay in m_guiAttributeDescriptions.
      if ( strGuiRepresentation == null )
        continue;

      AttributeRepresentation attRepresentation;

      // Matching is exact and case-sensitive. Any other value gets an UnknownRepresentation
      // instead of being skipped, so it still takes up rows in the panel.
      if ( strGuiRepresentation.equals( "SubQueryTextField" ) )
      {
        attRepresentation = new SubQueryTextField( this, attDesc );
      }
      else if ( strGuiRepresentation.equals( "AttSelection4UserQuery" ) )
      {
        attRepresentation = new AttSelection4UserQuery( this, attDesc );
      }
      else if ( strGuiRepresentation.equals( "RangeSliderFilter" ) )
      {
        attRepresentation = new RangeSliderFilter( this, attDesc );
      }
      else if ( strGuiRepresentation.equals( "AttContentSelection_ContentAsIs" ) )
      {
        attRepresentation = new AttContentSelection_ContentAsIs( this, attDesc );
      }
      else if ( strGuiRepresentation.equals( "AttContentSelection_SubSetMappings" ) )
      {
        attRepresentation = new AttContentSelection_SubSetMappings( this, attDesc );
      }
      else if ( strGuiRepresentation.equals( "IOS" ) )
      {
        // The value "IOS" selects the ontology representation.
        attRepresentation = new OntologyAttRepresentation( this, attDesc );
      }
      else
      {
        attRepresentation = new UnknownRepresentation( this, attDesc );
      }

      // Add the new representation to the GUI
      attRepresentation.append2SectionPanel( this, m_tableLayout );
    
      m_attributeRepresentations.add( attRepresentation );
    }
    // Adds one 5-pixel row after the last row. This row is added even when no representation was
    // created.
    m_tableLayout.insertRow( m_tableLayout.getNumRow(), 5 );
  }

  /**
   * Method sets the state of the panel regarding the given query. It does not
   * ensure that the filed in the query which are different to the ones which
   * the <code>AttributeRepresentation</code> object(s) are expecting matter
   * for the state of the object.
   * 
   * @param query
   */
  public void setStateOutOfQuery ( GarviVikQuery query )
  {
    // Each representation reads only the parts of the query it understands.
    for ( AttributeRepresentation attRepresentation : m_attributeRepresentations )
    {
      attRepresentation.setStateOutOfQuery( query );
    }
  }
}
