/*
 * Shows one index attribute as a two-thumb range slider next to an editable text field, and turns
 * the selected range into a Lucene range subquery for the searching view. Construction runs
 * fillFromIndex, which reads the attribute's minimum and maximum from the index and sets the
 * slider bounds; the same refill runs again on the indexing-finished and index-changed platform
 * messages. Slider moves store the range, trigger a search and write it into the text field. Typed
 * text is parsed back into slider positions, and lock flags keep these two directions from feeding
 * each other. getSubQueryString and setStateOutOfQuery write and read the stored range through the
 * subquery's minValue, maxValue and optionalFacetQuery attributes.
 */
package org.garvivik.search.pull.attrepresentation;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.text.DateParser;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.garvivik.core.GarviVikException;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.sections.AttSectionPanel;
import org.garvivik.util.DateUtils;
import org.garvivik.util.swing.DoubleSlider;
import org.garvivik.util.swing.DoubleSliderAdjustmentListener;
import org.kafkaRCP.core.RCPGlobalMessageListener;
import org.kafkaRCP.ui.KafkaRCP;

public class RangeSliderFilter extends AttributeRepresentation implements RCPGlobalMessageListener {

    /**
     * Five-column sub panel shared by consecutive range sliders: a 5-pixel border, the label at
     * preferred width (-2), the slider filling the rest (-1), the value text field at preferred
     * width, then another 5-pixel border, so stacked sliders line up in one grid.
     */
    class DoubleSliderzSubPanel extends JPanel {

        private static final long serialVersionUID = 1983128637411353223L;
        public TableLayout tableLayout = new TableLayout();

        public DoubleSliderzSubPanel() {
            super();
            tableLayout.insertColumn(tableLayout.getNumColumn(), 5); // border
            tableLayout.insertColumn(tableLayout.getNumColumn(), -2); // control name
            tableLayout.insertColumn(tableLayout.getNumColumn(), -1); // slider
            tableLayout.insertColumn(tableLayout.getNumColumn(), -2); // slidervalue
            tableLayout.insertColumn(tableLayout.getNumColumn(), 5); // border
            tableLayout.setVGap(3);
            tableLayout.setHGap(5);
            setLayout(tableLayout);
        }
    }

    /**
     * Runs whenever the slider's selection changes, whether from a drag, from typed text or from
     * code such as reset, fillFromIndex or setStateOutOfQuery; it stores the range, may search,
     * then rewrites the text field.
     */
    class MyDoubleSliderAdjustmentListener implements DoubleSliderAdjustmentListener {

