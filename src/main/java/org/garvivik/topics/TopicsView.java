/*
 * Shows the shared list of saved search topics as one row per topic and switches the rows and the
 * bottom bar between a normal mode, an edit mode and an orthogonal-pair selection mode. Topics
 * live in one static LinkedListModel that is read lazily from a JSON file and written back by
 * savePersistentData_local, which skips the write when nothing changed. New topics come from the
 * query of an open ConfigurableSearchingView in the same perspective, and the edit button sends a
 * stored query back into that view. The outer fields m_contextCurrentlyInEdit and
 * m_orthogonalButtonSelectedContext hold the current mode's target and are read by every row. A
 * second instance is refused while another is still registered in the static instance set.
 */
package org.garvivik.topics;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.common.collect.LinkedListModel;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.ui.SwingUtils;
import de.dfki.inquisitor.ui.componentList.ComponentList;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.lucene.search.Query;
import org.garvivik.core.Context;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.documents.clustering.GarviVikClusterMapPanel;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.sections.TopicContextualizationPanel;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;
import org.garvivik.util.lucene.basic.LuceneUtilz;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * This plugin allows to create, edit and manage search topics to be used
 * e.g. as a base for contextualization. To this end, it allows to snapshot
 * search dialog content into topic lists, edit those topic lists and
 * contextualize search dialogs with the elements of the lists.
 *
 */
public class TopicsView extends JPanel implements RCPPersistentPlugin {

	/**
	 * One row of the topic list. As an inner class it reads and writes the outer view's fields, so
	 * every row shares the same edit, orthogonal-selection and timeline state. Its mode methods
	 * only hide or show its own columns; the outer methods of the same names drive all rows
	 * together.
	 */
	protected class QueryContextListEntryComponent extends JPanel {

		private static final long serialVersionUID = 2051413894930182977L;

		/**
		 * The topic this row shows and acts on; its contextName property is bound two-way to the
		 * name field.
		 */
		protected Context context;
		protected JButton m_add2ActiveQueryContextualizationsButton;
		protected JButton m_add2ActiveQueryContextualizationsOrthogonalButton;
		protected JButton m_clusterButton;
		protected JTextField m_contextNameJTextField;
		protected JButton m_deleteButton;
		protected JButton m_editButton;
		/**
		 * Shown only on the row whose orthogonal button was pressed first, marking it as the first
		 * of the two topics in the pair.
		 */
		protected final Component m_firstQueryContextLabel = new JLabel(
				"<html><font COLOR=GREEN> &lt;&lt; first topic</font></html>");
		protected JButton m_secondAdd2ActiveQueryContextualizationsOrthogonalButton;
		protected JToggleButton m_timelineButton;

		/**
		 * Shared by the name field and all buttons of the row; addButtonVisibilityMouseListener
		 * attaches it and the mode methods detach it, so hovering only reveals buttons in standard
		 * mode.
		 */
		MouseAdapter m_mouseAdapter = new MouseAdapter() {

			@Override
			public void mouseEntered(final java.awt.event.MouseEvent e) {
				// Deferred to the event queue, so the columns are shown after the current mouse
				// event has been handled; the field becomes focusable only while hovered because
				// standardMode turns focus off.
				SwingUtilities.invokeLater(() -> {
					TableLayoutUtil.showColumnOfCompo(m_editButton);
					TableLayoutUtil.showColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
					TableLayoutUtil.showColumnOfCompo(
							m_add2ActiveQueryContextualizationsOrthogonalButton);
					TableLayoutUtil.showColumnOfCompo(m_deleteButton);
					TableLayoutUtil.showColumnOfCompo(m_clusterButton);
					TableLayoutUtil.showColumnOfCompo(m_timelineButton);

					// highlight the name text field
					m_contextNameJTextField.setBackground(
							new Color(new JPanel().getBackground().getRGB()));
					m_contextNameJTextField.setFont(
							m_contextNameJTextField.getFont().deriveFont(Font.BOLD));
					m_contextNameJTextField.setFocusable(true);
				});
			}

			// Saves first, outside invokeLater, so every mouse exit persists a pending rename; the
			// save returns early when the list is unchanged.
			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {

				// save the persistent data of our contexts
				savePersistentData_local();

				SwingUtilities.invokeLater(() -> {

					// Hides the action columns of every row, not just this one, so a row left
					// without a clean exit event does not keep its buttons visible.
					for (QueryContextListEntryComponent entryCompo : m_contextCompoList
							.getCurrentEntryComponents()) {
						TableLayoutUtil.hideColumnOfCompo(entryCompo.m_editButton);
						TableLayoutUtil.hideColumnOfCompo(
								entryCompo.m_add2ActiveQueryContextualizationsButton);
						TableLayoutUtil.hideColumnOfCompo(
								entryCompo.m_add2ActiveQueryContextualizationsOrthogonalButton);
						TableLayoutUtil.hideColumnOfCompo(entryCompo.m_deleteButton);
						TableLayoutUtil.hideColumnOfCompo(entryCompo.m_clusterButton);

						// keep the timeline buttons visible while any of them is selected
						Boolean bOneTimeButtonSelected = m_contextCompoList.getCurrentEntryComponents()
								.stream()
								.map(entryCompoLocal -> entryCompoLocal.m_timelineButton.isSelected())
								.reduce((bIsSelected1, bIsSelected2) -> bIsSelected1 || bIsSelected2)
								.orElse(false);
						// Example: with three rows and one timeline toggle selected, the reduce
						// yields true and every timeline column and the timeline label stay
						// visible; with an empty list orElse gives false.
						if (!bOneTimeButtonSelected) {
							TableLayoutUtil.hideColumnOfCompo(entryCompo.m_timelineButton);
							TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesLabel);
						}

						// Restores the look set in mouseEntered, using a fresh JTextField for the
						// default background colour.
						m_contextNameJTextField.setBackground(new JTextField().getBackground());
						m_contextNameJTextField.setFont(
								m_contextNameJTextField.getFont().deriveFont(Font.PLAIN));
					}
				});

			};
		};

