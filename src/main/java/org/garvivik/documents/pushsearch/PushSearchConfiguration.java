package org.garvivik.documents.pushsearch;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikException;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Configuration for the push search functionality. A static implementation
 * that allows access to a configuration file that defines all push search
 * tuples (a tuple consists of source and target attributes as well as an
 * optional label). Also for overall configuration options (such as the relation
 * to search results) the configuration is used. A listener interface makes it
 * possible to react to changes in the configuration. The class cannot be
 * instantiated to make sure we're working with a single set of tuples.
 * Settings are stored immediately i.e., whenever the configuration changes
 * the configuration is written to the file.
 */
public final class PushSearchConfiguration {
  /****************************************************************************
   * Interfaces
   ***************************************************************************/
  /**
   * Entries in the push searchprofile
   */
  public interface PushSearchConfigFile {
    /** type of the push search Entries */
    public final static String PushSearches        = "pushSearch";

    /** type of general push search configuration */
    public final static String PushSearchConfig    = "pushSearchConfiguration";
  }

  /** entries in single push searches (tuples) */
  public interface PushSearch {
    /** name of the attribute configuration value (first factor in query) */
    public final static String SourceAttributes = "sourceAttribute";

    /** name of the attribute configuration value (second factor in query) */
    public final static String TargetAttributes = "targetAttribute";

    /** range of values that are used to be optimal */
    public final static String AttributeRange   = "range";

    /** optional label for an attribute tuple */
    public final static String Label            = "label";
  }

  /** entries in push search configuration */
  public interface PushSearchConfig {
    /** flag determining whether a push search is in the results of it's parent */
    public final static String SearchInResults        = "searchInResults";

    /** threshold of the histogram */
    public static final String HistogramThreshold     = "histogramThreshold";

    /** maximal range of the histogram */
    public static final String HistogramMaximalRange  = "histogramMaximalRange";
  }

  /****************************************************************************
   * Static attributes
   ***************************************************************************/
  private static final long                               serialVersionUID       = -6948961414028465632L;

  /** configuration file location relative to kafka base dir */
  private static final String                             ConfigurationFile      = "config/pluginStates/documentViews/PushAttributes.conf";

  /** GUI attribute configuration, makes it possible to read the names of the
   * attributes only known by an ID (= attribute names in the index) */
  private static AttributeConfig                          m_guiAttributeConfig;

  /** complete push search configuration as read from config file */
  private static MultiValueConfiguration                  m_configuration;

  /** push search entries as read from file and possibly modified by user */
  private static List<MultiValueConfiguration>            m_pushSearches;

  /** configuration change listeners */
  private static Set<PushSearchConfigurationListener>     m_listeners;

  /** assignment of attributes to sections (computed from above static attr. */
  private static Map<String, Set<ConfigurationValue>>     m_attributeSectionMapping;

  /****************************************************************************
   * Static constructor
   ***************************************************************************/
  /**
   * Loads the config file on class initialization
   */
  static {
    // Runs on first use of the class. An exception thrown here fails class initialization, and
    // every later access fails as well.
    loadConfiguration();
  }

  /****************************************************************************
   * Private constructors to prevent instantiation
   ***************************************************************************/
  /**
   * private constructor to prevent from instanciation
   */
  private PushSearchConfiguration() {
  }

  /****************************************************************************
   * Static class methods
   ***************************************************************************/

  /**
   * tries to read the attribute config and push attribute configuration
   */
  private static void loadConfiguration() {
    try {
      // loadAttributes reads m_guiAttributeConfig, so this must be created before it.
      m_guiAttributeConfig = new AttributeConfig();
    } catch (Exception e) {
      throw new GarviVikException( "Couldn't create GUI attribute configuration", e );
    }

    // initialize m_listeners set
    m_listeners = new HashSet<PushSearchConfigurationListener>();
    
    // Section mapping is built before the push-search file is read; it depends only on the GUI
    // attribute configuration.
    loadAttributes();    
    
    m_configuration = new MultiValueConfiguration();
    try {
      // A missing file is not an error: the configuration stays empty and there are no push
      // searches. Any other load failure is fatal.
      m_configuration.loadFromFile( KafkaRCPConstants.addKafkaBaseDir2RelativePath( ConfigurationFile ) );
    } catch (FileNotFoundException e) {
      // silently ignore file not found exception
      // -> simply use empty configuration
    } catch (Exception ex) {
      throw new RuntimeException( ex );
    }

    // Copied into a modifiable list so add, replace, swap and remove work on it. m_configuration
    // only sees these entries again in storeConfiguration.
    m_pushSearches = new ArrayList<MultiValueConfiguration>( m_configuration.getAllAsConfiguration( PushSearchConfigFile.PushSearches ));
  }