        /** can be called from e.g. RangeSliders or query inserts. */
        @Override
        public void adjustmentValueChanged(DoubleSlider which) {
            try {
                // The query is built from these two values, not from the slider. They hold the
                // last range shown or typed, always minimum then maximum, and are stored before
                // the search below, so it searches this range.
                if (!m_bTextFieldsWriteLock) {
                    m_llTextFieldVisualizedValues.clear();
                    m_llTextFieldVisualizedValues.add(which.getSelectedMinimum());
                    m_llTextFieldVisualizedValues.add(which.getSelectedMaximum());
                }
                  // A search runs only when a result view exists, the view is not refreshing and
                  // reset() is not running. Callers that set several slider values wrap them in
                  // view refresh mode, so the last change alone searches.
                  if (m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getAssociatedResultView() != null &&
                          !m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().isInViewRefreshMode() &&
                          !m_bIsInResetMode) {
                    Logger.getLogger(getClass().getName()).fine("search: adjustmentValueChanged >>>SerachingView.DateFormatterDoubleSliderAdjustmentListener<<<");
                    // The previous result-view mode is saved and restored around the search, so
                    // that this search is not shown in a new result view.
                    boolean bOldMode = m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getSearchingModesPanel().setNewResultViewMode(false);
                    m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().search();
                    m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getSearchingModesPanel().setNewResultViewMode(bOldMode);
                }

                // Skipped while the text field drives the slider, because writing the document
                // from inside its own change notification is refused by Swing and would also
                // replace what the user is typing.
                if (!m_bTextFieldsWriteLock) {
                    StringBuffer strbMinMax2Show = new StringBuffer();
                    String strIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
                    String strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType(strIndexAttName);
                    double dSelectedMinimum = which.getSelectedMinimum();
                    double dSelectedMaximum = which.getSelectedMaximum();
                    // Doubles and floats are rounded to three decimals, for example 3.14159
                    // becomes round(3141.59) / 1000.0 = 3.142, giving text such as "3.142-7.5".
                    if (strType.equals("DOUBLE") || strType.equals("FLOAT")) {
                        strbMinMax2Show.append(Math.round(dSelectedMinimum * 1000) / 1000.0).append("-").append(Math.round(dSelectedMaximum * 1000) / 1000.0);
                    }
                    if (strType.equals("LONG") || strType.equals("INTEGER")) {
                        strbMinMax2Show.append(Math.round(dSelectedMinimum)).append("-").append(Math.round(dSelectedMaximum));
                    } else if (strType.equals("DATE")) {
                        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // Without a day-zero date the method returns before touching the text
                        // field, after any search above has already run.
                        Date zeroDate = DateUtils.number2Date(Long.valueOf(m_attMinMaxValues.minimum));
                        if (zeroDate == null)
                            return;

                        // Fractional positions round to whole days: 3.6 gives an offset of 4, so
                        // minDate is day zero plus four days.
                        Integer iDays4SelectedMinimum = (int) Math.round(dSelectedMinimum);
                        Integer iDays4SelectedMaximum = (int) Math.round(dSelectedMaximum);
                        Calendar calBla = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        calBla.setTime(zeroDate);
                        calBla.add(Calendar.DAY_OF_MONTH, iDays4SelectedMinimum);
                        Date minDate = calBla.getTime();
                        calBla.setTime(zeroDate);
                        calBla.add(Calendar.DAY_OF_MONTH, iDays4SelectedMaximum);
                        Date maxDate = calBla.getTime();

                        if (minDate == null)
                            return;
                        String strFormattedMinDate = dateFormatter.format(minDate);
                        if (maxDate == null)
                            return;
                        String strFormattedMaxDate = dateFormatter.format(maxDate);
                        strbMinMax2Show.append(strFormattedMinDate).append("-").append(strFormattedMaxDate);
                    } else if (strType.equals("TIME")) {
                        // TIME values are minutes since midnight, from 0 to 1439; 754.4 rounds to
                        // 754, that is 12 hours and 34 minutes, shown as "12:34".
                        Long lMinMinutes = new Long(Math.round(dSelectedMinimum));
                        int iMinHours = (int) (lMinMinutes / 60);
                        int iMinMinutes = (int) (lMinMinutes % 60);
                        String strFormattedMinTime = (iMinHours < 10 ? "0" : "") + iMinHours + ":" + (iMinMinutes < 10 ? "0" : "") + iMinMinutes;
                        Long lMaxMinutes = new Long(Math.round(dSelectedMaximum));
                        int iMaxHours = (int) (lMaxMinutes / 60);
                        int iMaxMinutes = (int) (lMaxMinutes % 60);
                        String strFormattedMaxTime = (iMaxHours < 10 ? "0" : "") + iMaxHours + ":" + (iMaxMinutes < 10 ? "0" : "") + iMaxMinutes;
                        strbMinMax2Show.append(strFormattedMinTime).append("-").append(strFormattedMaxTime);
                    }
                    m_textField.setText(strbMinMax2Show.toString());
                    // Color(int) builds an opaque plain Color from the look-and-feel's scroll bar
                    // background.
                    Color backgroundColor = (Color) UIManager.get("ScrollBar.background");
                    m_textField.setBackground(new Color(backgroundColor.getRGB()));
                }

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * While the text field has focus it is drawn as an editable white box with a black border, and
     * it returns to the flat scroll-bar look when focus leaves.
     */
    class MyFocusAdapter4SliderTextFields extends FocusAdapter {

        @Override
        public void focusGained(FocusEvent e) {
            ((JComponent) e.getSource()).setBackground(Color.WHITE);
            ((JComponent) e.getSource()).setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }

        @Override
        public void focusLost(FocusEvent e) {
            Color backgroundColor = (Color) UIManager.get("ScrollBar.background");
            ((JComponent) e.getSource()).setBackground(backgroundColor);
            ((JComponent) e.getSource()).setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /**
     * Holding the mouse on the slider sets m_bRangeSliderWriteLock, so the text rewritten during a
     * drag is not parsed back into the slider.
     */
    class MyMouseAdapter4RangeSliderz extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            m_bRangeSliderWriteLock = true;
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            m_bRangeSliderWriteLock = false;
        }
    }

    /**
     * Hovering highlights the text field like a focused one; leaving keeps the highlight while the
     * field still has focus.
     */
    class MyMouseAdapter4SliderTextFields extends MouseAdapter {

        @Override
        public void mouseEntered(MouseEvent e) {
            ((JComponent) e.getSource()).setBackground(Color.WHITE);
            ((JComponent) e.getSource()).setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (((JComponent) e.getSource()).hasFocus())
                return;

            // The label background is copied into a new plain Color with the same red, green, blue
            // and alpha values.
            Color backgroundColor = (Color) UIManager.get("Label.background");
            backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), backgroundColor.getAlpha());
            ((JComponent) e.getSource()).setBackground(backgroundColor);
            ((JComponent) e.getSource()).setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /**
     * Feeds typed text into the slider. setText arrives as a remove followed by an insert; the
     * remove leaves empty text, which parses to no values and is ignored, so only the insert
     * counts.
     */
    class MyTextFieldDocumentListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * Reads the text as a min-max pair and, if it parses and is in order, stores it as the
         * query range and moves the slider thumbs.
         */
        private void changeSliderVal() {
            try {
                List<Double> llMinMax = getTextFieldMinMaxVals4Slider();
                if (llMinMax.size() != 2)
                    return;
                Double dMinValue4Slider = llMinMax.get(0);
                Double dMaxValue4Slider = llMinMax.get(1);

                // During a view refresh, or while the user drags the slider, the text follows the
                // slider and must not move it back.
                if (m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().isInViewRefreshMode() ||
                        m_bRangeSliderWriteLock) {
                    return;
                }

                // The text-field lock stops the adjustment listener from overwriting the stored
                // values with slider positions and from rewriting this document while it is being
                // notified.
                m_bTextFieldsWriteLock = true;
                m_llTextFieldVisualizedValues.clear();
                m_llTextFieldVisualizedValues.add(dMinValue4Slider);
                m_llTextFieldVisualizedValues.add(dMaxValue4Slider);
                // Only the minimum is set in refresh mode, so moving it does not search; the
                // maximum is set after refresh mode ends, so the search is left to that one change
                // instead of running twice.
                m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().enableViewRefreshMode(true);
                m_doubleSlider.setSelectedMinimum(dMinValue4Slider);
                m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().enableViewRefreshMode(false);
                m_doubleSlider.setSelectedMaximum(dMaxValue4Slider);
                m_bTextFieldsWriteLock = false;

            } catch (NumberFormatException e) {
                // incomplete or invalid user input is ignored
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            changeSliderVal();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changeSliderVal();
        }
    }
    /**
     * The range the query is built from: either empty, before any slider change or valid text, or
     * exactly two values, minimum then maximum, in slider units (plain numbers, day offsets for
     * DATE, minutes for TIME).
     */
    LinkedList<Double> m_llTextFieldVisualizedValues = new LinkedList<Double>();
    /**
     * Index minimum and maximum as strings for the last index attribute name read by
     * fillFromIndex. For DATE its minimum is day zero of the slider scale; for TIME it is
     * overwritten with 0 and 1439.
     */
    LuceneIndexSet.MinMaxString m_attMinMaxValues;

    /**
     * Parses the text field into two slider values, minimum then maximum. Any text that does not
     * fit the attribute's format, or has the maximum below the minimum, gives an empty list. A
     * malformed number throws NumberFormatException to the caller.
     */
    protected List<Double> getTextFieldMinMaxVals4Slider() {
        LinkedList<Double> llMinMax = new LinkedList<Double>();
        String strIndexAttName = m_guiAttributeDescription.getFirstAsString("indexAttName");
        String strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType(strIndexAttName);
        boolean bIsDate = false;
        boolean bIsTime = false;
        if (strType.equals("DATE"))
            bIsDate = true;
        else if (strType.equals("TIME"))
            bIsTime = true;

        // The text is split at every hyphen and must give exactly two parts, so "10-20" works,
        // while text with a further hyphen, such as a leading minus sign, gives more parts and is
        // rejected.
        String[] straModValueRange = m_textField.getText().split("-");
        if (straModValueRange.length != 2)
            return llMinMax;

        // Dates must have three dot-separated parts, matching the German medium format written by
        // the adjustment listener.
        String[] straMinDate = straModValueRange[0].split("\\.");
        if (bIsDate && straMinDate.length != 3)
            return llMinMax;

        String[] straMaxDate = straModValueRange[1].split("\\.");
        if (bIsDate && straMaxDate.length != 3)
            return llMinMax;

        // Times must be hours:minutes; these splits are also done for other types, but their
        // lengths are checked only when the type matches.
        String[] straMinTime = straModValueRange[0].split(":");
        if (bIsTime && straMinTime.length != 2)
            return llMinMax;

        String[] straMaxTime = straModValueRange[1].split(":");
        if (bIsTime && straMaxTime.length != 2)
            return llMinMax;

        Double dMinValue4Slider = 0.0;
        Double dMaxValue4Slider = 0.0;

        if (bIsDate) {
            // The minimum is read at the start of its day and the maximum at the end of its day,
            // so a range of a single day is not rejected as reversed.
            Date minDate = DateParser.parseDateString(straModValueRange[0] + " 00:00:00");
            if (minDate == null)
                return llMinMax;
            Date maxDate = DateParser.parseDateString(straModValueRange[1] + " 23:59:59");
            if (maxDate == null)
                return llMinMax;
            if (maxDate.before(minDate))
                return llMinMax;
            Date zeroDate = DateUtils.number2Date(Long.valueOf(m_attMinMaxValues.minimum));
            if (zeroDate == null)
                return llMinMax;
            // Both dates become day offsets from the index minimum date by subtracting one from
            // daysBetween, the inverse of the day addition in the adjustment listener.
            dMinValue4Slider = new Double(DateUtils.daysBetween(zeroDate, minDate)) - 1;
            dMaxValue4Slider = new Double(DateUtils.daysBetween(zeroDate, maxDate)) - 1;
        } else if (bIsTime) {
            // Hours and minutes become minutes since midnight: "12:34-18:00" gives 12 * 60 + 34 =
            // 754 and 18 * 60 = 1080.
            Integer iMinTimeMinutes = new Integer(straMinTime[0]) * 60 + new Integer(straMinTime[1]);
            Integer iMaxTimeMinutes = new Integer(straMaxTime[0]) * 60 + new Integer(straMaxTime[1]);
            if (iMaxTimeMinutes.compareTo(iMinTimeMinutes) < 0)
                return llMinMax;
            dMinValue4Slider = new Double(iMinTimeMinutes);
            dMaxValue4Slider = new Double(iMaxTimeMinutes);
        } else {
            // Numeric types parse each side as a double, so "10-20" gives 10.0 and 20.0.
            dMinValue4Slider = new Double(straModValueRange[0]);
            dMaxValue4Slider = new Double(straModValueRange[1]);
            if (dMaxValue4Slider.compareTo(dMinValue4Slider) < 0)
                return llMinMax;
        }
        llMinMax.add(dMinValue4Slider);
        llMinMax.add(dMaxValue4Slider);
        return llMinMax;

    }

    /**
     * Background used for the slider and the idle text field, read once from the look-and-feel's
     * scroll bar color.
     */
    final Color m_backgroundColor = (Color) UIManager.get("ScrollBar.background");
    /**
     * True only inside reset(); it stops the adjustment listener from searching while the slider
     * returns to its full range.
     */
    protected boolean m_bIsInResetMode = false;
    /**
     * Set during a slider drag and during reset(); changeSliderVal ignores text changes while it
     * is true.
     */
    boolean m_bRangeSliderWriteLock = false;
    /**
     * Set while changeSliderVal moves the slider; the adjustment listener then leaves the stored
     * values and the text field untouched.
     */
    boolean m_bTextFieldsWriteLock = false;
    DoubleSlider m_doubleSlider = new DoubleSlider();
    /**
     * Created in addContextMenu, so append2SectionPanel must run before getSubQueryString or
     * setStateOutOfQuery read it.
     */
    JCheckBoxMenuItem m_optionalFacetMenuItem;
    /** JTextField for JDoubleSliders */
    JTextField m_textField = new JTextField();
    Color m_trackColor = (Color) UIManager.get("Button.shadow");


    private final AttSectionPanel m_attSectionPanel;

    /**
     * Blocks until the index minimum and maximum have been read, then registers for platform
     * messages that refill the slider.
     */
    public RangeSliderFilter(AttSectionPanel attSectionPanel, MultiValueConfiguration attributeDescription)
            throws ParseException, IOException, GarviVikException, InterruptedException {
        super(attributeDescription);
        m_attSectionPanel = attSectionPanel;
        init();
        KafkaRCP.addGlobalPlatformMessageListener(this);
    }

    /**
     * Adds a popup with the "query facet as optional" check box to a component. Each call creates
     * a new menu item and stores it in m_optionalFacetMenuItem; the popup adds and the listener
     * reads whatever that field holds at the time, so after the two calls in append2SectionPanel
     * both popups use the item created last.
     */
    protected void addContextMenu(Component component) {
        final JPopupMenu contextMenu = new JPopupMenu();
        // Captured now, so unchecking the item restores the text field's background from the time
        // of this call.
        final Color oldBackGround = this.m_textField.getBackground();
        m_optionalFacetMenuItem = new JCheckBoxMenuItem("query facet as optional");
        m_optionalFacetMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A checked item marks the text field green, and getSubQueryString then leaves out
                // the "+" that makes the range required.
                boolean bSelected = m_optionalFacetMenuItem.isSelected();
                if (bSelected) {
                    m_textField.setBackground(new Color(121, 171, 93));
                    m_textField.setOpaque(true);
                } else {
                    m_textField.setBackground(oldBackGround);
                    m_textField.setOpaque(false);
                }

                // Toggling re-runs the search with the new required or optional form, unless there
                // is no view, no result view, or a refresh in progress.
                try {
                    ConfigurableSearchingView configurableSearchingView = m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView();
                    if (configurableSearchingView == null) {
                        return;
                    }
                    if (configurableSearchingView.getAssociatedResultView() == null) {
                        return;
                    }
                    if (configurableSearchingView.isInViewRefreshMode()) {
                        return;
                    }

                    Logger.getLogger(getClass().getName()).fine("search: stateChanged >>>AttContentSelection => optionalFacetMenuItem <<<");
                    boolean bOldMode = configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(false);
                    configurableSearchingView.search();
                    configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(bOldMode);
                } catch (Exception ex) {
                    Logger.getLogger(AttContentSelection_ContentAsIs.class.getName()).log(Level.SEVERE, "Error", ex);
                }
            }
        });

