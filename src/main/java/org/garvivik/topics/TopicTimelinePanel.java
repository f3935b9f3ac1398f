/*
 * Swing plugin panel that charts, as JFreeChart time series, how many documents of one or more
 * result lists fall into each day, week, month or year. The Load button takes the result list from
 * a ResultView frame in the same perspective and hands it to showTimeline. showTimeline derives
 * each list's document dates, caches them in m_hsResultList2DocDates, turns them into counts per
 * period with dateList2TimeSeries, and swaps in a new chart. The granularity buttons rerun
 * showTimeline on the current list-to-title map, which only showTimeline sets. Saving writes the
 * granularity and each list's origin query as JSON under a generated id, and loading reruns those
 * queries to rebuild the lists.
 */
package org.garvivik.topics;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.inquisitor.ui.SwingUtils;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.documents.GarviVikDocumentPool;
import org.garvivik.search.ResultView;
import org.garvivik.util.DateUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

public class TopicTimelinePanel extends JPanel implements ActionListener,
        RCPPersistentPlugin, RCPGlobalMessageListener 
{
    /**
     * Relative to the platform base directory, it holds one JSON state file per save, named by the
     * id that savePersistentData returns.
     */
    protected static String PERSISTENCE_DIRPATH = "./config/pluginStates/topicTimeline";

    
    /**
     * Shows the panel alone in a window that ends the JVM when closed.
     */
    public static void main(String[] args) throws Exception 
    {
        TopicTimelinePanel topicTimelinePanel = new TopicTimelinePanel();
        
        JFrame frame = new JFrame("GraphStream");
        frame.setLayout(new BorderLayout());
        frame.add(topicTimelinePanel, BorderLayout.CENTER);
        frame.setSize(1800, 1400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    
    /**
     * List-to-title map currently charted, null until showTimeline first runs; the granularity
     * buttons and savePersistentData read it.
     */
    protected Map<GarviVikResultList, String> m_hsGarviVikResultList2Title;
    
    /** contains date lists for currently shown (GarviVikResultList, title) pairs */
    protected HashMap<GarviVikResultList, List<Date>> m_hsResultList2DocDates = new HashMap<GarviVikResultList, List<Date>>();
    
    protected JButton m_loadResultlistButton = new JButton("Load result list");
    /**
     * Internal frame hosting this panel, set from the platform's frame-opened message; it stays
     * null before that, so title updates check it first.
     */
    protected JInternalFrame m_myFrame;
    protected JButton m_showDailyButton = new JButton("Daily");
    protected JButton m_showMonthlyButton = new JButton("Monthly");
    protected JButton m_showWeeklyButton = new JButton("Weekly");
    protected JButton m_showYearlyButton = new JButton("Yearly");
    /**
     * Granularity of the chart on screen, replaced by each showTimeline call and written out on
     * save.
     */
    protected String m_strGranularity = "yearly", m_strTitle;
    /**
     * Placeholder in the layout that showTimeline replaces with each new chart panel.
     */
    protected JPanel m_timeSeriesPanel = new JPanel();


    /**
     * init failures are logged rather than thrown, so the panel is still created even if building
     * its controls fails part way.
     */
    public TopicTimelinePanel()
    {
        super();
        
        try
        {
            init();
        }
        catch (Throwable e)
        {
            Logger.getLogger(GarviVikDocumentPool.class.getName()).log(Level.SEVERE, "Error", e);
        }
    }


    /**
     * Action command strings must match those set on the buttons in init. Any exception from a
     * command, for example a granularity button pressed before any list is loaded, is logged and
     * the chart is left as it was.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            String strCommand = ae.getActionCommand();

            if (strCommand.equals("loadResultlist"))
            {
                getAllFromResultList();
            }
            
            else if (strCommand.equals("showDaily"))
            {
                showTimeline(m_hsGarviVikResultList2Title, "daily");
            }
            
            else if (strCommand.equals("showWeekly"))
            {
                showTimeline(m_hsGarviVikResultList2Title, "weekly");
            }            

            else if (strCommand.equals("showMonthly"))
            {
                showTimeline(m_hsGarviVikResultList2Title, "monthly");
            }            

            else if (strCommand.equals("showYearly"))
            {
                showTimeline(m_hsGarviVikResultList2Title, "yearly");
            }            
        }
        catch (Exception e)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error", e);
        }
    }
    
    /**
     * Counts dates per period of the chosen granularity, then adds zero-count periods between the
     * earliest and latest period so the line falls to zero in gaps. Example, yearly: dates in
     * 2001, 2001 and 2003 give 2001=2 and 2003=1, and the fill step adds 2002=0.
     */
    protected TimeSeries dateList2TimeSeries(List<Date> lDateList, String strTitle, String strGranularity)
    {
        TimeSeries timeSeries = new TimeSeries(strTitle);
        RegularTimePeriod period = null;
        
        for (Date docDate: lDateList)
        {
            if ("daily".equals(strGranularity)) 
                period = new Day(docDate);
            else if ("weekly".equals(strGranularity)) 
                period = new Week(docDate);
            else if ("monthly".equals(strGranularity)) 
                period = new Month(docDate);
            else if ("yearly".equals(strGranularity)) 
                period = new Year(docDate);
            
            // A period not yet in the series has no value, so the first date in it adds 1 and each
            // later date adds one more to the stored count.
            Number iCountPerPeriod = timeSeries.getValue(period);
            if (iCountPerPeriod == null)
            {
                timeSeries.add(period, 1.);
            }
            else
            {
                timeSeries.update(period, iCountPerPeriod.intValue() + 1);
            }            
        }
        
        // getTimePeriods is untyped, hence the cast; ordering by start time finds the first and
        // last period, and both are null only when no date was counted.
        RegularTimePeriod minPeriod = (RegularTimePeriod) timeSeries.getTimePeriods().stream().min(Comparator.comparing(RegularTimePeriod::getStart)).orElse(null);
        RegularTimePeriod maxPeriod = (RegularTimePeriod) timeSeries.getTimePeriods().stream().max(Comparator.comparing(RegularTimePeriod::getStart)).orElse(null);

        // no dates, nothing to fill
        if (minPeriod == null || maxPeriod == null)
        {
            return timeSeries;
        }

        // fill gaps between first and last period with zero counts
        for (RegularTimePeriod currentPeriod=minPeriod; !currentPeriod.getStart().equals(maxPeriod.getStart()); currentPeriod=currentPeriod.next())
        {
            // The loop stops when it reaches the last period, which already has a count; periods
            // that already hold a count are never overwritten.
            if (timeSeries.getValue(currentPeriod) == null)
            {
                timeSeries.add(currentPeriod, 0.);
            }
        }
        
        return timeSeries;
    }
    
    /**
     * Looks for the first ResultView among the frames of this panel's perspective, reports an
     * empty list or a missing view, and charts the list yearly. Whether the new list joins the
     * lists already shown or replaces them is decided by the prompt below.
     */
    protected void getAllFromResultList()
    {                      
        // find view
        int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
        
        // A negative index means the panel is not part of any perspective, and the method returns
        // without a message.
        if (iPerspectiveIndex < 0)
        {
            return;
        }
        
        ResultView resultView = null;
        
        for (JInternalFrame internalFrame: KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
        {
            if (internalFrame.getContentPane() instanceof ResultView)
            {
                resultView = (ResultView) internalFrame.getContentPane();
                break;
            }
        }

        if (resultView == null)
        {
            JOptionPane.showMessageDialog(this, // component
                    "Sorry, no result view found.", // msgText
                    "Error", // caption
                    JOptionPane.ERROR_MESSAGE); // msgType            
            return;
        }
        
        // get result list
        GarviVikResultList garviVikResultList = resultView.getResultList();
        
        if (garviVikResultList.getHitCount() == 0)
        {
            JOptionPane.showMessageDialog(this, // component
                    "No result documents found."); // msgText
            return;
        }
        
        if (m_myFrame != null)
        {
            m_myFrame.setTitle("Topic timeline for result list");
        }

        Map<GarviVikResultList, String> hsResultList2Title = new HashMap<GarviVikResultList, String>();
        
        // The prompt appears only when something else is already charted. Traces: shown {A},
        // loading A gives no prompt and a plain redraw; shown {A}, loading B prompts; shown {A,
        // B}, loading A prompts.
        if (m_hsGarviVikResultList2Title != null &&
                m_hsGarviVikResultList2Title.size() > 0 &&
                (!m_hsGarviVikResultList2Title.containsKey(garviVikResultList) ||
                 m_hsGarviVikResultList2Title.size() != 1))
        {
            int iResult = JOptionPane.showConfirmDialog(this, // component
                    "Should the result list be added to the current displayed topics?\nWill overwrite otherwise.", // message
                    "Add?", // title
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            
            if (iResult == JOptionPane.YES_OPTION)
            {
                // add result list and title
                hsResultList2Title = m_hsGarviVikResultList2Title;
            }
        }

        // Each list loaded here gets the same title, and loading a list that is already shown just
        // overwrites its entry.
        hsResultList2Title.put(garviVikResultList, "Resultlist");
        showTimeline(hsResultList2Title, "yearly");
    }


    /**
     * Handles two platform messages. When this panel's frame opens, the frame is kept and given
     * the stored title if one is set. When the persistent state has finished loading, the regular
     * files in the state directory are deleted, sparing names starting with a dot and
     * lastFilePoint.txt; the state has been read by then, and the next save writes a new file.
     */
    @Override
    public void getGlobalPlatformMessage(String strMessageID,
            Hashtable<Object, Object> hsMessageMetadata)
    {
        if (strMessageID.equals("Platform: internalPluginFrame opened") && 
            hsMessageMetadata.get("panel").equals(this))
        {            
            m_myFrame = (JInternalFrame) hsMessageMetadata.get("frame");
            
            if (StringUtils.notNullOrWhitespace(m_strTitle))
            {
                m_myFrame.setTitle(m_strTitle);
            }
        }

        // clean up persistent data directory
        if (strMessageID.equals("Platform: persistent state load finished"))
        {
            String strDirPath = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH);
            File[] files = new File(strDirPath).listFiles();
            
            // null if the path does not denote a directory
            if (files != null) {
                for (File file2Delete: files) 
                {
                    if (!file2Delete.getName().startsWith(".") && 
                            file2Delete.isFile() && 
                            !file2Delete.getName().equals("lastFilePoint.txt"))
                    {
                        file2Delete.delete();
                    }
                }
            }    
        }
    }


    /**
     * Each button gets the command string that actionPerformed dispatches on, with this panel as
     * listener. The chart placeholder fills the panel's row, and the toolbar is a sub-panel row
     * appended below it, laid out as Load | Daily Weekly Monthly Yearly.
     */
    public void init() throws Throwable
    {
        m_timeSeriesPanel.setPreferredSize(new Dimension(200, 200));

        m_loadResultlistButton.setActionCommand("loadResultlist");
        m_loadResultlistButton.addActionListener(this);
        
        m_showDailyButton.setActionCommand("showDaily");
        m_showDailyButton.addActionListener(this);

        m_showWeeklyButton.setActionCommand("showWeekly");
        m_showWeeklyButton.addActionListener(this);

        m_showMonthlyButton.setActionCommand("showMonthly");
        m_showMonthlyButton.addActionListener(this);

        m_showYearlyButton.setActionCommand("showYearly");
        m_showYearlyButton.addActionListener(this);

        
        // build layout
        // Load | Daily Weekly Monthly Yearly
        
        // define panel border
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));    

        TableLayoutUtil.addTableLayout(this,  // container
            "f", // rows
            3,   // cols 1
            5);  // cols 2
        
        TableLayoutUtil.addCompo(this, // container
                m_timeSeriesPanel,       // compo to add
                "re,f",               // col to occupy
                "f");                // row to occupy
    
        // tool bar
        JPanel subPanel = TableLayoutUtil.appendSubPanelRow(this, // container
                "p",                    // row setting
                "p",                    // column setting of sub panel
                3,                      // top, intermediate, bottom gap
                3);                     // left, middle, right gap
        
        TableLayoutUtil.addCompo(subPanel, // container
                m_loadResultlistButton,        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy

        TableLayoutUtil.addCompo(subPanel, // container
                new JLabel(" | "),        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy
        
        TableLayoutUtil.addCompo(subPanel, // container
                m_showDailyButton,        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy

        TableLayoutUtil.addCompo(subPanel, // container
                m_showWeeklyButton,        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy

        TableLayoutUtil.addCompo(subPanel, // container
                m_showMonthlyButton,        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy

        TableLayoutUtil.addCompo(subPanel, // container
                m_showYearlyButton,        // compo to add
                "l,c",                  // col to occupy
                "p");                   // row to occupy

        TableLayoutUtil.addCompo(subPanel, // container
                new JPanel(),        // compo to add
                23,                  // col to occupy
                3,    // row to occupy
                "c,c",
                "f");
    }

    
    /**
     * Reads the two-element list written by savePersistentData, granularity first and the
     * query-to-title map second, so both methods must keep that order. Each query is run again
     * with term relevance explanations off to get a current result list, keyed to its saved title,
     * and the chart is shown at the saved granularity.
     */
    @Override
    public void loadPersistentData(String strPersistenceID) throws Exception
    {
        String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH + "/" + strPersistenceID);
        List lTmp = (List) FileUtilz.file2ObjectJsonIO(strFileName);
        String strGranularity = (String) lTmp.get(0);
        Map<GarviVikQuery, String> hsGarviVikQuery2Title = (Map<GarviVikQuery, String>) lTmp.get(1);
        
        // calculate result lists from queries
        Map<GarviVikResultList, String> hsResultList2Title = hsGarviVikQuery2Title.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().enableTermRelevanceExplanations(false).calculateResult(), // keyMapper, i.e. key extractor
                        Map.Entry::getValue)
                );
        
        showTimeline(hsResultList2Title, strGranularity);
    }


    /**
     * Gathers one date per document of the list. When there are more than 300 hits, the collect
     * count is raised to the full hit count so every hit is iterated; smaller lists keep their
     * current collect count. The list is then recalculated from its query without term
     * explanations.
     */
    protected List<Date> resultList2DocDates(GarviVikResultList garviVikResultList)
    {
        if (garviVikResultList.getHitCount() > 300)
        {
            garviVikResultList.setTopDocs2CollectCount(garviVikResultList.getHitCount());
        }
        
        garviVikResultList.setTermRelevanceExplanations(false);
        garviVikResultList.recalculateFromQuery();
        
        // iterate over result list
        List<GarviVikDocument> lResultDocs = StreamSupport.stream(garviVikResultList.spliterator(), false)
            .collect(Collectors.toList());
        
        // document dates
        List<Date> lDocDates4ResultList = 
                lResultDocs.stream()
                       .map(doc -> {
                           // The significant date takes priority and the modified date is the
                           // fallback; both are stored as numbers, which Long.valueOf parses
                           // before conversion to a Date.
                           String strDocDate = doc.getAttributeValue("garvivikSignificantDate");
                           
                           if (StringUtils.nullOrWhitespace(strDocDate))
                               strDocDate = doc.getAttributeValue("modified");
                           
                           // Documents with neither date yield null and are dropped by the filter
                           // below, so the returned list can be shorter than the hit list.
                           if (StringUtils.nullOrWhitespace(strDocDate))
                               return null;
                           else
                               return DateUtils.number2Date(Long.valueOf(strDocDate));
                       })
                       .filter(Objects::nonNull) // filters out null dates
                       .collect(Collectors.toList());
        
        return lDocDates4ResultList;
    }
    
    
    /**
     * Writes the current state to a new file and returns its id. Replacing every non-word
     * character of the RMI UID with an underscore leaves an id of letters, digits and underscores
     * only, and it matches the path loadPersistentData builds from its argument.
     */
    @Override
    public String savePersistentData() throws Exception
    {
        new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH)).mkdirs();
        String strUID = new UID().toString().replaceAll("\\W", "_");
        String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH + "/" + strUID);
        
        // Origin queries are saved instead of result lists so that loading recomputes fresh
        // results; before anything is charted, an empty map is saved.
        Map<GarviVikQuery, String> hsQuery2String =
                (m_hsGarviVikResultList2Title == null ? new HashMap<GarviVikResultList, String>() : m_hsGarviVikResultList2Title).entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().getOriginQuery(),
                                              Map.Entry::getValue));
        
        // Order must stay granularity then map, as loadPersistentData reads them by index.
        List lTmp = Arrays.asList(m_strGranularity, hsQuery2String);
        FileUtilz.object2FileJsonIO(lTmp, strFileName);
        
        return strUID;
    }


    /**
     * Makes the given map and granularity the current state, then rebuilds the date cache. Lists
     * already cached reuse their dates without another query, new lists are computed, and lists no
     * longer in the map are dropped when the cache is replaced. Each list becomes one series
     * titled from the map, and the new chart replaces the old one.
     */
    public void showTimeline(Map<GarviVikResultList, String> hsGarviVikResultList2Title, String strGranularity)
    {
        m_hsGarviVikResultList2Title = hsGarviVikResultList2Title;
        m_strGranularity = strGranularity;
        
        HashMap<GarviVikResultList, List<Date>> hsTmp = new HashMap<GarviVikResultList, List<Date>>();
        
        hsGarviVikResultList2Title.forEach((resultList, strTitle) -> {
            
            if (m_hsResultList2DocDates.containsKey(resultList))
            {
                hsTmp.put(resultList, m_hsResultList2DocDates.get(resultList));
            }
            else
            {
                hsTmp.put(resultList, resultList2DocDates(resultList));
            }
        });

        m_hsResultList2DocDates = hsTmp;
        
        TimeSeriesCollection timeseriescollection = new TimeSeriesCollection();
        
        m_hsResultList2DocDates.forEach((resultList, lDocList) -> {
            timeseriescollection.addSeries(
                    dateList2TimeSeries(lDocList, hsGarviVikResultList2Title.get(resultList), strGranularity));
        });

         // The last three arguments turn on the legend and tooltips and leave URLs off.
         JFreeChart chart = ChartFactory.createTimeSeriesChart(
             "Topic relevance over time", 
             "Time " + strGranularity, 
             "Result count",
             timeseriescollection, 
             true, 
             true, 
             false);
 
         ChartPanel chartPanel = new ChartPanel(chart);
         
         // The field must point to the new chart so the next call replaces that component instead
         // of the old placeholder.
         TableLayoutUtil.replaceCompo(m_timeSeriesPanel, chartPanel);
         m_timeSeriesPanel = chartPanel;
         
         // Schedules a UI refresh of the new chart on the Swing event thread instead of redrawing
         // now.
         SwingUtils.updateComponentTreeUILater(m_timeSeriesPanel);
    }
}