  private static void loadAttributes() {
    // get sections of attributes
    try {
      // Rebuilt from scratch on each call, so reload() drops sections that no longer exist.
      m_attributeSectionMapping = new HashMap<String, Set<ConfigurationValue>>();
      
      for (MultiValueConfiguration attributeDescription : m_guiAttributeConfig.getAttDescriptionInstances()) {
        ConfigurationValue attribute = attributeDescription.getFirst("indexAttName", new ConfigurationValue[0]);

        try {
          // An attribute without exactly one readable section value is skipped without notice.
          String attrSection = attributeDescription.getUniqueAsString("documentViewRepresentationSection");
          if (m_attributeSectionMapping.get(attrSection) == null) {
            // no set for this section available
            m_attributeSectionMapping.put(attrSection, new HashSet<ConfigurationValue>());
          }
          m_attributeSectionMapping.get(attrSection).add(attribute);
        } catch (Exception e) {
          // ignore attribute in case of any error
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * writes the push search configuration
   */
  private static void storeConfiguration() {
    try {
      // Remove-then-add writes the list exactly in its current order and drops entries removed
      // from it.
      m_configuration.remove(PushSearchConfigFile.PushSearches);
      m_configuration.addAllConfigurations(PushSearchConfigFile.PushSearches, m_pushSearches);
      m_configuration.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath(ConfigurationFile));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /** reloads the attribute configuration 
   */
  public static void reload() {
    // Only the section mapping is rebuilt; push searches and m_guiAttributeConfig are not read
    // again.
    loadAttributes();
  }
  
  /**
   * Returns the GUI Attribute Configuration
   */
  public static AttributeConfig getGuiAttributeConfig() {
    return m_guiAttributeConfig;
  }

  /**
   * Returns all attribute names known to the GUI attribute configuration
   */
  public static SortedSet<String> getAttributeNames() {
    // A sorted copy, so later changes to the attribute configuration do not show up in it.
    return Collections.unmodifiableSortedSet(new TreeSet<String>( m_guiAttributeConfig.getIndexAttNames()));
  }

  /**
   * Returns the names of all attribute sections
   */
  public static Set<String> getAttributeSections() {
    // The view wraps the current map. reload() replaces that map, so views taken earlier keep the
    // old sections.
    return Collections.unmodifiableSet(m_attributeSectionMapping.keySet());
  }

  /**
   * Returns all attributes that are in the given section
   * 
   * @param section
   *          Section for which the attributes should be returned
   *          
   *          Returns all attributes of the given section
   */
  public static Set<ConfigurationValue> getSectionAttributes(String section) {
    // The section must be one of getAttributeSections(); for an unknown section the map returns
    // null and unmodifiableSet throws NullPointerException.
    return Collections.unmodifiableSet(m_attributeSectionMapping.get(section));
  }

  /**
   * Adds a new push Search to the configuration
   * 
   * @param pushSearch
   *          Multi-value configuration of the new push Search
   */
  public static void add(MultiValueConfiguration pushSearch) {
    // Every mutator ends in a fire* call, which writes the file before listeners are told.
    m_pushSearches.add(pushSearch);
    fireConfigurationChanged();
  }

  /**
   * Returns read-only list of push search configuration entries
   * 
   * @return Push Search Configuration entries as read-only list
   */
  public static List<MultiValueConfiguration> getPushSearches() {
    return Collections.unmodifiableList(m_pushSearches);
  }

  /**
   * Returns the Push Search at the position given by index
   * 
   * @param index
   *          Index of the requested push search tuple i.e. the n'th entry in
   *          configuration
   * 
   * @return Push Search Tuple at index
   */
  public static MultiValueConfiguration get(int index) {
    // Returns the stored entry itself. Changes made to it are only written out with the next
    // change through this class.
    return m_pushSearches.get(index);
  }

  /**
   * Replaces an entry in the configuration with newEntry
   * 
   * @param index
   *          Index of the replaced entry
   * @param newEntry
   *          New entry to be put in configuration
   */
  public static void replace(int index, MultiValueConfiguration newEntry) {
    m_pushSearches.set(index, newEntry);
    fireConfigurationChanged();
  }

  /**
   * Swaps entries in the configuration
   * 
   * @param index1
   *          Index of the first entry to be swapped
   * @param index2
   *          Index of the second entry to be swapped
   */
  public static void swap(int index1, int index2) {
    MultiValueConfiguration swapHelp = m_pushSearches.get(index1);
    m_pushSearches.set(index1, m_pushSearches.get(index2));
    // Equal indices leave the list unchanged but still store and notify.
    m_pushSearches.set(index2, swapHelp);
    fireConfigurationChanged();
  }

  /**
   * Removes an entry from the configuration
   * 
   * @param index
   *          Index of the entry to be removed
   */
  public static void remove(int index) {
    m_pushSearches.remove(index);
    fireConfigurationChanged();
  }

  /**
   * Removes an entry from the configuration
   * 
   * @param entry
   *          Entry to be removed
   */
  public static void remove(MultiValueConfiguration entry) {
    // indexOf uses equals and finds the first match. An entry that is not present gives -1, and
    // remove(-1) throws IndexOutOfBoundsException.
    int index = m_pushSearches.indexOf(entry);
    remove(index);
  }

  /**
   * Add a listener to the push search configuration
   * 
   * @param listener
   *          Listener to be notified of any changes in the configuration
   */
  public static void addListener(PushSearchConfigurationListener listener) {
    // Set semantics: adding the same listener twice notifies it once, and notification order is
    // unspecified.
    m_listeners.add(listener);
  }

  /**
   * Removes a listener from the push search configuration
   * 
   * @param listener
   *          Listener that should be removed from notification of changes in
   *          the configuration
   */
  public static void removeListener(PushSearchConfigurationListener listener) {
    m_listeners.remove(listener);
  }

  /**
   * Returns a flag indicating whether push searches are made in the set of
   * results of their parent result set
   */
  public static boolean isSearchInResults() {
    try {
      // True only for a stored value equal to "true", ignoring case. A missing section, a missing
      // key or a non-unique value gives false.
      return Boolean.parseBoolean(m_configuration.getUniqueAsConfiguration(PushSearchConfigFile.PushSearchConfig)
          .getUniqueAsString(PushSearchConfig.SearchInResults));
    } catch (Exception e) {
      // silently ignore missing value -> return false
      return false;
    }
  }

  /**
   * Determines whether added push searches should be in the set of results of
   * their parent result set
   * 
   * @param value
   *          Value to be set for flag
   */
  public static void setSearchInResults(boolean value) {
    // The pushSearchConfiguration section and its key are created on first use. Later calls
    // replace the value instead of adding a second one.
    if (!m_configuration.containsKey(PushSearchConfigFile.PushSearchConfig)) {
      MultiValueConfiguration psc = new MultiValueConfiguration();
      psc.add(PushSearchConfig.SearchInResults, String.valueOf(value));
      m_configuration.add(PushSearchConfigFile.PushSearchConfig, psc);
    } else {
      MultiValueConfiguration psc = m_configuration.getUniqueAsConfiguration(PushSearchConfigFile.PushSearchConfig);
      if (!psc.containsKey(PushSearchConfig.SearchInResults)) {
        psc.add(PushSearchConfig.SearchInResults, String.valueOf(value));
      } else {
        psc.replace(PushSearchConfig.SearchInResults, String.valueOf(value));
      }
    }
    // Only searchInResultsChanged is sent; configurationChanged listeners are not notified of this
    // flag.
    fireSearchInResultsChanged();
  }

  /** 
   * Notifies change listener when whole push search configuration changes
   */
  private static void fireConfigurationChanged() {
    // The file is written first. If storing throws, the in-memory change is already made, but no
    // listener is notified.
    storeConfiguration();
    // Listeners must not add or remove listeners from inside the callback; the HashSet iterator
    // would then fail.
    for (PushSearchConfigurationListener listener : m_listeners) {
      listener.configurationChanged();
    }
  }

  /** 
   * Notifies listeners that "searchInResults" flag changed
   */
  private static void fireSearchInResultsChanged() {
    storeConfiguration();
    for (PushSearchConfigurationListener listener : m_listeners) {
      listener.searchInResultsChanged();
    }
  }

}