        // The same handler is attached to click, press and release because which of these reports
        // the popup trigger depends on the platform.
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    contextMenu.add(m_optionalFacetMenuItem);
                    contextMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    contextMenu.add(m_optionalFacetMenuItem);
                    contextMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    contextMenu.add(m_optionalFacetMenuItem);
                    contextMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Places the label, slider and text field in a new row of a DoubleSliderzSubPanel at the
     * bottom of the section panel, reusing that sub panel if it already is the bottom-most
     * component.
     */
    @Override
    public void append2SectionPanel(AttSectionPanel panel2append, TableLayout layoutOfPanel2Append) {

        // make sure there is at least 1 column
        if (layoutOfPanel2Append.getNumColumn() == 0)
            layoutOfPanel2Append.insertColumn(this.m_attSectionPanel.getTableLayout().getNumColumn(), TableLayout.FILL);

        /*determine bottom most component*/
        int iBottomCompoRow = -1;
        // Finds the component reaching the lowest row; with <=, the last one iterated wins among
        // components ending on the same row.
        Component bottomCompo = null;
        for (Component compo : panel2append.getComponents()) {
            TableLayoutConstraints constraint = layoutOfPanel2Append.getConstraints(compo);
            if (iBottomCompoRow <= constraint.row2) {
                iBottomCompoRow = constraint.row2;
                bottomCompo = compo;
            }
        }

        DoubleSliderzSubPanel subPanel4Rangeslider2Add = null;
        int[] x1y1;
        int[] x2y2;
        int[] axay;

        // Reuse happens only when the bottom-most component sits in the last row and is a
        // range-slider sub panel, so consecutive range sliders share one sub panel and its column
        // widths.
        if (layoutOfPanel2Append.getNumRow() != 0 && iBottomCompoRow == layoutOfPanel2Append.getNumRow() - 1 && (bottomCompo instanceof DoubleSliderzSubPanel)) {
            if (bottomCompo instanceof DoubleSliderzSubPanel)
                subPanel4Rangeslider2Add = (DoubleSliderzSubPanel) (bottomCompo);
            else
                System.err.println("HIIIIIILLLLFFFFEEEEE - hier hab ich mich beim if-statement vertan....");
        } else {
            // Otherwise a new sub panel gets its own preferred-height row spanning every column,
            // filling it in both directions.
            subPanel4Rangeslider2Add = new DoubleSliderzSubPanel();
            layoutOfPanel2Append.insertRow(layoutOfPanel2Append.getNumRow(), TableLayout.PREFERRED);
            x1y1 = new int[]{0, layoutOfPanel2Append.getNumRow() - 1};
            x2y2 = new int[]{layoutOfPanel2Append.getNumColumn() - 1, layoutOfPanel2Append.getNumRow() - 1};
            axay = new int[]{2, 2};
            panel2append.add(subPanel4Rangeslider2Add, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));
        }

