package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.text.StringUtils;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.MatchResult;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.JTextComponent;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.garvivik.util.lucene.basic.RemoteIndexSearcher;
import org.garvivik.util.lucene.basic.Term2FrequencyEntry;

/**
 * Key listener that shows a popup of index terms starting with the token just before the caret.
 * keyTyped rebuilds the popup on every printable keystroke, keyPressed handles Up, Down, Enter and
 * Escape while the popup is open, and enterAction writes the chosen term back into the text.
 */
public class AutoCompleteKeyListener extends KeyAdapter
{
    protected LuceneIndexSet m_luceneIndexSet;
    /**
     * Null whenever no popup is shown. keyPressed uses this to tell whether navigation keys belong
     * to the list or to the text component.
     */
    protected Popup m_termListPopup;
    protected boolean m_alignToTag;
    protected JTextComponent m_textComponent4Listening;
    /**
     * This information is necessary for the auto completion.
     */
    protected List<String> m_lIndexAttNames4TermCompletion;
    /**
     * A new list is built for every popup. Its entries are HTML labels that enterAction parses
     * back into the plain term, so the label format in keyTyped and the parsing here must stay in
     * step.
     */
    protected JList m_jlTermList;
    /**
     * If {@link #enterAction()} modifies the text, the next call of
     * {@link #keyTyped(java.awt.event.KeyEvent)} must not run.
     * Therefore, a little trick is done here:
     * In {@link #enterAction()}, this field is set to true. In
     * {@link #keyTyped(java.awt.event.KeyEvent)} this field is set
     * to false but before it is tested.
     */
    protected boolean m_bDisableAutoCompletion4NextEvent = false;


    public AutoCompleteKeyListener(LuceneIndexSet luceneIndexSet, List<String> i_lIndexAttNames4TermCompletion,
                                   JTextComponent textComponent4Listening, boolean alignToTag)
    {
        //Just make the parameter available across objects of this class.
        m_luceneIndexSet = luceneIndexSet;
        m_lIndexAttNames4TermCompletion = i_lIndexAttNames4TermCompletion;
        m_textComponent4Listening = textComponent4Listening;
        m_alignToTag = alignToTag;
 
        //Enable the tag completion list to hide itself whenever its ancestor is changed/removed.
        textComponent4Listening.addAncestorListener(new TextAncestorListener());
        //Enable the tag completion list to hide itself if it lost its focus to somewhere else.
        textComponent4Listening.addFocusListener(new TextFocusAdapter());
    }// constructor



    /**
     * <br>Title:		AutoCompleteKeyListener.java
     * <br>Description:	Hides the auto completion popup whenever it looses the focus to
     * 					somewhere else.
     */
    class TextFocusAdapter extends FocusAdapter
    {
        @Override
        public void focusLost(FocusEvent e) {
            hidePopup();
        }// focusLost()
    }//class TextFocusAdapter



    /**
     * <br>Title:		AutoCompleteKeyListener.java
     * <br>Description:	Hides the popup menu if its ancestor has been moved or removed.
     */
    class TextAncestorListener implements AncestorListener
    {
        @Override
        public void ancestorAdded(AncestorEvent event) {
        }// ancestorAdded()

