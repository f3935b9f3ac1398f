/*
 * Lists the RSS feed addresses stored as repeated "rss_feed" entries in the indexer sources file
 * and lets the user add or delete them. Both buttons report to actionPerformed, which dispatches
 * on their action commands. Every change loads the whole file, edits it, writes it back, and then
 * mirrors the edit in the list model, so the file is updated before the on-screen list. The list
 * is filled once at construction, sorted case-insensitively.
 */
package org.garvivik.config;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import info.clearthought.layout.TableLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.kafkaRCP.core.KafkaRCPConstants;

public class RSSFeedConfigPanel extends JPanel implements ActionListener
{

   private static final long serialVersionUID = -8961479507161390613L;

   JButton m_addRssFeedButton = new JButton("add");
   JButton m_deleteRssFeedButton = new JButton("delete");
   TableLayout m_panelLayout;
   JList m_rssFeedList;
   /**
    * Backs the JList; loading, adding and deleting all change this model rather than the list
    * itself.
    */
   DefaultListModel m_rssFeedListModel = new DefaultListModel();

   public RSSFeedConfigPanel() throws IOException {
     init();
   }

   @Override
   public void actionPerformed(ActionEvent e) {

      try {
         // The commands are the strings assigned to the buttons in init.
         String strCommand = e.getActionCommand();

         /*
          * delete rss-feed(s)
          */
         if (strCommand.equals("deleteRssFeedButton")) {

            // Closing the dialog returns CLOSED_OPTION, which aborts the delete just as "No" does.
            int iUserOption = JOptionPane.showConfirmDialog(this,
               "Delete all selected entries?", "Delete?", JOptionPane.YES_NO_OPTION);

            // only delete on explicit confirmation
            if (iUserOption != JOptionPane.YES_OPTION) {
               return;
            }
            deleteSelectedRssFeeds();
         }

         /*
          * add new rss-feed
          */
         if (strCommand.equals("addRssFeedButton")) {
            addRssFeed();
         }
      } catch (Exception ex) {
         // Wraps checked failures so they can leave the listener, which cannot declare them.
         throw new RuntimeException(ex);
      }

   }

   private void addRssFeed() throws Exception {
      String strRssFeed = null;

      // Returns null on cancel, otherwise the typed text as entered.
      strRssFeed = JOptionPane.showInputDialog(this, "Specify your RSS-Feed :\n" + "(e.g. 'http://www.newsfeed.example/xml/rss.xml')\n ");
      // if cancel-button pressed
      if (strRssFeed == null){
         return;
      }

      // check for double entries
      for (Object strListEntry : m_rssFeedListModel.toArray()) {
         // Uses exact, case-sensitive equality, so entries differing only in letter case both
         // pass.
         if (strListEntry.equals(strRssFeed) == true) {
            JOptionPane.showMessageDialog(this, "Rss feed is already in the list\n - double entries are not allowed", "Sorry", JOptionPane.ERROR_MESSAGE);
            return;
         }
      }

      // store in properties
      MultiValueConfiguration sourceProps = new MultiValueConfiguration();
      // Read-modify-write keeps the file's other entries; the list model is touched only after the
      // store succeeds.
      sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
      sourceProps.add("rss_feed", strRssFeed);
      sourceProps.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));

      // add rss-feeds to list
      Object objFeeds[] = m_rssFeedListModel.toArray();
      // A miss returns -(insertion point)-1, e.g. with ["a", "c"] adding "b" returns -2, so
      // insertIndex is 1 and "b" lands between them.
      int index = Arrays.binarySearch(objFeeds, strRssFeed);
      if (index < 0) {
         int insertIndex = -index - 1;
         m_rssFeedListModel.add(insertIndex, strRssFeed);
         m_rssFeedList.setSelectedIndex(insertIndex);
      }
   }

   private void deleteSelectedRssFeeds() throws Exception {
      // Snapshot taken before any removal, so later model changes cannot shift which values are
      // deleted.
      Object selectedValues[] = m_rssFeedList.getSelectedValues();

      // store in properties
      MultiValueConfiguration sourceProps = new MultiValueConfiguration();
      sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
      for (Object strSelectedRssFeed : selectedValues) {
        // Runs after the user has confirmed; with nothing selected the file is still rewritten,
        // unchanged.
        sourceProps.remove("rss_feed", (String) strSelectedRssFeed);
      }
      sourceProps.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));

      // remove rss-feeds from list
      for (Object objSelectedValue : selectedValues) {
         // Removes the first matching element in the model.
         m_rssFeedListModel.removeElement(objSelectedValue);
      }
   }

   private void fillRssFeedList() throws IOException {
      ArrayList<String> alRssFeeds = new ArrayList<String>();

      // get rss feeds from properties
      MultiValueConfiguration sourceProps = new MultiValueConfiguration();
      sourceProps.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
      alRssFeeds.addAll(sourceProps.getAllAsString("rss_feed"));

      // sort rss feeds
      Collections.sort(alRssFeeds, String.CASE_INSENSITIVE_ORDER);

      // add rss feeds to list
      m_rssFeedListModel.clear();
      for (String strSortedRssFeeds : alRssFeeds) {
         m_rssFeedListModel.addElement(strSortedRssFeeds);
      }
   }

   private void init() throws IOException {

      // create list
      m_rssFeedList = new JList(m_rssFeedListModel);

      // allow multi-selection
      m_rssFeedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      // put into scroll-pane with border
      JScrollPane feedListScrollPane = new JScrollPane(m_rssFeedList);
      feedListScrollPane.setBorder(BorderFactory.createTitledBorder("RSS feeds:"));

      // Runs after the list exists; any IOException reading the file propagates out of the
      // constructor.
      fillRssFeedList();

      // add buttons for add/delete
      m_deleteRssFeedButton.setActionCommand("deleteRssFeedButton");
      m_deleteRssFeedButton.addActionListener(this);
      // Zero margins keep the button column as narrow as the labels allow.
      m_deleteRssFeedButton.setMargin(new Insets(0, 0, 0, 0));
      m_addRssFeedButton.setActionCommand("addRssFeedButton");
      m_addRssFeedButton.addActionListener(this);
      m_addRssFeedButton.setMargin(new Insets(0, 0, 0, 0));


      // create gui
      double colWidth[] = { TableLayout.FILL, TableLayout.PREFERRED };
      // The 5.0 row is a fixed five-pixel gap separating the two buttons.
      double rowHeight[] = { TableLayout.FILL, 5.0, TableLayout.PREFERRED };
      m_panelLayout = new TableLayout(colWidth, rowHeight);
      this.setLayout(m_panelLayout);
      // Spans column 0 from row 0 to row 2, so the list runs the full height beside both buttons.
      this.add(feedListScrollPane, "0, 0, 0, 2");
      // "f, b" stretches the button across its column and pins it to the bottom of the FILL row,
      // close to the delete button.
      this.add(m_addRssFeedButton, "1, 0, f, b");
      this.add(m_deleteRssFeedButton, "1, 2, f, c");
   }
}