        String strAttLabel = m_guiAttributeDescription.getUniqueAsString("label");

        // Each slider adds one preferred-height row to the sub panel, holding the label in column
        // 1, the slider in column 2 and the text field in column 3; columns 0 and 4 stay empty as
        // borders.
        subPanel4Rangeslider2Add.tableLayout.insertRow(subPanel4Rangeslider2Add.tableLayout.getNumRow(), TableLayout.PREFERRED);
        x1y1 = new int[]{1, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        x2y2 = new int[]{1, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        axay = new int[]{0, 1};
        subPanel4Rangeslider2Add.add(new JLabel(strAttLabel), new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));

        x1y1 = new int[]{2, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        x2y2 = new int[]{2, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        axay = new int[]{2, 2};
        subPanel4Rangeslider2Add.add(m_doubleSlider, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));

        x1y1 = new int[]{3, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        x2y2 = new int[]{3, subPanel4Rangeslider2Add.tableLayout.getNumRow() - 1};
        axay = new int[]{0, 1};
        subPanel4Rangeslider2Add.add(m_textField, new TableLayoutConstraints(x1y1[0], x1y1[1], x2y2[0], x2y2[1], axay[0], axay[1]));


        // Both the slider and the text field open the optional-facet popup.
        addContextMenu(m_doubleSlider);
        addContextMenu(m_textField);
    }

    /**
     * Reads the attribute's value range from the index and sets the slider's absolute and selected
     * bounds to it, so the whole range is selected. It runs on a background thread from init and
     * again on platform messages, and hands the slider updates to the event thread.
     */
    void fillFromIndex() {
        try {
            double dMinValueFinal;
            double dMaxValueFinal;
            String strType = "";
            Collection<String> colIndexAttNames = m_guiAttributeDescription.getAllAsString("indexAttName");
            // Each index attribute name overwrites the min-max values and type, so the last name
            // decides. With no names, or a type matched by no branch below, the bounds stay null
            // and unboxing them throws, which ends as a RuntimeException.
            for (String strIndexAttName : colIndexAttNames) {
                m_attMinMaxValues =
                        m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().getluceneIndexSet().
                        getFieldMinMaxStringValues(strIndexAttName);
                strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType(strIndexAttName);
            }
            Double dMinValue = null;
            Double dMaxValue = null;
            if (strType.equals("STRING"))
                throw new GarviVikException("String attributes are not presentable in range sliders. Is it possible to change the attribute type of " + colIndexAttNames + " inside the indexer configuration?");
            // Numeric types use the index values directly, with a missing minimum or maximum
            // treated as 0.
            if (strType.equals("DOUBLE") || strType.equals("FLOAT") || strType.equals("LONG") || strType.equals("INTEGER")) {
                if (m_attMinMaxValues.minimum == null || m_attMinMaxValues.minimum.equals(""))
                    m_attMinMaxValues.minimum = "0";
                if (m_attMinMaxValues.maximum == null || m_attMinMaxValues.maximum.equals(""))
                    m_attMinMaxValues.maximum = "0";
                dMinValue = new Double(m_attMinMaxValues.minimum);
                dMaxValue = new Double(m_attMinMaxValues.maximum);
            } else if (strType.equals("DATE")) {
                // A missing date minimum or maximum falls back to a fixed date stored in the
                // index's number form.
                String strDummy = String.valueOf(DateUtils.date2Number(new SimpleDateFormat("yyyyMMdd").parse("19780203")));
                if (m_attMinMaxValues.minimum == null || m_attMinMaxValues.minimum.equals(""))
                    m_attMinMaxValues.minimum = strDummy;
                if (m_attMinMaxValues.maximum == null || m_attMinMaxValues.maximum.equals(""))
                    m_attMinMaxValues.maximum = strDummy;
                // Date sliders run from 0 to the number of days between the earliest and latest
                // indexed dates, and slider values are day offsets from the earliest one.
                Date minDateInIndex = DateUtils.number2Date(Long.valueOf(m_attMinMaxValues.minimum));
                Date maxDateInIndex = DateUtils.number2Date(Long.valueOf(m_attMinMaxValues.maximum));
                long daysBetween = DateUtils.daysBetween(minDateInIndex, maxDateInIndex);
                dMinValue = 0.0;
                dMaxValue = (double) daysBetween;
            } else if (strType.equals("TIME")) {
                // Time sliders always cover one day in minutes, 0 to 24 * 60 - 1 = 1439, whatever
                // the index holds.
                m_attMinMaxValues.minimum = "0";
                m_attMinMaxValues.maximum = "1439";
                dMinValue = new Double(m_attMinMaxValues.minimum);
                dMaxValue = new Double(m_attMinMaxValues.maximum);
            }
            // Copied into locals that the Runnable below can capture.
            dMinValueFinal = dMinValue;
            dMaxValueFinal = dMaxValue;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Refresh mode keeps these four changes from searching; the adjustment
                    // listener still records the full range and writes it into the text field,
                    // replacing "initializing".
                    m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().enableViewRefreshMode(true);
                    m_doubleSlider.setAbsoluteMinimum(dMinValueFinal);
                    m_doubleSlider.setSelectedMinimum(dMinValueFinal);
                    m_doubleSlider.setAbsoluteMaximum(dMaxValueFinal);
                    m_doubleSlider.setSelectedMaximum(dMaxValueFinal);
                    m_attSectionPanel.getSectionsContainerPanel().getConfigurableSearchingView().enableViewRefreshMode(false);
                }
            });


        } catch (IOException e) {
            // IOExceptions are only logged at FINE; any other failure, such as the STRING type
            // error above, is rethrown unchecked.
            Logger.getLogger(RangeSliderFilter.class.getName()).fine("Bad file descriptor IOExceptions can be thrown when you shut down GarviVik, unless the initializing of the pull search view isn't finished. This is uncritical.\n" + ExceptionUtils.createStackTraceString(e));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void getGlobalPlatformMessage(String strMessageID, Hashtable<Object, Object> hsMessageMetadata) {
        // Only these three platform messages refill the slider from the index.
        if (strMessageID.equals("GarviVik indexing finished") || strMessageID.equals("GarviVik: default index changed") || strMessageID.equals("GarviVik: external index changed")) {
            fillFromIndex();
        }
    }

    /**
     * A range filter adds no query expansion terms.
     */
    @Override
    public IdentifiableQueryString getQueryExpansionString() {
        return new IdentifiableQueryString();
    }

    /**
     * No attribute names are reported as selected.
     */
    @Override
    public List<String> getSelectedAttributeNames() {
        return new LinkedList<String>();
    }

    /**
     * Builds this filter's subquery. It always carries an ID and the color and slider flags; it
     * gets a query string and the min, max and optional attributes only when a two-value range
     * other than the full slider range is stored.
     */
    @Override
    public IdentifiableQueryString getSubQueryString() {
        IdentifiableQueryString identifiableQueryString = new IdentifiableQueryString();
        // The associateWithColor and associateWithSlider flags are copied only when the
        // guiRepresentation entry sets them.
        MultiValueConfiguration guiRepresentationConfigDesc = ((ConfigurationValue) m_guiAttributeDescription.getFirst("guiRepresentation")).getDescription();

        if (guiRepresentationConfigDesc != null) {
            Boolean bAssociateWithColor = guiRepresentationConfigDesc.getFirstAsBoolean("associateWithColor");
            if (bAssociateWithColor != null)
                identifiableQueryString.setWithColor(bAssociateWithColor);
            Boolean bAssociateWithSlider = guiRepresentationConfigDesc.getFirstAsBoolean("associateWithSlider");
            if (bAssociateWithSlider != null)
                identifiableQueryString.setWithSlider(bAssociateWithSlider);
        }

        MultiValueConfiguration guiAttConfig = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeConfiguration();
        // The ID is the position of this attribute description in the attribute configuration;
        // setStateOutOfQuery matches subqueries by the same number.
        String strIndexOfDesc = new Integer(guiAttConfig.indexOf("attributeDescription", m_guiAttributeDescription)).toString();
        identifiableQueryString.setStringID(strIndexOfDesc);

        Collection<String> colIndexAttNames = m_guiAttributeDescription.getAllAsString("indexAttName");
        // Before any slider change or valid text there is no range, so the subquery has an ID but
        // no query string.
        if (m_llTextFieldVisualizedValues.size() != 2)
        {
            return identifiableQueryString;
        }
        Double dMinValue = m_llTextFieldVisualizedValues.get(0);
        Double dMaxValue = m_llTextFieldVisualizedValues.get(1);
        // When the stored range equals the slider's whole span, the filter restricts nothing and
        // no terms or attributes are added.
        if (dMinValue == m_doubleSlider.getAbsoluteMinimum() && dMaxValue == m_doubleSlider.getAbsoluteMaximum()) {
            return identifiableQueryString;
        }

        StringBuilder strbQueryTerms = new StringBuilder();
        // One escaped range term per index attribute name, each with a leading space, for example
        // " price:[10.0 TO 20.0]".
        for (String strAttName : colIndexAttNames) {
            String strType = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeType(strAttName);
            if (strType.equals("DOUBLE") || strType.equals("FLOAT")) {
                strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(':').append('[').append(dMinValue).append(" TO ").append(dMaxValue).append(']');
            } else {
                // Long and integer fields round both ends, so 9.6 to 20.4 becomes [10 TO 20].
                if (strType.equals("LONG") || strType.equals("INTEGER")) {
                    strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(':').append('[').append(Math.round(dMinValue)).append(" TO ").append(Math.round(dMaxValue)).append(']');
                } else if (strType.equals("DATE")) {
                    // Day offsets are turned back into dates from the index minimum date in GMT,
                    // the same way as for the text field, then into the index's number form.
                    Date zeroDate = DateUtils.number2Date(Long.valueOf(m_attMinMaxValues.minimum));
                    Integer iDays4SelectedMinimum = (int) Math.round(dMinValue);
                    Integer iDays4SelectedMaximum = (int) Math.round(dMaxValue);
                    Calendar calBla = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calBla.setTime(zeroDate);
                    calBla.add(Calendar.DAY_OF_MONTH, iDays4SelectedMinimum);
                    Date minDate = calBla.getTime();
                    calBla.setTime(zeroDate);
                    calBla.add(Calendar.DAY_OF_MONTH, iDays4SelectedMaximum);
                    Date maxDate = calBla.getTime();

                    strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(':').append('[').append(DateUtils.date2Number(minDate)).append(" TO ").append(DateUtils.date2Number(maxDate)).append(']');
                } else if (strType.equals("TIME")) {
                    // Minutes become six-digit HHmmss values, seconds 00 at the start and 59 at
                    // the end: 754 to 1080 gives [123400 TO 180059].
                    Long lMinMinutes = new Long(Math.round(dMinValue));
                    int iMinHours = (int) (lMinMinutes / 60);
                    int iMinMinutes = (int) (lMinMinutes % 60);
                    String strFormattedMinTime = (iMinHours < 10 ? "0" : "") + iMinHours + (iMinMinutes < 10 ? "0" : "") + iMinMinutes + "00";
                    Long lMaxMinutes = new Long(Math.round(dMaxValue));
                    int iMaxHours = (int) (lMaxMinutes / 60);
                    int iMaxMinutes = (int) (lMaxMinutes % 60);
                    String strFormattedMaxTime = (iMaxHours < 10 ? "0" : "") + iMaxHours + (iMaxMinutes < 10 ? "0" : "") + iMaxMinutes + "59";
                    // A full day, 0 to 1439, adds no term; if no other term is added, the query
                    // string stays unset while the attributes below are still added.
                    if (strFormattedMinTime.equals("000000") && strFormattedMaxTime.equals("235959"))
                        continue;
                    strbQueryTerms.append(' ').append(QueryParser.escape(strAttName)).append(':').append('[').append(strFormattedMinTime).append(" TO ").append(strFormattedMaxTime).append(']');
                }
            }
        }
        String strQueryTerms = strbQueryTerms.toString();
        if (strQueryTerms.trim().length() > 0) {
            // A required facet wraps all terms in "+( ... )", so every document must match; an
            // optional one keeps the bare terms.
            if (!m_optionalFacetMenuItem.isSelected()) {
                identifiableQueryString.setQueryString("+(" + strQueryTerms + ")");
            } else {
                identifiableQueryString.setQueryString(strQueryTerms);
            }
        }

        // These attributes let setStateOutOfQuery restore the optional flag and the slider range
        // without parsing the query string.
        identifiableQueryString.addAttribute("optionalFacetQuery", String.valueOf(m_optionalFacetMenuItem.isSelected()));
        identifiableQueryString.addAttribute("minValue", String.valueOf(dMinValue));
        identifiableQueryString.addAttribute("maxValue", String.valueOf(dMaxValue));

        return identifiableQueryString;
    }

    /**
     * Styles the slider, fills it from the index on a minimum-priority thread and waits for that
     * thread, then connects the slider, text field and their listeners.
     */
    void init() throws InterruptedException {
        m_doubleSlider.setTrackColor(m_trackColor);
        m_doubleSlider.setBackground(m_backgroundColor);
        m_doubleSlider.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        // Shown until the first adjustment after fillFromIndex replaces it.
        m_textField.setText("initializing");
        Thread fillValuesThread = new Thread() {

            @Override
            public void run() {
                fillFromIndex();
            }
        };
        fillValuesThread.setPriority(Thread.MIN_PRIORITY);
        fillValuesThread.start();
        // join makes the constructor wait until the index values are read; the slider updates
        // posted to the event thread run later, so they can reach the listeners added below.
        fillValuesThread.join();
        DoubleSliderAdjustmentListener adjustmentListener = new MyDoubleSliderAdjustmentListener();
        m_doubleSlider.addAdjustmentListener(adjustmentListener);

        // Holding the mouse on the slider locks the text-to-slider direction during a drag.
        m_doubleSlider.addMouseListener(new MyMouseAdapter4RangeSliderz());
        m_doubleSlider.setTrackNotificationThrottle(200);

        m_textField.setBackground(new Color(m_backgroundColor.getRGB()));
        m_textField.setBorder(BorderFactory.createEmptyBorder());

        // Typed text moves the slider through MyTextFieldDocumentListener.
        m_textField.getDocument().addDocumentListener(new MyTextFieldDocumentListener());
        m_textField.addMouseListener(new MyMouseAdapter4SliderTextFields());
        m_textField.addFocusListener(new MyFocusAdapter4SliderTextFields());
        m_attSectionPanel.revalidate();
    }

    /**
     * Moves both thumbs back to the absolute bounds without searching, with both flags set so that
     * the text rewritten by the adjustment listener is not parsed back into the slider.
     */
    @Override
    public void reset() {
        m_bIsInResetMode = true;
        m_bRangeSliderWriteLock = true;
        m_doubleSlider.setSelectedMinimum(m_doubleSlider.getAbsoluteMinimum());
        m_doubleSlider.setSelectedMaximum(m_doubleSlider.getAbsoluteMaximum());
        m_bIsInResetMode = false;
        m_bRangeSliderWriteLock = false;
    }

    /**
     * Restores this filter from a query: it resets to the full range, finds the subquery whose ID
     * is this description's position in the configuration, and applies its optional flag, min and
     * max. With no matching subquery the slider stays at the full range.
     */
    @Override
    public void setStateOutOfQuery(GarviVikQuery query) {
        this.reset();

        IdentifiableQueryString mySubQuery = null;
        // get out information that belongs to my representation
        MultiValueConfiguration guiAttConfig = m_attSectionPanel.getSectionsContainerPanel().getGuiAttributeConfig().getAttributeConfiguration();
        for (IdentifiableQueryString subQuery : query.getUserSubQueryStrings()) {
            String strIndexOfDesc = new Integer(guiAttConfig.indexOf("attributeDescription", m_guiAttributeDescription)).toString();
            if (strIndexOfDesc.equals(subQuery.queryStringID)) {
                mySubQuery = subQuery;
                break;
            }
        }
        if (mySubQuery == null) {
            return;
        }

        // is this a optional facet query
        boolean bOptionalFacet = Boolean.parseBoolean(mySubQuery.getAttributeValue("optionalFacetQuery"));
        // Same green marking and opacity as the context menu action, so a restored optional facet
        // looks like one chosen by hand.
        m_optionalFacetMenuItem.setSelected(bOptionalFacet);
        if (bOptionalFacet) {
            m_textField.setBackground(new Color(121, 171, 93));
            m_textField.setOpaque(true);
        } else {
            // A non-optional facet takes the default background of a new JLabel.
            m_textField.setBackground(new JLabel().getBackground());
            m_textField.setOpaque(false);
        }

        // get out the facet values (values of the facet could be extracted from the queryString)
        Double dMinValue = Double.valueOf(mySubQuery.getAttributeValue("minValue"));
        Double dMaxValue = Double.valueOf(mySubQuery.getAttributeValue("maxValue"));
        // These two calls fire the adjustment listener, which stores and shows the restored range;
        // whether they also search depends on the view's refresh mode at this time.
        m_doubleSlider.setSelectedMinimum(dMinValue);
        m_doubleSlider.setSelectedMaximum(dMaxValue);
    }
}