        @Override
        public void ancestorMoved(AncestorEvent event) {
            hidePopup();
        }// ancestorMoved()

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            hidePopup();
        }// ancestorRemoved()
    }//class TextAncestorListener



    /**
     * If the tag completion popup menu is visible and the enter key had
     * been pressed, the content of the list is inserted into the field.
     *
     * @return True, if an item from the list has be inserted, false otherwise.
     */
    protected boolean enterAction()
    {
        hidePopup();

        if (m_jlTermList.isSelectionEmpty()) {
            return false;
        }

        // Labels look like "<html>java<font color=...> (3 hits)</font></html>". Cutting at the
        // font tag and dropping "<html>" leaves "java". The font tag must be present, because
        // start() is read from the match without a null check.
        String strSelectedValue = m_jlTermList.getSelectedValue().toString();
        MatchResult result4Bracket = StringUtils.findFirstMatch("<font color=\"#999999\" size=\"-2\">", strSelectedValue);
        strSelectedValue = strSelectedValue.substring(0, result4Bracket.start());
        strSelectedValue = strSelectedValue.replaceFirst("<html>", "");

        // A label with bold markup replaces the whole field text, not just the last token. This
        // return also leaves the skip flag unset.
        MatchResult result4NGrams = StringUtils.findFirstMatch("<b>.*</b>", strSelectedValue);
        if (result4NGrams != null)
        {
           strSelectedValue = strSelectedValue.replaceAll("<.?b>", "");
           m_textComponent4Listening.setText(strSelectedValue);
           return true;
        }
        
        
        
        //It is necessary to disable event processing for the next key event, as the next
        //key pressed would be e.g. enter and this would end up leaving the editor.
        m_bDisableAutoCompletion4NextEvent = true;

        String strCurrentText = m_textComponent4Listening.getText();
        int iCaretPosition = m_textComponent4Listening.getCaretPosition();
        
        MatchResult result;
        //Need to create a dummy field, otherwise I cannot access the analyzer for the field.
        Field field4CompletionFieldVal = FieldFactory.createField(m_lIndexAttNames4TermCompletion.get(0), "bla");
        if (!field4CompletionFieldVal.fieldType().tokenized() || 
            m_luceneIndexSet.getAttributeAnalyzer4Searching(m_lIndexAttNames4TermCompletion.get(0)) instanceof KeywordAnalyzer)
        {//So the field is special, either it is not tokenized, or the search analyzer is just a keyword analyzer.
            result = StringUtils.findLastMatch("[\\S]+", strCurrentText.substring(0, iCaretPosition));
            strSelectedValue = "\"" + strSelectedValue + "\"";
        }
        else
        {
            result = StringUtils.findLastMatch("[\\p{LD}]+", strCurrentText.substring(0, iCaretPosition));
        }
        
        
        // No token before the caret, so the selected value replaces the entire text.
        if (result == null)
        {
            //The user had not typed anything starting from the caret position to the left. So, just set
            //the new selection as new text.
            m_textComponent4Listening.setText(strSelectedValue);
        }
        else
        {//Just replace the latest typed token with the selected value from the list.
            // Example: text "foo ja bar", caret 6, match "ja" at [4,6], value "java". The new text
            // is "foo java bar" and the caret is 6 + 4 - 6 + 4 = 8, just behind "java".
            String strNew = strCurrentText.substring(0, result.start()) + strSelectedValue + strCurrentText.substring(result.end());
            m_textComponent4Listening.setText(strNew);
            //Put the caret behind the selected element.
            m_textComponent4Listening.setCaretPosition(iCaretPosition + strSelectedValue.length() - result.end() + result.start());
        }

        return true;
    }// enterAction()



    public LuceneIndexSet getluceneIndexSet()
    {
        return m_luceneIndexSet;
    }// getluceneIndexSet()



    /**
     * If the auto completion popup menu has ever been shown, set it invisible.
     */
    protected void hidePopup()
    {
        // Safe to call repeatedly. Clearing the field is what makes keyPressed ignore later keys.
        if (m_termListPopup == null)
        {//Popup is already invisible
            return;
        }
        m_termListPopup.hide();
        m_termListPopup = null;
    }// hidePopup()



    @Override
    public void keyPressed(KeyEvent e)
    {
        // With no popup open, arrows, Enter and Escape reach the text component untouched.
        if (m_termListPopup == null)
        {//Nothing to auto-complete open
            return;
        }

        if (e.getKeyCode() == KeyEvent.VK_DOWN)
        {
            e.consume();
            int iSelectedIndex = m_jlTermList.getSelectedIndex();
            // -1 means no selection. Down starts at the first entry and Up at the last. Neither
            // wraps at the ends.
            if (iSelectedIndex == -1)
            {
                m_jlTermList.setSelectedIndex(0);
            }
            else
            {
                if (iSelectedIndex == m_jlTermList.getModel().getSize() - 1)
                {//The latest element in the list is already highlighted.
                    return;
                }
                m_jlTermList.setSelectedIndex(iSelectedIndex + 1);
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_UP)
        {
            e.consume();
            int iSelectedIndex = m_jlTermList.getSelectedIndex();
            if (iSelectedIndex == -1)
            {
                m_jlTermList.setSelectedIndex(m_jlTermList.getModel().getSize() - 1);
            }
            else
            {
                if (iSelectedIndex == 0)
                {//The first element in the list is already highlighted.
                    return;
                }
                m_jlTermList.setSelectedIndex(iSelectedIndex - 1);
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Consuming only on a real insertion keeps Enter's normal behaviour when nothing was
            // selected.
            boolean bWasSelected = enterAction();
            if (bWasSelected)
            {
                //If the user selected a value from the auto completion list,
                //the ENTER keystroke should not have any effect. Otherwise,
                //e.g. a "dot" will be inserted into the text.
                e.consume();
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            hidePopup();
        }
    }// keyPressed(KeyEvent)



    @Override
    public void keyTyped(KeyEvent e)
    {
        try
        {
            // Skips exactly one keyTyped, the one that follows an Enter that inserted a term, and
            // then re-arms.
            if (m_bDisableAutoCompletion4NextEvent)
            {
                m_bDisableAutoCompletion4NextEvent = false;
                return;
            }
            
            
            if (m_termListPopup != null)
            {//Hide the popup that was visible so far.
                hidePopup();
            }
            
            // Key codes are compared with characters here. VK_ENTER is '\n' and VK_ESCAPE is 27,
            // the same values keyChar carries for these keys.
            if (e.getKeyChar() == KeyEvent.VK_ENTER || e.getKeyChar() == KeyEvent.VK_ESCAPE)
            {
                return;
            }            
            
            
            FontMetrics fontMetrics = m_textComponent4Listening.getFontMetrics(
                                              m_textComponent4Listening.getFont());

            String strTextField = m_textComponent4Listening.getText();
            int iCaretPosition = m_textComponent4Listening.getCaretPosition();
            // Listeners run before the component inserts the typed character. Text, caret and
            // caret rectangle therefore still describe the state before the keystroke, so the code
            // below simulates the result.
            Rectangle oCaretPositionRect = m_textComponent4Listening.modelToView(iCaretPosition);

            if (strTextField == null)
            {
                strTextField = "";
            }


            //----------------------------------------------------------------------------
            //Just to check if the key event is a printable key event, a put the pressed
            //key into the field content and have it checked, it there is still text
            //remaining.
            //----------------------------------------------------------------------------
            int iSelectionLeft = Math.min(m_textComponent4Listening.getSelectionStart(), m_textComponent4Listening.getSelectionEnd());
            int iSelectionRight = Math.max(m_textComponent4Listening.getSelectionStart(), m_textComponent4Listening.getSelectionEnd());


            String strUserText = strTextField.substring(0, iSelectionLeft);
            if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE || e.getKeyChar() == KeyEvent.VK_DELETE)
            {//Just remove the selected text
            }
            else
            {
                strUserText += String.valueOf(e.getKeyChar());
                iCaretPosition++;
                oCaretPositionRect.x += fontMetrics.charWidth(e.getKeyChar());
            }
            strUserText += strTextField.substring(iSelectionRight);

            // Whitespace-only text opens no popup. Any earlier popup was already hidden above.
            if (strUserText.trim().equals(""))
            {//The user now had no more text in the text field
                return;
            }
            Logger.getLogger(AutoCompleteKeyListener.class.getName()).finest("Next text: \"" + strUserText + "\"");


            //-------------------------------------------------------------------------------
            //Find the next term to be completed, which is obviously right in front of the
            //caret position.
            //-------------------------------------------------------------------------------
            MatchResult lastTagBeforeCaret;
            //Need to create a dummy field, otherwise I cannot access the analyzer for the field.
            Field field4CompletionFieldVal = FieldFactory.createField(m_lIndexAttNames4TermCompletion.get(0), "bla");
            if (!field4CompletionFieldVal.fieldType().tokenized() || 
                m_luceneIndexSet.getAttributeAnalyzer4Searching(m_lIndexAttNames4TermCompletion.get(0)) instanceof KeywordAnalyzer)
            {//So the field is special, either it is not tokenized, or the search analyzer is just a keyword analyzer.
                // min() keeps the substring in range when the simulated text is shorter than the
                // caret position.
                lastTagBeforeCaret = StringUtils.findLastMatch("[\\S]+", strUserText.substring(0, Math.min(iCaretPosition, strUserText.length())));
            }
            else
            {
                lastTagBeforeCaret = StringUtils.findLastMatch("[\\p{LD}]+", strUserText.substring(0, Math.min(iCaretPosition, strUserText.length())));
            }
            
            
            //---------------------------------------------------------------------------
            //If the caret is at the end of a text, then show the auto completion list.
            //Otherwise perform no action.
            //---------------------------------------------------------------------------
            if (lastTagBeforeCaret == null || lastTagBeforeCaret.end() != iCaretPosition)
            {
                return;
            }


            String strUserTerm = lastTagBeforeCaret.group();
            Logger.getLogger(AutoCompleteKeyListener.class.getName()).finest("Actual tag: \"" + strUserTerm + "\"");


            // Caps both the terms requested per field and the number of labels shown.
            final int iHardCodedListLength = 7;
            //-------------------------------------------------------------------
            //Collect the terms with the typed prefix and their hit counts.
            //-------------------------------------------------------------------
            TreeMap<String,Integer> tmAllFieldTerms = new TreeMap<String,Integer>();
            RemoteIndexSearcher searcher = IndexAccessor.getMultiIndexSearcher(m_luceneIndexSet.getIndexPaths());
            //Iterate through all fields for which term completion is required and retrieve 
            //their fitting terms.
            m_lIndexAttNames4TermCompletion.stream()
                    .flatMap(strFieldName -> m_luceneIndexSet.getAllTermsWithPrefix(strFieldName, strUserTerm, iHardCodedListLength).stream())
                    .map(Term2FrequencyEntry::getTerm)
                    .forEach(strTerm -> 
                    {                             
                        //create query for that term in all terms
                        BooleanQuery booleanQuery4Term = new BooleanQuery();
                        for (String strFieldName: m_lIndexAttNames4TermCompletion)
                        {
                            // SHOULD clauses count a document once if the term occurs in any
                            // completion field.
                            booleanQuery4Term.add(new BooleanClause(new TermQuery(new Term(strFieldName, strTerm)), BooleanClause.Occur.SHOULD));
                        }//last term completion field name
                        int iHits4Term = searcher.totalHitCount(booleanQuery4Term);
                        //At this moment all terms with the same prefix from all term completion
                        //fields were added to a single tree map, where "overwriting" has to be
                        //handled accordingly (the last information wins).
                        tmAllFieldTerms.put(strTerm, iHits4Term);
                        
                    });//for term in list terms in index set
            
            //Prepare the vector containing details about terms - maybe additional
            //information will be added.
            Vector<String> vFieldTermLabels = new Vector<String>(iHardCodedListLength);


            for (String strFieldTerm : tmAllFieldTerms.keySet())
            {
                StringBuilder strbLabel = new StringBuilder();
                strbLabel.append("<html>");
                strbLabel.append(strFieldTerm);
                // Must be the exact tag enterAction searches for when stripping the count.
                strbLabel.append("<font color=\"#999999\" size=\"-2\">");
                strbLabel.append(" (");
                Integer iDocFreq = tmAllFieldTerms.get(strFieldTerm);
                // A zero count prints no number, giving " ( hits)".
                if (iDocFreq > 0)
                {
                    strbLabel.append(iDocFreq);
                }
                if (Math.abs(iDocFreq) == 1)
                {
                    strbLabel.append(" hit)");
                }
                else
                {
                    strbLabel.append(" hits)");
                }
                strbLabel.append("</font></html>");
                vFieldTermLabels.add(strbLabel.toString());

                
                //Make sure the auto completion list is not getting too long
                if (vFieldTermLabels.size() >= iHardCodedListLength)
                {
                    break;
                }
            }


            m_jlTermList = new JList(vFieldTermLabels);
            m_jlTermList.addMouseListener(new ListMouseListener());
            m_jlTermList.setBorder(BorderFactory.createTitledBorder(""));

            //--------------------------------------------------------------
            //Calculate where to put the popup with the possible tag names.
            //--------------------------------------------------------------
            Point popupLocation = new Point();
            popupLocation.x = m_textComponent4Listening.getLocationOnScreen().x;
            // Placed below the caret line. If it would run past the bottom of the screen, it goes
            // above the whole component instead.
            popupLocation.y = m_textComponent4Listening.getLocationOnScreen().y + oCaretPositionRect.y + oCaretPositionRect.height;
            if (popupLocation.y + m_jlTermList.getPreferredSize().height > Toolkit.getDefaultToolkit().getScreenSize().height)
            {
                popupLocation.y = m_textComponent4Listening.getLocationOnScreen().y - m_jlTermList.getPreferredSize().height;
            }
            if (m_alignToTag)
            {
                // Shifts left by the typed token's width so the list starts under the token.
                // Example: caret x 120, "ja" 14 px wide, offset 106.
                popupLocation.x += oCaretPositionRect.x - fontMetrics.stringWidth(strUserTerm);
            }
            if (popupLocation.x + m_jlTermList.getPreferredSize().width > Toolkit.getDefaultToolkit().getScreenSize().width)
            {
                // Keeps the right edge of the list on screen.
                popupLocation.x = Toolkit.getDefaultToolkit().getScreenSize().width - m_jlTermList.getPreferredSize().width;
            }

            m_termListPopup = PopupFactory.getSharedInstance().getPopup(m_textComponent4Listening, m_jlTermList, popupLocation.x, popupLocation.y);
            m_termListPopup.show();
        }
        catch (Exception ex)
        {
            // modelToView and the index calls throw checked exceptions, which keyTyped cannot
            // declare.
            throw new RuntimeException(ex);
        }
    }// keyTyped(KeyEvent)



    /**
     * The new list is used from the next keystroke on. It must not be empty, because get(0) is
     * read on every keystroke.
     */
    public void setAttributes4TermCompletion(List<String> lIndexAttNames4TermCompletion)
    {
        m_lIndexAttNames4TermCompletion = lIndexAttNames4TermCompletion;
    }// setAttributes4TermCompletion(List)



    public void setluceneIndexSet(LuceneIndexSet luceneIndexSet)
    {
        m_luceneIndexSet = luceneIndexSet;
    }// setluceneIndexSet(...)



    /**
     * <br>Title:		AutoCompleteKeyListener.java
     * <br>Description:	Replaces the tag in the text field by the clicked term.
     */
    class ListMouseListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            enterAction();
            // Returns focus to the field so typing continues after a mouse pick.
            m_textComponent4Listening.requestFocus();
        }// mousePressed(MouseEvent)
    }//class ListMouseListener

}// class AutoCompleteKeyListener