		/**
		 * Builds the bound name field and the seven action buttons, wires their actions, runs a
		 * first duplicate-name check and ends in standardMode with all action columns hidden.
		 */
		public QueryContextListEntryComponent(final Context context) {
			this.context = context;

			// create components
			BeanAdapter<Context> beanAdapter4Context = new BeanAdapter<>(
					context, true);
			// With commitOnFocusLost false the value model gets each edit as it is typed, so the
			// contextName listener below checks duplicates on every keystroke.
			m_contextNameJTextField = BasicComponentFactory
					.createTextField(beanAdapter4Context.getValueModel("contextName"),
							false);
			// Both colours are outer fields, so each new row overwrites them with its own field's
			// defaults; the foreground value is used to undo the red duplicate marking.
			m_originTextFieldBackgroundColor = m_contextNameJTextField
					.getBackground();
			m_originTextFieldForegroundColor = m_contextNameJTextField
					.getForeground();
			m_editButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("icon_edit.png"))));
			m_editButton.setMargin(new Insets(0, 0, 0, 0));
			m_editButton.setToolTipText("Edit the topic by loading it into the current searching view");
			ToolTipManager.sharedInstance().registerComponent(m_editButton);
			// Matches the field height to the icon buttons so the row keeps one height whichever
			// columns are visible.
			m_contextNameJTextField
					.setPreferredSize(new Dimension(
							m_contextNameJTextField.getPreferredSize().width,
							m_editButton.getPreferredSize().height));

			m_editButton.addActionListener(e -> {
				// Only one topic may be edited at a time; pressing edit on the topic already in
				// edit does nothing, because neither branch applies.
				if (isContextCurrentlyInEdit() &&
						m_contextCurrentlyInEdit != context) {
					JOptionPane.showMessageDialog(TopicsView.this,
							"A topic is currently in edit.\n" +
									"Finish editing this one before you start modifying another topic.",
							"Warning", JOptionPane.WARNING_MESSAGE);
					return;
				}

				// Loads the stored query into the open search view before entering edit mode; the
				// bottom submit button then overwrites this topic instead of adding a new one.
				if (!isContextCurrentlyInEdit()) {
					setQuery2CurrentSearchingView(context.getGarviVikQuery());
					TopicsView.this.editQueryContextMode(this);
				}

			});
			m_add2ActiveQueryContextualizationsButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("icon_addSingleSlider.png"))));
			m_add2ActiveQueryContextualizationsButton.setToolTipText("Add to active topic contextualizations as single slider");
			m_add2ActiveQueryContextualizationsButton.setMargin(new Insets(0, 0, 0, 0));
			// Adds this topic as a single slider to every TopicContextualizationPanel instance.
			m_add2ActiveQueryContextualizationsButton.addActionListener(e -> {
				TopicContextualizationPanel.addContextSliderAllInstances(context);
			}

			);
			m_add2ActiveQueryContextualizationsOrthogonalButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("icon_addDoubleSlider.png"))));
			m_add2ActiveQueryContextualizationsOrthogonalButton.setToolTipText("Add to active topic contextualizations as orthogonal slider. "
					+ "For this, select two queries.");
			m_add2ActiveQueryContextualizationsOrthogonalButton
					.setMargin(new Insets(0, 0, 0, 0));
			// Starts the two-step orthogonal selection: this row becomes the first topic and every
			// other row shows its second-step button.
			m_add2ActiveQueryContextualizationsOrthogonalButton
					.addActionListener(e -> selectOrthoContextMode(this)

			);
			m_deleteButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("icon_cancel.png"))));
			m_deleteButton.setToolTipText("Delete topic");
			m_deleteButton.setMargin(new Insets(0, 0, 0, 0));
			// Needs a YES answer; closing the dialog or answering NO leaves the topic in the list
			// and its sliders in place.
			m_deleteButton.addActionListener(e -> {
				int iFeedback = JOptionPane.showConfirmDialog(TopicsView.this,
						"The topic '" + context.getContextName() + "' will be removed",
						"Really?", JOptionPane.YES_NO_OPTION);
				// After the confirmation the topic is removed from the shared list first and then
				// from every contextualization panel's sliders.
				if (iFeedback != JOptionPane.YES_OPTION) {
					return;
				}

				// remove context from list
				getContextListStatic().remove(context);

				// remove contexts from active contextualization list
				TopicContextualizationPanel
						.removeContextSlidersAllInstances(context);
			}

			);

			// cluster results button
			m_clusterButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("clusters.png"))));
			m_clusterButton.setToolTipText("Cluster topic result matches");
			m_clusterButton.setMargin(new Insets(0, 0, 0, 0));
			// Opens the cluster view before computing, then runs the topic query with term
			// relevance explanations turned off and passes the result to the cluster panel.
			m_clusterButton.addActionListener(e -> {

				// get contextual result and show its clustering
				GarviVikClusterMapPanel clusterMapPanel = new GarviVikClusterMapPanel();
				KafkaRCP.showView(
						String.format("Clustering for topic '%s'",
								context.getContextName()),
						clusterMapPanel, null);

				clusterMapPanel.clusterAndShowResultList(
						context.getGarviVikQuery().enableTermRelevanceExplanations(false)
								.calculateResult(),
						-1);
			}

			);

			// result histogram/timeline button
			m_timelineButton = new JToggleButton(
					new ImageIcon(Objects.requireNonNull(TopicsView.class.getResource("curve.png"))));
			m_timelineButton.setToolTipText("Show topic result counts over time");
			m_timelineButton.setMargin(new Insets(0, 0, 0, 0));
			// Any click on a timeline toggle shows the timeline column of every row, so further
			// topics can be picked for the same chart.
			m_timelineButton.addActionListener(e -> {

				// activate all
				for (QueryContextListEntryComponent entryCompo : m_contextCompoList
						.getCurrentEntryComponents()) {
					TableLayoutUtil.showColumnOfCompo(entryCompo.m_timelineButton);
				}

				// if one is selected, show timeline creation
				Boolean bOneTimeButtonSelected = m_contextCompoList.getCurrentEntryComponents()
						.stream()
						.map(entryCompoLocal -> entryCompoLocal.m_timelineButton.isSelected())
						.reduce((bIsSelected1, bIsSelected2) -> bIsSelected1 || bIsSelected2)
						.orElse(false);
				// While at least one toggle is selected the bottom bar offers the timeline button
				// in place of the create-new controls; deselecting the last one switches back.
				if (bOneTimeButtonSelected) {
					TableLayoutUtil.showColumnOfCompo(m_showTimeLinesLabel);
					TableLayoutUtil.showColumnOfCompo(m_showTimeLinesButton);
					TableLayoutUtil.hideColumnOfCompo(m_createNewLabel);
					TableLayoutUtil.hideColumnOfCompo(m_loadQueryJButton);
				} else {
					TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesLabel);
					TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesButton);
					TableLayoutUtil.showColumnOfCompo(m_createNewLabel);
					TableLayoutUtil.showColumnOfCompo(m_loadQueryJButton);
				}
			});

			// secondSelectedOrtho_button
			m_secondAdd2ActiveQueryContextualizationsOrthogonalButton = new JButton(new ImageIcon(
					Objects.requireNonNull(TopicsView.class.getResource("icon_add.png"))));
			// Pairs the first topic stored in m_orthogonalButtonSelectedContext with this row's
			// topic. The slider must be added before standardMode, because each row's standardMode
			// sets m_orthogonalButtonSelectedContext back to null.
			m_secondAdd2ActiveQueryContextualizationsOrthogonalButton
					.addActionListener(e -> {
						TopicContextualizationPanel
								.addOrthogonalContextSliderAllInstances(
										m_orthogonalButtonSelectedContext,
										context);

						TopicsView.this.standardMode();
					}

			);

			// add react on context name changes
			context.addPropertyChangeListener(evt -> {

				// Only name changes are checked; events for other Context properties are ignored.
				if (!evt.getPropertyName().equals("contextName")) {
					return;
				}

				// Compares the new name with every other topic in the shared list by exact equals,
				// so names differing only in case or spaces count as distinct.
				String strContextNameFromUser = (String) evt.getNewValue();

				// now, validate similarity to all other contexts
				for (Context contextInList : m_llContextList) {

					// skip own context
					if (context == contextInList) {
						continue;
					}

					String strContextNameInList = contextInList.getContextName();
					// On a match the name turns red, all six action buttons are disabled and the
					// scan stops. Each non-matching topic before it resets the row to normal, so
					// the last state written is the one that holds.
					if (strContextNameInList.equals(strContextNameFromUser)) {
						m_contextNameJTextField.setForeground(Color.red);
						m_editButton.setEnabled(false);
						m_add2ActiveQueryContextualizationsButton.setEnabled(false);
						m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(false);
						m_deleteButton.setEnabled(false);
						m_clusterButton.setEnabled(false);
						m_timelineButton.setEnabled(false);
						break;
					} else {
						m_contextNameJTextField.setForeground(
								m_originTextFieldForegroundColor);
						m_editButton.setEnabled(true);
						m_add2ActiveQueryContextualizationsButton.setEnabled(true);
						m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(true);
						m_deleteButton.setEnabled(true);
						m_clusterButton.setEnabled(true);
						m_timelineButton.setEnabled(true);
					}
				}
			});

			// initially, check if context name is unique
			String strContextNameFromUser = context.getContextName();

			// now, validate similarity to all other contexts
			for (Context contextInList : m_llContextList) {

				// skip own context
				if (context == contextInList) {
					continue;
				}

				String strContextNameInList = contextInList.getContextName();
				// Unlike the listener above, this first check only disables and never re-enables.
				// Example: a topic newly created with an empty name while another topic still has
				// an empty name starts red with its buttons disabled.
				if (strContextNameInList.equals(strContextNameFromUser)) {
					m_contextNameJTextField.setForeground(Color.red);
					m_editButton.setEnabled(false);
					m_add2ActiveQueryContextualizationsButton.setEnabled(false);
					m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(false);
					m_deleteButton.setEnabled(false);
					m_clusterButton.setEnabled(false);
					m_timelineButton.setEnabled(false);
					break;
				}
			}

			// init firstQueryContext_label
			m_firstQueryContextLabel.setFont(m_firstQueryContextLabel.getFont()
					.deriveFont(Font.BOLD));

			// layout components
			TableLayoutUtil.addTableLayout(QueryContextListEntryComponent.this, "p", 0, 0);
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_contextNameJTextField,
					"f,c",
					"f");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_firstQueryContextLabel,
					"f,c",
					"p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this,
					m_secondAdd2ActiveQueryContextualizationsOrthogonalButton, "f,c", "p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_editButton, "f,c",
					"p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_deleteButton, "f,c",
					"p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this,
					m_add2ActiveQueryContextualizationsButton, "f,c", "p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this,
					m_add2ActiveQueryContextualizationsOrthogonalButton, "f,c", "p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_clusterButton,
					"f,c",
					"p");
			TableLayoutUtil.addCompo(QueryContextListEntryComponent.this, m_timelineButton,
					"f,c",
					"p");
			QueryContextListEntryComponent.this
					.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Color.gray));

			// initially set standard mode
			standardMode();

		}

		/**
		 * Each listener is added only if missing, because standardMode runs many times and a
		 * second copy of the adapter would run the hover handlers twice per event.
		 */
		public void addButtonVisibilityMouseListener() {
			if (!Arrays.asList(m_contextNameJTextField.getMouseListeners())
					.contains(m_mouseAdapter)) {
				m_contextNameJTextField.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays.asList(m_editButton.getMouseListeners())
					.contains(m_mouseAdapter)) {
				m_editButton.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays
					.asList(m_add2ActiveQueryContextualizationsButton.getMouseListeners())
					.contains(m_mouseAdapter)) {
				m_add2ActiveQueryContextualizationsButton.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays.asList(
					m_add2ActiveQueryContextualizationsOrthogonalButton.getMouseListeners())
					.contains(m_mouseAdapter)) {
				m_add2ActiveQueryContextualizationsOrthogonalButton.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays.asList(m_deleteButton.getMouseListeners()).contains(m_mouseAdapter)) {
				m_deleteButton.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays.asList(m_clusterButton.getMouseListeners()).contains(m_mouseAdapter)) {
				m_clusterButton.addMouseListener(m_mouseAdapter);
			}
			if (!Arrays.asList(m_timelineButton.getMouseListeners()).contains(m_mouseAdapter)) {
				m_timelineButton.addMouseListener(m_mouseAdapter);
			}
		}

		/**
		 * Hides every action column of this row, marks this topic in the outer
		 * m_contextCurrentlyInEdit and gives the name field a red background with the caret at the
		 * end of the name.
		 */
		public void editQueryContextMode() {

			// deactivate listeners
			removeButtonVisibilityMouseListener();

			// hide all buttons
			TableLayoutUtil.hideColumnOfCompo(m_editButton);
			TableLayoutUtil.hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			TableLayoutUtil
					.hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_deleteButton);
			TableLayoutUtil.hideColumnOfCompo(m_clusterButton);
			TableLayoutUtil.hideColumnOfCompo(m_timelineButton);
			TableLayoutUtil.hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_firstQueryContextLabel);

			// mark this as being the current TextField under edit
			m_contextCurrentlyInEdit = context;
			m_contextNameJTextField.setBackground(Color.RED);
			m_contextNameJTextField.requestFocus();
			m_contextNameJTextField
					.setCaretPosition(m_contextNameJTextField.getText().length());
		}

		/**
		 * Clearing m_contextCurrentlyInEdit here is what lets the edit buttons of other rows work
		 * again.
		 */
		public void endEditMode() {

			// mark that there is no TextField under edit
			m_contextCurrentlyInEdit = null;

			standardMode();
		}

		/**
		 * Hides every button of this row, shows the first-topic label and stores this topic in the
		 * outer field that the second-step button of another row reads.
		 */
		public void firstSelectedOrthoMode() {

			// deactivate listeners
			removeButtonVisibilityMouseListener();

			// hide all buttons
			TableLayoutUtil.hideColumnOfCompo(m_editButton);
			TableLayoutUtil.hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			TableLayoutUtil
					.hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_deleteButton);
			TableLayoutUtil.hideColumnOfCompo(m_clusterButton);
			TableLayoutUtil.hideColumnOfCompo(m_timelineButton);
			TableLayoutUtil.hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.showColumnOfCompo(m_firstQueryContextLabel);

			// mark firstOrtho
			m_orthogonalButtonSelectedContext = context;
			m_contextNameJTextField.setBackground(SystemColor.control);
		}

		/**
		 * Removing a listener that is not attached has no effect, so this is safe to call in any
		 * mode.
		 */
		public void removeButtonVisibilityMouseListener() {
			m_contextNameJTextField.removeMouseListener(m_mouseAdapter);
			m_editButton.removeMouseListener(m_mouseAdapter);
			m_add2ActiveQueryContextualizationsButton.removeMouseListener(m_mouseAdapter);
			m_add2ActiveQueryContextualizationsOrthogonalButton
					.removeMouseListener(m_mouseAdapter);
			m_deleteButton.removeMouseListener(m_mouseAdapter);
			m_clusterButton.removeMouseListener(m_mouseAdapter);
			m_timelineButton.removeMouseListener(m_mouseAdapter);
		}

		/**
		 * Shows only the second-step orthogonal button; hover listeners are removed so moving over
		 * the row does not bring the other buttons back.
		 */
		public void secondSelectableOrthoMode() {

			removeButtonVisibilityMouseListener();

			TableLayoutUtil.hideColumnOfCompo(m_editButton);
			TableLayoutUtil.hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			TableLayoutUtil
					.hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_deleteButton);
			TableLayoutUtil.hideColumnOfCompo(m_clusterButton);
			TableLayoutUtil.hideColumnOfCompo(m_timelineButton);
			TableLayoutUtil
					.showColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_firstQueryContextLabel);
		}

		/**
		 * The normal row state: hover listeners attached, every action column hidden until hover,
		 * and the name field unfocusable and plain.
		 */
		public void standardMode() {

			addButtonVisibilityMouseListener();

			TableLayoutUtil.hideColumnOfCompo(m_editButton);
			TableLayoutUtil.hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			TableLayoutUtil
					.hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_deleteButton);
			TableLayoutUtil.hideColumnOfCompo(m_clusterButton);
			TableLayoutUtil.hideColumnOfCompo(m_timelineButton);
			TableLayoutUtil
					.hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			TableLayoutUtil.hideColumnOfCompo(m_firstQueryContextLabel);

			// Every row calls this, so entering standard mode from any row ends a pending
			// orthogonal selection for the whole view.
			m_orthogonalButtonSelectedContext = null;
			m_contextNameJTextField.setBackground(new JTextField().getBackground());
			m_contextNameJTextField.setFont(
					m_contextNameJTextField.getFont().deriveFont(Font.PLAIN));
			// The name can be typed into only after mouseEntered or the load button's focus code
			// makes the field focusable again.
			m_contextNameJTextField.setFocusable(false);

		}

		/**
		 * The topic name is what the row shows when it is turned into text.
		 */
		@Override
		public String toString() {
			return context.getContextName();
		}
	}

	/**
	 * Make this class a singleton. Thus check here.
	 */
	protected static HashSet<TopicsView> m_hsQueryContextConfigViewInstances = new HashSet<>();
	/**
	 * Null until the first getContextListStatic call; shared by all instances and all rows, and
	 * the data model of the list component.
	 */
	protected static LinkedListModel<Context> m_llContextList = null;
	private static final long serialVersionUID = 2679303031919657943L;

	/**
	 * Rather, access static list via this static method.
	 *
	 * @return Just the static list.
	 */
	public static LinkedListModel<Context> getContextListStatic() {

		// check if we have the list already
		try {
			// Lazy creation: the list is assigned before the file is read, so after a read failure
			// the same list is returned and the file is not read again.
			if (m_llContextList != null) {
				return m_llContextList;
			}

			// if not, create it
			m_llContextList = new LinkedListModel<Context>();

			// .. and fill it with list from serialization
			String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(
					PERSISTENCE_DIRPATH + "/topicList");

			// The JSON file is read back as a LinkedList of Context, the same type that
			// savePersistentData_local writes.
			@SuppressWarnings("unchecked")
			LinkedList<Context> tmpList = (LinkedList<Context>) FileUtilz
					.file2ObjectJsonIO(strFileName);
			m_llContextList.addAll(tmpList);

		} catch (FileNotFoundException e) {

			// no topic list has been persisted yet
			return m_llContextList;
		} catch (Exception e) {
			// On any other read error the failure is logged and the list stays as it was at the
			// point of failure.
			Logger.getLogger(TopicsView.class.getName()).log(Level.SEVERE,
					"Error", e);
		}

		return m_llContextList;
	}

	/**
	 * Test the panel.
	 *
	 * @param args unused
	 */
	public static void main(String[] args) {
		// Runs the view alone in a frame on the event thread; a failure to set the Nimbus look and
		// feel is ignored and the default one is kept.
		SwingUtilities.invokeLater(() -> {
			try {
				UIManager.setLookAndFeel(
						"javax.swing.plaf.nimbus.NimbusLookAndFeel");
			} catch (Exception e) {
			}
			JFrame frame = new JFrame("test");
			frame.setContentPane(new TopicsView());
			frame.pack();
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.setVisible(true);
		});
	}

	// static
	protected static String PERSISTENCE_DIRPATH = "./config/pluginStates/contextualization/topicsView";
	protected JButton m_cancelEditJButton;
	protected ComponentList<Context, QueryContextListEntryComponent> m_contextCompoList;

	/**
	 * Non-null exactly while a topic is in edit mode; set by the row's editQueryContextMode and
	 * cleared only by the row's endEditMode.
	 */
	protected Context m_contextCurrentlyInEdit = null;
	protected JLabel m_createNewLabel = new JLabel("Create new from current query");
	protected JLabel m_editContextLabel = new JLabel("Edit context inside searching view");

	protected JButton m_loadQueryJButton;
	/**
	 * Written by each row's constructor; only the foreground value is read later, when a duplicate
	 * name is cleared.
	 */
	protected Color m_originTextFieldBackgroundColor = null;
	protected Color m_originTextFieldForegroundColor = null;

	/**
	 * If in orthogonal mode some button has been pressed, this context will be the
	 * first of two contexts in the corresponding orthogonal context slider.
	 */
	protected Context m_orthogonalButtonSelectedContext = null;
	protected JLabel m_selectSecondOrthoLabel = new JLabel(
			"Select second orthogonal context");
	protected JButton m_showTimeLinesButton;
	protected JLabel m_showTimeLinesLabel = new JLabel("Show selected topics as timelines");

	/**
	 * Construct the object.
	 */
	public TopicsView() {
		try {
			// Any registered instance blocks a new one. The blocked instance shows a warning,
			// hides and closes its enclosing frame later on the event queue, and returns before
			// init, so its list component is never created.
			if (m_hsQueryContextConfigViewInstances.size() >= 1) {
				JOptionPane.showMessageDialog(TopicsView.this,
						"This view can only opened once.\n" +
								"Maybe you have one opened in another perspective?",
						"Sorry", JOptionPane.WARNING_MESSAGE);

				// make close
				SwingUtilities.invokeLater(() -> {
					// Deferred because during construction the panel is not yet placed inside a
					// frame.
					try {
						Container frameAncestor = SwingUtils
								.getWindowInternalFrameAncestor(TopicsView.this);
						Objects.requireNonNull(frameAncestor).setVisible(false);
						if (frameAncestor instanceof JInternalFrame) {
							((JInternalFrame) frameAncestor).setClosed(true);
						}
					} catch (Exception e1) {
						Logger.getLogger(TopicsView.class.getName()).log(
								Level.SEVERE, "Error", e1);
					}
				});

				// This return skips both the registration and init.
				return;
			}
			// else, add this as instance to static marker variable
			m_hsQueryContextConfigViewInstances.add(this);

			// init reaction of KafkaRCP when closing this view
			addHierarchyListener(new HierarchyListener() {

				// The first displayability change is taken to be the view becoming displayable;
				// the next one is treated as its closing.
				boolean m_bFirstDISPLAYABILITY_CHANGE = false;

				@Override
				public void hierarchyChanged(HierarchyEvent e) {

					// Exact equality with the flag, so an event that carries further change flags
					// besides DISPLAYABILITY_CHANGED does not count.
					if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED) {

						// ignore the first displayability change
						if (!m_bFirstDISPLAYABILITY_CHANGE) {
							m_bFirstDISPLAYABILITY_CHANGE = true;
						} else {
							// Deregisters this instance so a new view can be opened, then saves
							// the topic list.
							m_hsQueryContextConfigViewInstances
									.remove(TopicsView.this);

							savePersistentData_local();
						}
					}
				}
			});

			// Any exception or error thrown while building the UI is logged and swallowed, leaving
			// a partly built panel.
			init();

		} catch (Throwable e) {
			Logger.getLogger(TopicsView.class.getName()).log(Level.SEVERE,
					"Error", e);
		}
	}

	/**
	 * Puts one row into edit mode and makes every other row inert by removing its hover listeners.
	 */
	protected void editQueryContextMode(
			QueryContextListEntryComponent contextListEntryComponent2Edit) {

		// operate changes
		contextListEntryComponent2Edit.editQueryContextMode();

		// also operate on all other components
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList
				.getCurrentEntryComponents()) {
			if (entryCompo != contextListEntryComponent2Edit) {
				entryCompo.removeButtonVisibilityMouseListener();
			}
		}

		// During edit the submit button stays visible, now as "overwrite the topic in edit", next
		// to the edit label and the cancel button.
		TableLayoutUtil.showColumnOfCompo(m_loadQueryJButton);
		TableLayoutUtil.hideColumnOfCompo(m_createNewLabel);
		TableLayoutUtil.showColumnOfCompo(m_editContextLabel);
		TableLayoutUtil.showColumnOfCompo(m_cancelEditJButton);

		TableLayoutUtil.hideColumnOfCompo(m_selectSecondOrthoLabel);
	}

	/**
	 * Ends the edit on the given row, which clears m_contextCurrentlyInEdit, then resets every row
	 * and the bottom bar.
	 */
	protected void endEditMode(
			QueryContextListEntryComponent contextListEntryComponent2Edit) {

		// operate changes
		contextListEntryComponent2Edit.endEditMode();

		// reset to standard mode
		standardMode();
	}

	/**
	 * Row factory used by the list component; a subclass can return its own row type here.
	 */
	protected QueryContextListEntryComponent getComponentListEntryComponent(
			final Context context) {
		return new QueryContextListEntryComponent(context);
	}

	protected Context getContextCurrentlyInEdit() {
		return m_contextCurrentlyInEdit;
	}

	/**
	 * Looks for a ConfigurableSearchingView among the frames of this view's perspective; if
	 * several are open, the last one found is used.
	 */
	protected GarviVikQuery getQueryFromCurrentSearchingView() {
		ConfigurableSearchingView currentSearchingView = null;
		int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		for (JInternalFrame internalFrame : KafkaRCP
				.getPerspectivePluginFrames(iPerspectiveIndex)) {
			if (internalFrame.getContentPane() instanceof ConfigurableSearchingView) {
				currentSearchingView = (ConfigurableSearchingView) internalFrame
						.getContentPane();
			}
		}
		// Returns null when no search view is open or reading its query throws; the load button
		// reports both cases with one message.
		if (currentSearchingView == null) {
			return null;
		}

		try {
			GarviVikQuery queryFromView = currentSearchingView.getQueryFromView();

			// add marker-id to query's BooleanQueryWithMetaData
			HashSet<Query> hsSubQueries = LuceneUtilz
					.getSubQueries(queryFromView.getLuceneQuery4Context());
			// Every BooleanQueryWithMetaData sub-query gets its markerID replaced by
			// "queryContext"; removing first avoids a second markerID value on a query captured
			// before. Other sub-query types are left as they are.
			for (Query subQuery : hsSubQueries) {
				if (!(subQuery instanceof BooleanQueryWithMetaData)) {
					continue;
				}
				((BooleanQueryWithMetaData) subQuery).removeMetaDataAttribute("markerID");
				((BooleanQueryWithMetaData) subQuery).addMetaDataValue("markerID",
						"queryContext");
			}

			return queryFromView;

		} catch (Exception e) {
			Logger.getLogger(TopicsView.class.getName()).log(Level.SEVERE, "Error",
					e);
		}

		return null;
	}

	/**
	 * Builds the list component over the shared list, the bottom bar with its labels and buttons,
	 * and the save-on-close listener, then enters standard mode.
	 */
	protected void init() throws Throwable {

		// create context list component
		m_contextCompoList = new ComponentList<Context, QueryContextListEntryComponent>() {

			private static final long serialVersionUID = -2873755880495716035L;

			// The list component creates one row per Context through this hook.
			@Override
			protected QueryContextListEntryComponent createEntryComponent(
					Context value) {
				return getComponentListEntryComponent(value);
			}
		};
		// set entry components
		m_contextCompoList.setData(getContextListStatic());
		// Bound to the shared static list, so adding, removing or reloading topics there changes
		// the shown rows.
		m_contextCompoList.setBorder(BorderFactory.createLineBorder(Color.gray));

		// create UI elements
		m_loadQueryJButton = new JButton(
				new ImageIcon(Objects.requireNonNull(TopicsView.class.getResource("icon_submit.png"))));
		m_loadQueryJButton.setToolTipText("Save the current search dialog query");
		// One button with two roles: outside edit mode it adds a new topic from the current search
		// query, in edit mode it overwrites the topic being edited.
		m_loadQueryJButton.addActionListener(e -> {

			GarviVikQuery currentSearchingViewQuery = getQueryFromCurrentSearchingView();
			// Without a reachable search query nothing is changed.
			if (currentSearchingViewQuery == null) {
				JOptionPane.showMessageDialog(TopicsView.this,
						"No query found.\nIs there an open Search dialog?");
				return;
			}

			// Add context to list
			if (getContextCurrentlyInEdit() == null) {
				// The new topic gets an empty name and goes to the front of the list, so it is row
				// 0 below.
				Context context4Query = query2Topic(currentSearchingViewQuery);
				getContextListStatic().addFirst(context4Query);

				// reset to standard mode
				standardMode();

				// reset input focus
				SwingUtilities.invokeLater(() -> {
					// Deferred to a later turn of the event queue; makes the new row's name field
					// focusable and focused with the caret at position 0 so the user can type the
					// name at once.
					m_contextCompoList.getEntryComponent(0).m_contextNameJTextField
							.setFocusable(true);
					m_contextCompoList.getEntryComponent(0).m_contextNameJTextField
							.requestFocus();
					m_contextCompoList.getEntryComponent(0).m_contextNameJTextField
							.setCaretPosition(0);
				});
			}

			// else, overwrite context in edit
			else {

				// confirm overwrite
				int confirmDialog = JOptionPane.showConfirmDialog(TopicsView.this,
						"The topic '" + getContextCurrentlyInEdit().getContextName() +
								"' will be overwritten. Proceed?",
						"Overwrite topic", JOptionPane.YES_NO_OPTION);
				// Overwriting needs an explicit YES; any other answer keeps edit mode and the old
				// query.
				if (confirmDialog != JOptionPane.YES_OPTION) {
					return;
				}

				// copy query to context
				getContextCurrentlyInEdit().setGarviVikQuery(currentSearchingViewQuery);

				// mark end-edit-mode
				QueryContextListEntryComponent entryComponent = m_contextCompoList
						.getEntryComponent(getContextCurrentlyInEdit());
				// The row is looked up by its topic, then edit mode ends for it and for the whole
				// view.
				endEditMode(entryComponent);
			}
		});

		m_showTimeLinesButton = new JButton(
				new ImageIcon(Objects.requireNonNull(TopicsView.class.getResource("curve.png"))));
		// Runs the query of every topic whose timeline toggle is selected and opens one chart over
		// all of them, keyed by result list with the topic name as title.
		m_showTimeLinesButton.addActionListener(e -> {

			// collect selected query results
			Map<GarviVikResultList, String> hsSelectedResult2Title = m_contextCompoList
					.getCurrentEntryComponents().stream()
					.filter(entryCompoLocal -> entryCompoLocal.m_timelineButton.isSelected())
					.map(entryCompoLocal -> entryCompoLocal.context)
					.collect(Collectors.toMap(
															context -> context.getGarviVikQuery()
															.calculateResult(),
													Context::getContextName));

			// make sure we have at least one timeline to show
			if (hsSelectedResult2Title.size() <= 0) {
				// Nothing is selected, so no view opens and the controls are left unchanged.
				return;
			}

			// create timeline panel
			TopicTimelinePanel timelinePanel = new TopicTimelinePanel();
			// The view is shown before showTimeline fills it, with a yearly resolution.
			KafkaRCP.showView("Timeline for selected topics", timelinePanel, null);
			// Collectors.toMap has no merge function here, so two result lists that are equal by
			// equals would throw IllegalStateException.
			timelinePanel.showTimeline(hsSelectedResult2Title, "yearly");

			// reset the timeline controls
			TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesButton);
			TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesLabel);
			TableLayoutUtil.showColumnOfCompo(m_createNewLabel);
			TableLayoutUtil.showColumnOfCompo(m_loadQueryJButton);
			// After the chart opens all toggles are cleared and their columns hidden, so the next
			// chart starts with nothing selected.
			m_contextCompoList.getCurrentEntryComponents().forEach(
					entryCompoLocal -> entryCompoLocal.m_timelineButton.setSelected(false));
			m_contextCompoList.getCurrentEntryComponents().forEach(
					entryCompoLocal -> TableLayoutUtil
							.hideColumnOfCompo(entryCompoLocal.m_timelineButton));
		});

		m_cancelEditJButton = new JButton(
				new ImageIcon(Objects.requireNonNull(TopicsView.class.getResource("icon_cancel.png"))));
		m_cancelEditJButton.setToolTipText("Cancel editing in the search dialog");
		// If the topic in edit has no row, the else branch still restores standard mode, which
		// does not clear m_contextCurrentlyInEdit.
		m_cancelEditJButton.addActionListener(e -> {

			// mark end-edit-mode
			QueryContextListEntryComponent entryComponentInEdit = m_contextCompoList
					.getEntryComponent(getContextCurrentlyInEdit());
			// getEntryComponent is also reached with a null topic when the cancel button ends an
			// orthogonal selection rather than an edit.
			if (entryComponentInEdit != null) {
				endEditMode(entryComponentInEdit);
			}

			// Always make, at least this, standard mode
			else {
				// Resets every row and the bottom bar even when there is no row to end edit mode
				// on.
				standardMode();
			}

		});

		// set fonts of labels
		m_createNewLabel.setFont(m_createNewLabel.getFont().deriveFont(Font.BOLD));
		m_editContextLabel.setFont(m_editContextLabel.getFont().deriveFont(Font.BOLD));
		m_showTimeLinesLabel.setFont(m_showTimeLinesLabel.getFont()
				.deriveFont(Font.BOLD));
		m_selectSecondOrthoLabel.setFont(
				m_selectSecondOrthoLabel.getFont().deriveFont(Font.BOLD));

		// lay out UI elements
		TableLayoutUtil.addTableLayout(this, "f", 3, 3);
		TableLayoutUtil.addCompo(this, new JScrollPane(m_contextCompoList),
				"f,f", "f");
		TableLayoutUtil.appendSeparatorRow(this);

		JPanel subPanelRow = TableLayoutUtil.appendSubPanelRow(this,
				"p", "p", 3, 3);
		subPanelRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// lay out label row
		TableLayoutUtil.addCompo(subPanelRow, m_createNewLabel, "l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_editContextLabel, "l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_showTimeLinesLabel,
				"l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_selectSecondOrthoLabel,
				"l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, new JPanel(), "r,c", "f");
		TableLayoutUtil.addCompo(subPanelRow, m_loadQueryJButton, "r,c",
				"p");
		TableLayoutUtil.addCompo(subPanelRow, m_showTimeLinesButton, "r,c",
				"p");
		TableLayoutUtil.addCompo(subPanelRow, m_cancelEditJButton, "r,c",
				"p");

		// hide components
		TableLayoutUtil.hideColumnOfCompo(m_editContextLabel);
		TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesLabel);
		TableLayoutUtil.hideColumnOfCompo(m_showTimeLinesButton);
		TableLayoutUtil.hideColumnOfCompo(m_selectSecondOrthoLabel);
		TableLayoutUtil.hideColumnOfCompo(m_cancelEditJButton);

		// set view size
		setPreferredSize(new Dimension(450, 200));

		// initially, establish standard mode
		standardMode();

		// init reaction of KafkaRCP when closing this view
		addHierarchyListener(new HierarchyListener() {

			// Second listener of the same kind as the constructor's; it saves on the second
			// displayability change but does not touch the instance set.
			boolean m_bFirstDISPLAYABILITY_CHANGE = false;

			@Override
			public void hierarchyChanged(HierarchyEvent e) {

				// Same exact-flag test as in the constructor's listener, so combined-flag events
				// are skipped.
				if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED) {

					// ignore the first displayability change
					if (!m_bFirstDISPLAYABILITY_CHANGE) {
						m_bFirstDISPLAYABILITY_CHANGE = true;
					}

					else {
						savePersistentData_local();
					}
				}
			}
		});

	}

	/**
	 * True while some topic is in edit mode.
	 */
	public boolean isContextCurrentlyInEdit() {
		return (m_contextCurrentlyInEdit != null);
	}

	/**
	 * Nothing to load per persistence ID: the topics come from the shared file when
	 * getContextListStatic first runs.
	 */
	@Override
	public void loadPersistentData(String strPersistenceID) throws Exception {
		// don't do anything
		// contexts will be loaded in creating panel of context list
	}

	/**
	 * Wraps a query into a new topic with an empty name, which the user fills in afterwards.
	 */
	protected Context query2Topic(GarviVikQuery garviVikQuery) {

		// create context
		Context context = new Context();
		context.setGarviVikQuery(garviVikQuery);

		// An empty name counts as a duplicate of any other topic that is also still unnamed.
		context.setContextName("");

		return context;
	}

	/**
	 * Saves the shared topic list and returns a fresh identifier as the managed name for the host.
	 */
	@Override
	public String savePersistentData() throws Exception {

		// serialize and save contextList
		savePersistentData_local();

		// Every character outside letters, digits and underscore becomes "_", so the identifier
		// can be used as a file name.
		String strUID = new java.rmi.server.UID().toString();

		// sanitize possible illegal characters for file name conventions
		strUID = strUID.replaceAll("\\W", "_");

		// return managed "filename"
		return strUID;
	}

	/**
	 * Snapshot of the last list written, compared by LinkedList.equals, that is element by element
	 * in order with Context.equals; it starts empty and is shared by all instances.
	 */
	protected static LinkedList<Context> m_lastPersistedContextList = new LinkedList<>();

	/**
	 * Manage serialization of context list. For this, get the context list from
	 * static and serialize it while transforming it into conform JSON files.
	 */
	protected void savePersistentData_local() {

		// save context list into resources directory
		try {

			// get static context list
			LinkedListModel<Context> lContextListStatic = getContextListStatic();

			// Topics without a query are left out of the file, so they are gone after the next
			// load.
			LinkedList<Context> llTmp = new LinkedList<>();
			for (Context context : lContextListStatic) {

				GarviVikQuery query2persist = context.getGarviVikQuery();
				if (query2persist == null) {
					continue;
				}

				// get clean, persistable version of context
				llTmp.add(context.getPersistableCopy());
			}

			// Skips the write when the persistable copies equal the last snapshot, so the frequent
			// calls from mouseExited and hierarchy events cost little. The snapshot is taken before
			// the write; if the write below fails, later calls still see the lists as equal and do
			// not retry until the list changes again.
			if (m_lastPersistedContextList.equals(llTmp)) {
				return;
			}

			// since we have a definite change, match both lists
			m_lastPersistedContextList.clear();
			// The snapshot is replaced wholesale so it mirrors exactly the list about to be
			// written.
			m_lastPersistedContextList.addAll(llTmp);

			// make sure path exists
			new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(
					PERSISTENCE_DIRPATH)).mkdirs();

			// target file of the serialization
			String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(
					PERSISTENCE_DIRPATH + "/topicList");

			// Writes the persistable copies to the same path that getContextListStatic reads;
			// mkdirs above creates missing parent directories first.
			FileUtilz.object2FileJsonIO(llTmp, strFileName);

		} catch (Exception e) {
			Logger.getLogger(TopicsView.class.getName()).log(Level.SEVERE,
					"Error", e);
		}

	}

	/**
	 * The pressed row becomes the first topic; all others become selectable as the second. Only
	 * the cancel button and the selection label stay in the bottom bar.
	 */
	protected void selectOrthoContextMode(
			QueryContextListEntryComponent firstContextListEntryComponent) {

		// remember which one was selected
		firstContextListEntryComponent.firstSelectedOrthoMode();

		// set all others into an ortho-select-mode to finally select their
		// buttons into the corresponding allInstances groups
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList
				.getCurrentEntryComponents()) {
			if (entryCompo != firstContextListEntryComponent) {
				entryCompo.secondSelectableOrthoMode();
			}
		}

		// hide every else
		TableLayoutUtil.hideColumnOfCompo(m_loadQueryJButton);
		TableLayoutUtil.hideColumnOfCompo(m_createNewLabel);
		TableLayoutUtil.hideColumnOfCompo(m_editContextLabel);
		TableLayoutUtil.showColumnOfCompo(m_cancelEditJButton);

		// show secondAddBtn_orthogonalLabel
		TableLayoutUtil.showColumnOfCompo(m_selectSecondOrthoLabel);
	}

	/**
	 * Finds the search view the same way as getQueryFromCurrentSearchingView and loads the given
	 * query into it; errors are logged, not passed on.
	 */
	protected void setQuery2CurrentSearchingView(GarviVikQuery garviVikQuery) {
		try {
			ConfigurableSearchingView currentSearchingView = null;
			int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
			for (JInternalFrame internalFrame : KafkaRCP
					.getPerspectivePluginFrames(iPerspectiveIndex)) {

				if (internalFrame
						.getContentPane() instanceof ConfigurableSearchingView) {
					currentSearchingView = (ConfigurableSearchingView) internalFrame
							.getContentPane();
				}
			}
			// Without a search view only a message is shown; the caller still enters edit mode
			// afterwards.
			if (currentSearchingView == null) {
				JOptionPane.showMessageDialog(TopicsView.this,
						"There is no open search dialog. Please, open one and try again.");
				return;
			}

			// execute search with this query
			currentSearchingView.setStateOutOfQuery(garviVikQuery);

		} catch (Exception e) {
			Logger.getLogger(TopicsView.class.getName()).log(Level.SEVERE,
					"Error", e);
		}
	}

	/**
	 * Resets every row to its normal state and the bottom bar to "create new" only;
	 * m_contextCurrentlyInEdit is left as it is.
	 */
	protected void standardMode() {
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList
				.getCurrentEntryComponents()) {
			entryCompo.standardMode();
		}

		// hide every else
		TableLayoutUtil.showColumnOfCompo(m_loadQueryJButton);
		// The cancel button, edit label and orthogonal label are hidden because none of their
		// modes is active after this call.
		TableLayoutUtil.showColumnOfCompo(m_createNewLabel);
		TableLayoutUtil.hideColumnOfCompo(m_editContextLabel);
		TableLayoutUtil.hideColumnOfCompo(m_cancelEditJButton);
		TableLayoutUtil.hideColumnOfCompo(m_selectSecondOrthoLabel);
	}

}
