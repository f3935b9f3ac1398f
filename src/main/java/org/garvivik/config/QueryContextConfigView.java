/*
 * Shows the saved query contexts as an editable list. From it the user can turn the query of an
 * open searching view into a context, load a context back into that view, or hand one or two
 * contexts to the contextualization panels as sliders. All views share one static list model,
 * which is read lazily from a serialized file and written back by savePersistentData_local on save
 * and on later displayability changes. Each row is a QueryContextListEntryComponent whose name
 * field is bound to the context's contextName and whose buttons appear only while the mouse is
 * over the row. The view switches between standard, edit and orthogonal-selection modes through
 * m_contextCurrentlyInEdit and m_orthogonalButtonSelectedContext. Leaving either mode ends in
 * standardMode, which resets each row and the bottom button row.
 */
package org.garvivik.config;

import static de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil.hideColumnOfCompo;
import static de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil.showColumnOfCompo;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.rmi.server.UID;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.lucene.search.Query;
import org.garvivik.core.Context;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.search.pull.sections.QueryContextContextualizationPanel;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;
import org.garvivik.util.lucene.basic.LuceneUtilz;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.core.RCPPersistentPlugin;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * Panel that is also the persistent plugin for the RCP framework; at most one instance is
 * registered at a time through m_hsQueryContextConfigViewInstances.
 */
public class QueryContextConfigView
		extends JPanel
		implements RCPPersistentPlugin
{

	/**
	 * One row of the list for a single context: a name text field followed by the first-context
	 * label, the pick-as-second button and the edit, single-slider and orthogonal-slider buttons,
	 * whose visibility the mode methods set column by column.
	 */
	protected class QueryContextListEntryComponent
		extends JPanel
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return context.getContextName();
		}

		/**
		 * Context shown by this row; the buttons, the delete menu and the rename check all act on
		 * it.
		 */
		protected final Context					context;

		/**
		 * Hands the context to every contextualization panel as a single slider.
		 */
		protected final JButton					m_add2ActiveQueryContextualizationsButton;

		/**
		 * Starts the two-step orthogonal selection with this row's context as the first pick.
		 */
		protected final JButton					m_add2ActiveQueryContextualizationsOrthogonalButton;

		private static final long				serialVersionUID				= 2051413894930182977L;

		protected final JTextField				m_contextNameJTextField;

		protected final JButton					m_editButton;

		/**
		 * Shown only on the row picked first during orthogonal selection, see
		 * firstSelectedOrthoMode.
		 */
		protected final Component				m_firstQueryContextLabel		= new JLabel("<html><font COLOR=GREEN> &lt;&lt; first query context</font></html>");

		/**
		 * Hover handler shared by the name field and the three standard buttons. Entering shows
		 * this row's buttons and makes the name field focusable and bold; leaving hides the
		 * buttons of every row. It is attached only in standard mode, and the other modes remove
		 * it so hovering cannot undo their layout.
		 */
		MouseAdapter							m_mouseAdapter					= new MouseAdapter() {
																					@Override
																					public void mouseEntered(MouseEvent e)
																					{
																						SwingUtilities.invokeLater(new Runnable() {

																							@Override
																							public void run()
																							{
																								showColumnOfCompo(m_editButton);
																								showColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
																								showColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
																								m_contextNameJTextField.setBackground(new Color(new JPanel().getBackground().getRGB()));
																								m_contextNameJTextField.setFont(m_contextNameJTextField.getFont().deriveFont(Font.BOLD));
																								// The name can be typed into only while the field is
																								// focusable, which here means while the pointer is
																								// on the row.
																								m_contextNameJTextField.setFocusable(true);
																								// When the pointer lands directly on a button, that
																								// button takes the focus instead of the name field.
																								if (e.getSource() == m_editButton || e.getSource() == m_add2ActiveQueryContextualizationsButton
																										|| e.getSource() == m_add2ActiveQueryContextualizationsOrthogonalButton)
																									((Component) (e.getSource())).requestFocus();
																							}
																						});
																					}

																					@Override
																					public void mouseExited(MouseEvent e)
																					{
																						SwingUtilities.invokeLater(new Runnable() {

																							@Override
																							public void run()
																							{
																								// Hides the buttons on every row, while the style
																								// reset inside the loop only touches this row's name
																								// field.
																								for (Iterator iterator = m_contextCompoList.getCurrentEntryComponents()
																																											.iterator(); iterator.hasNext();)
																								{
																									QueryContextListEntryComponent entryCompo = (QueryContextListEntryComponent) iterator.next();
																									hideColumnOfCompo(entryCompo.m_editButton);
																									hideColumnOfCompo(entryCompo.m_add2ActiveQueryContextualizationsButton);
																									hideColumnOfCompo(entryCompo.m_add2ActiveQueryContextualizationsOrthogonalButton);
																									m_contextNameJTextField.setBackground(new JTextField().getBackground());
																									m_contextNameJTextField.setFont(m_contextNameJTextField.getFont().deriveFont(Font.PLAIN));
																									m_contextNameJTextField.setFocusable(false);
																								}
																							}
																						});
																					}

																				};

		/**
		 * Visible only on rows other than the first pick during orthogonal selection; clicking it
		 * pairs the first pick with this row's context.
		 */
		protected final JButton					m_secondAdd2ActiveQueryContextualizationsOrthogonalButton;

		/**
		 * Builds the row, wires its actions and marks it red with disabled buttons if another
		 * context already uses the same name. m_llContextList is read here, so it must already be
		 * set; init sets it through getContextListStatic when handing the model to the component
		 * list.
		 */
		public QueryContextListEntryComponent(Context context)
		{
			this.context = context;
			BeanAdapter<Context> beanAdapter4Context = new BeanAdapter<>(context, true);
			// With commitOnFocusLost set to false, JGoodies writes every edit straight into
			// contextName, so the rename check below runs on each keystroke.
			m_contextNameJTextField = BasicComponentFactory.createTextField(beanAdapter4Context.getValueModel("contextName"), false);
			addContextMenu(m_contextNameJTextField, context);
			// These are view-level fields, so each new row overwrites them; the foreground is used
			// to undo the red duplicate marking.
			m_originTextFieldBackgroundColor = m_contextNameJTextField.getBackground();
			m_originTextFieldForegroundColor = m_contextNameJTextField.getForeground();
			m_editButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_edit.png")));
			addContextMenu(m_editButton, context);
			m_editButton.setMargin(new Insets(0, 0, 0, 0));
			m_editButton.setToolTipText("Edit the query context by loading it into the current searching view.");
			ToolTipManager.sharedInstance().registerComponent(m_editButton);
			// Gives the name field the icon buttons' height so rows keep one height whether the
			// buttons show or not.
			m_contextNameJTextField.setPreferredSize(new Dimension(m_contextNameJTextField.getPreferredSize().width, m_editButton.getPreferredSize().height));
			m_editButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Three cases. If another context is in edit, the user is warned and nothing
					// else happens. If nothing is in edit, this context is loaded into the
					// searching view and edit mode begins. If this very context is already in
					// edit, the click does nothing.
					if (isContextCurrentlyInEdit() && m_contextCurrentlyInEdit != context)
					{
						JOptionPane.showMessageDialog(QueryContextConfigView.this, "A query context is currently in edit.\n" + "Finish editing this one before you start modifying another query context.", "Warning", JOptionPane.WARNING_MESSAGE);
						return;
					}

					if (!isContextCurrentlyInEdit())
					{
						// If no searching view is open this only shows a message, and edit mode
						// below is still entered.
						setQuery2CurrentSearchingView(context.getGarviVikQuery());
						QueryContextConfigView.this.editQueryContextMode(QueryContextListEntryComponent.this);
						return;
					}
				}
			});
			m_add2ActiveQueryContextualizationsButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_addSingleSlider.png")));
			m_add2ActiveQueryContextualizationsButton.setToolTipText("Add to active query contextualizations as single slider.");
			addContextMenu(m_add2ActiveQueryContextualizationsButton, context);
			m_add2ActiveQueryContextualizationsButton.setMargin(new Insets(0, 0, 0, 0));
			m_add2ActiveQueryContextualizationsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					QueryContextContextualizationPanel.addContextSliderAllInstances(context);
				}
			});
			m_add2ActiveQueryContextualizationsOrthogonalButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_addDoubleSlider.png")));
			m_add2ActiveQueryContextualizationsOrthogonalButton.setToolTipText("Add to active query contextualizations as orthogonal slider. For this, select two queries.");
			addContextMenu(m_add2ActiveQueryContextualizationsOrthogonalButton, context);
			m_add2ActiveQueryContextualizationsOrthogonalButton.setMargin(new Insets(0, 0, 0, 0));
			m_add2ActiveQueryContextualizationsOrthogonalButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Switches the whole view into orthogonal selection with this row as the first
					// pick.
					selectOrthoContextMode(QueryContextListEntryComponent.this);
				}
			});
			m_secondAdd2ActiveQueryContextualizationsOrthogonalButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_add.png")));
			m_secondAdd2ActiveQueryContextualizationsOrthogonalButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// m_orthogonalButtonSelectedContext holds the first pick set by
					// firstSelectedOrthoMode; standardMode afterwards clears it and restores all
					// rows.
					QueryContextContextualizationPanel.addOrthogonalContextSliderAllInstances(m_orthogonalButtonSelectedContext, context);
					QueryContextConfigView.this.standardMode();
				}
			});
			// Re-runs the duplicate-name check whenever the bound name changes; other properties
			// are ignored.
			context.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					if (!evt.getPropertyName().equals("contextName"))
						return;
					String strContextNameFromUser = (String) evt.getNewValue();
					// The row is reset to normal for each other context with a different name and
					// turns red at the first equal one, then returns, so it ends red exactly when
					// some other context shares the name. Example: with contexts A, B and this row
					// renamed to B, the row is reset at A and turns red at B. If this is the only
					// context, the loop does no work and the state stays as it was.
					for (int i = 0; i < m_llContextList.size(); i++)
					{
						Context contextInList = (Context) m_llContextList.get(i);
						if (context != contextInList)
						{
							String strContextNameInList = contextInList.getContextName();
							if (strContextNameInList.equals(strContextNameFromUser))
							{
								m_contextNameJTextField.setForeground(Color.red);
								QueryContextListEntryComponent.this.m_editButton.setEnabled(false);
								m_add2ActiveQueryContextualizationsButton.setEnabled(false);
								m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(false);
								return;
							}
							{
								m_contextNameJTextField.setForeground(m_originTextFieldForegroundColor);
								QueryContextListEntryComponent.this.m_editButton.setEnabled(true);
								m_add2ActiveQueryContextualizationsButton.setEnabled(true);
								m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(true);
							}
						}
					}
				}
			});
			// Same check once at creation, so a row loaded with a duplicate name starts red; a
			// fresh row already has normal colors, so no reset branch is needed here.
			String strContextNameFromUser = context.getContextName();
			for (int i = 0; i < m_llContextList.size(); i++)
			{
				Context contextInList = (Context) m_llContextList.get(i);
				if (context != contextInList)
				{
					String strContextNameInList = contextInList.getContextName();
					if (strContextNameInList.equals(strContextNameFromUser))
					{
						m_contextNameJTextField.setForeground(Color.red);
						m_editButton.setEnabled(false);
						m_add2ActiveQueryContextualizationsButton.setEnabled(false);
						m_add2ActiveQueryContextualizationsOrthogonalButton.setEnabled(false);
						break;
					}
				}
			}
			m_firstQueryContextLabel.setFont(m_firstQueryContextLabel.getFont().deriveFont(Font.BOLD));

			TableLayoutUtil.setHVGap(0, 0);
			TableLayoutUtil.addTableLayout(this, "p");
			// The mode methods toggle these components by their columns through hideColumnOfCompo
			// and showColumnOfCompo.
			TableLayoutUtil.addCompo(this, m_contextNameJTextField, "f,c", "f");
			TableLayoutUtil.addCompo(this, m_firstQueryContextLabel, "f,c", "p");
			TableLayoutUtil.addCompo(this, m_secondAdd2ActiveQueryContextualizationsOrthogonalButton, "f,c", "p");
			TableLayoutUtil.addCompo(this, m_editButton, "f,c", "p");
			TableLayoutUtil.addCompo(this, m_add2ActiveQueryContextualizationsButton, "f,c", "p");
			TableLayoutUtil.addCompo(this, m_add2ActiveQueryContextualizationsOrthogonalButton, "f,c", "p");

			setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Color.gray));

			// Starts with the buttons hidden and the hover listener attached.
			standardMode();
		}

		/**
		 * Attaches the shared hover adapter to the name field and the three standard buttons
		 * unless it is already there. standardMode calls this each time, and a second registration
		 * would run the hover handlers twice per event.
		 */
		public void addButtonVisibilityMouseListener()
		{
			if (!Arrays.asList(m_contextNameJTextField.getMouseListeners()).contains(m_mouseAdapter))
				m_contextNameJTextField.addMouseListener(m_mouseAdapter);
			if (!Arrays.asList(m_editButton.getMouseListeners()).contains(m_mouseAdapter))
				m_editButton.addMouseListener(m_mouseAdapter);
			if (!Arrays.asList(m_add2ActiveQueryContextualizationsButton.getMouseListeners()).contains(m_mouseAdapter))
				m_add2ActiveQueryContextualizationsButton.addMouseListener(m_mouseAdapter);
			if (!Arrays.asList(m_add2ActiveQueryContextualizationsOrthogonalButton.getMouseListeners()).contains(m_mouseAdapter))
				m_add2ActiveQueryContextualizationsOrthogonalButton.addMouseListener(m_mouseAdapter);
		}

		/**
		 * Puts this row into edit mode: buttons and label hidden, name field red and focused with
		 * the caret at the end, and this context recorded as the one in edit. The hover listener
		 * comes off first, so leaving the row cannot hide columns or make the name field
		 * unfocusable during the edit.
		 */
		public void editQueryContextMode()
		{
			removeButtonVisibilityMouseListener();
			hideColumnOfCompo(m_editButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_firstQueryContextLabel);

			m_contextCurrentlyInEdit = context;
			m_contextNameJTextField.setBackground(java.awt.Color.RED);
			m_contextNameJTextField.requestFocus();
			m_contextNameJTextField.setCaretPosition(m_contextNameJTextField.getText().length());
		}

		/**
		 * Clears the view-wide edit marker before restoring standard mode, so
		 * isContextCurrentlyInEdit turns false again.
		 */
		public void endEditMode()
		{
			m_contextCurrentlyInEdit = null;
			standardMode();
		}

		/**
		 * Marks this row as the first pick of an orthogonal pair: only the first-context label
		 * shows, and the context is stored in m_orthogonalButtonSelectedContext for the second
		 * row's button.
		 */
		public void firstSelectedOrthoMode()
		{
			removeButtonVisibilityMouseListener();
			hideColumnOfCompo(m_editButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			showColumnOfCompo(m_firstQueryContextLabel);
			m_orthogonalButtonSelectedContext = context;
			m_contextNameJTextField.setBackground(SystemColor.control);
		}

		/**
		 * Detaches the hover adapter from the same four components that
		 * addButtonVisibilityMouseListener covers; removing an adapter that is not attached has no
		 * effect in AWT.
		 */
		public void removeButtonVisibilityMouseListener()
		{
			m_contextNameJTextField.removeMouseListener(m_mouseAdapter);
			m_editButton.removeMouseListener(m_mouseAdapter);
			m_add2ActiveQueryContextualizationsButton.removeMouseListener(m_mouseAdapter);
			m_add2ActiveQueryContextualizationsOrthogonalButton.removeMouseListener(m_mouseAdapter);
		}

		/**
		 * Shows only the pick-as-second button, so any row other than the first can complete the
		 * pair.
		 */
		public void secondSelectableOrthoMode()
		{
			removeButtonVisibilityMouseListener();
			hideColumnOfCompo(m_editButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			showColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_firstQueryContextLabel);
		}

		/**
		 * Resets the row to its idle look, with all buttons hidden until hover and a plain,
		 * non-focusable name field. It does not touch m_contextCurrentlyInEdit.
		 */
		public void standardMode()
		{
			addButtonVisibilityMouseListener();
			hideColumnOfCompo(m_editButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsButton);
			hideColumnOfCompo(m_add2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_secondAdd2ActiveQueryContextualizationsOrthogonalButton);
			hideColumnOfCompo(m_firstQueryContextLabel);
			// This field belongs to the view, so calling this on any single row clears the first
			// pick for all rows.
			m_orthogonalButtonSelectedContext = null;
			m_contextNameJTextField.setBackground(new JTextField().getBackground());
			m_contextNameJTextField.setFont(m_contextNameJTextField.getFont().deriveFont(Font.PLAIN));
			m_contextNameJTextField.setFocusable(false);
		}

	}

	/**
	 * Context whose row is in edit mode, or null when there is none; it decides whether the load
	 * button creates a new context or overwrites this one.
	 */
	protected Context																		m_contextCurrentlyInEdit						= null;

	/**
	 * Registered open views. The constructor refuses to build a second view while this set is
	 * non-empty, and a view leaves the set on a later displayability change.
	 */
	protected static java.util.HashSet<QueryContextConfigView>								m_hsQueryContextConfigViewInstances				= new HashSet<QueryContextConfigView>();

	/**
	 * Shared by all views and rows; null until getContextListStatic first runs.
	 */
	protected static LinkedListModel<Context>												m_llContextList									= null;

	/**
	 * Relative path resolved against the RCP base directory. getContextListStatic reads this
	 * constant directly, whereas saving goes through getPersistenceFilePath.
	 */
	protected static String																	PERSISTENCE_FILEPATH							= "./config/pluginStates/config/queryContextConfigView";

	private static final long																serialVersionUID								= 2679303031919657943L;

	/**
	 * Returns the shared list model, creating it once and filling it from the serialized file. The
	 * model exists before the file is read, so a missing file yields an empty model, and other
	 * read failures are logged and also return the model. Later calls return the cached model
	 * without reading the file again.
	 */
	public static LinkedListModel<Context> getContextListStatic()
	{

		try
		{
			if (m_llContextList != null)
				return m_llContextList;
			m_llContextList = new LinkedListModel<Context>();
			String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH);
			LinkedList<Context> tmpList = (LinkedList<Context>) FileUtilz.file2Object(strFileName);
			m_llContextList.addAll(tmpList);
			return m_llContextList;
		} catch (FileNotFoundException e)
		{
			return m_llContextList;
		} catch (Exception e)
		{
			Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
			return m_llContextList;
		}
	}

	public boolean isContextCurrentlyInEdit()
	{
		return m_contextCurrentlyInEdit != null;
	}

	/**
	 * Standalone launcher that shows the view in its own frame.
	 */
	public static void main(String[] args)
	{

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// Look-and-feel failures are ignored and the default stays.
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
				} catch (Exception e)
				{}

				JFrame frame = new JFrame("test");
				frame.setContentPane(new QueryContextConfigView());
				frame.pack();
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Row list bound to the shared model; created in init, so it stays null for a rejected second
	 * instance.
	 */
	protected ComponentList<Context, QueryContextListEntryComponent>	m_contextCompoList;

	/**
	 * Leaves edit mode or orthogonal selection; shown only in those modes.
	 */
	protected JButton																		m_cancelEditJButton;

	/**
	 * Shown in standard mode next to the load button, which then creates a new context.
	 */
	protected JLabel																		m_createNewLabel								= new JLabel("Create new from current query");

	/**
	 * Shown in edit mode, when the load button overwrites the context in edit.
	 */
	protected JLabel																		m_editContextLabel								= new JLabel("Edit context inside searching view");

	/**
	 * Creates a context from the searching view's current query, or overwrites the one in edit;
	 * hidden during orthogonal selection.
	 */
	protected JButton																		m_loadQueryJButton;

	protected Color																			m_originTextFieldBackgroundColor				= null;

	/**
	 * Normal name color that rows restore once a duplicate name is resolved; set by the most
	 * recently built row.
	 */
	protected Color																			m_originTextFieldForegroundColor				= null;

	/**
	 * First context chosen for an orthogonal slider pair; null outside that selection.
	 */
	protected Context																		m_orthogonalButtonSelectedContext				= null;

	/**
	 * Prompt shown during orthogonal selection.
	 */
	protected JLabel																		m_selectSecondOrthoLabel						= new JLabel("Select second orthogonal context");

	/**
	 * Registers the view, hooks the save-on-close listener and builds the UI, unless another view
	 * is already registered. Any throwable is logged rather than thrown, so construction yields a
	 * panel even if init fails.
	 */
	public QueryContextConfigView()
	{
		try
		{
			// ensure that only one instance of this view can
			// exist
			if (m_hsQueryContextConfigViewInstances.size() >= 1)
			{
				JOptionPane.showMessageDialog(this, "This view can only opened once.\nMaybe you have one opened in another perspective?", "Sorry", JOptionPane.WARNING_MESSAGE);
				// close itself
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{

						try
						{
							// Runs later because during construction the panel has no parent yet,
							// so it cannot find its frame.
							Container frameAncestor = SwingUtils.getWindowInternalFrameAncestor(QueryContextConfigView.this);
							frameAncestor.setVisible(false);
							if (frameAncestor instanceof JInternalFrame)
								((JInternalFrame) frameAncestor).setClosed(true);
						} catch (Exception e)
						{
							Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
						}
					}
				});
				// init is skipped, leaving this instance without content and with
				// m_contextCompoList null.
				return;
			}

			m_hsQueryContextConfigViewInstances.add(this);

			// Here the removement of this object from
			// m_hsQueryContextConfigViewInstances happens
			addHierarchyListener(new HierarchyListener() {
				// The first displayability change is the view becoming displayable; only later
				// changes are treated as closing.
				boolean	m_bFirstDISPLAYABILITY_CHANGE	= false;

				@Override
				public void hierarchyChanged(HierarchyEvent e)
				{
					// Exact comparison, so events whose flags combine this bit with others are
					// ignored.
					if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED)
					{
						if (!m_bFirstDISPLAYABILITY_CHANGE)
						{
							m_bFirstDISPLAYABILITY_CHANGE = true;
							return;
						}
						// Frees the single-instance slot and saves the shared list.
						m_hsQueryContextConfigViewInstances.remove(QueryContextConfigView.this);
						savePersistentData_local();
					}
				}
			});

			init();
		} catch (Throwable e)
		{
			Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}

	/**
	 * Gives the component a right-click menu whose only item deletes the given context after
	 * confirmation.
	 */
	protected void addContextMenu(Component component, final Context context2Delete)
	{
		final JPopupMenu contextMenu = new JPopupMenu();
		final JMenuItem deleteItem = new JMenuItem("delete");
		deleteItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int iFeedback = JOptionPane.showConfirmDialog(QueryContextConfigView.this, "The context '" + context2Delete.getContextName() + "' will be removed", "Really?", JOptionPane.YES_NO_OPTION);
				if (iFeedback != JOptionPane.YES_OPTION)
					return;
				// Removing the context from the shared model deletes it for every view, and its
				// sliders are removed from all contextualization panels too.
				getContextListStatic().remove(context2Delete);
				QueryContextContextualizationPanel.removeContextSlidersAllInstances(context2Delete);
			}
		});
		contextMenu.add(deleteItem);

		// The popup is checked on click, press and release because platforms differ in which of
		// these events is the popup trigger.
		component.addMouseListener(new MouseAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event. MouseAdapter#mouseClicked(java.awt.event .MouseEvent)
			 */
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.isPopupTrigger())
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Switches the view into edit mode for one row. That row enters edit mode, the other rows lose
	 * their hover listener so their buttons stay hidden, and the bottom row shows the load button,
	 * the edit label and cancel.
	 */
	protected void editQueryContextMode(QueryContextListEntryComponent contextListEntryComponent2Edit)
	{
		contextListEntryComponent2Edit.editQueryContextMode();
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList.getCurrentEntryComponents())
			if (entryCompo != contextListEntryComponent2Edit)
				entryCompo.removeButtonVisibilityMouseListener();

		showColumnOfCompo(m_loadQueryJButton);
		hideColumnOfCompo(m_createNewLabel);
		showColumnOfCompo(m_editContextLabel);
		showColumnOfCompo(m_cancelEditJButton);
		hideColumnOfCompo(m_selectSecondOrthoLabel);

	}

	/**
	 * Ends editing on the row, which clears m_contextCurrentlyInEdit, then resets every row and
	 * the bottom row.
	 */
	protected void endEditMode(QueryContextListEntryComponent contextListEntryComponent2Edit)
	{
		contextListEntryComponent2Edit.endEditMode();
		standardMode();
	}

	/**
	 * Factory the component list uses for each context; a subclass can override it to supply
	 * another row type.
	 */
	protected QueryContextListEntryComponent getComponentListEntryComponent(Context context)
	{
		return new QueryContextListEntryComponent(context);
	}

	protected Context getContextCurrentlyInEdit()
	{
		return m_contextCurrentlyInEdit;
	}

	/**
	 * Overridable save target, resolved against the RCP base directory by
	 * savePersistentData_local.
	 */
	protected String getPersistenceFilePath()
	{
		return PERSISTENCE_FILEPATH;
	}

	/**
	 * @see org.kafkaRCP.core.RCPPersistentPlugin#savePersistentData()
	 */
	@Override
	public String savePersistentData() throws Exception
	{
		// Contexts always go to the fixed file. The returned identifier is a fresh UID with
		// non-word characters turned into underscores, and loadPersistentData does not use it.
		savePersistentData_local();
		String strUID = new UID().toString().replaceAll("\\W", "_");
		return strUID;
	}

	/**
	 * Returns the query of the searching view in this view's perspective, with every
	 * BooleanQueryWithMetaData sub-query re-tagged with markerID queryContext. Returns null when
	 * no such view is open or when reading the query fails.
	 */
	protected GarviVikQuery getQueryFromCurrentSearchingView()
	{
		// look for open searching view
		ConfigurableSearchingView currentSearchingView = null;
		int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		// If several searching views are open, the last matching frame in the list wins.
		for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
			if (internalFrame.getContentPane() instanceof ConfigurableSearchingView)
				currentSearchingView = (ConfigurableSearchingView) internalFrame.getContentPane();

		if (currentSearchingView == null)
			return null;
		GarviVikQuery queryFromView;
		try
		{
			queryFromView = currentSearchingView.getQueryFromView();
			// savePersistentData_local passes the same queryContext string to extractContextDocs
			// when it collects documents to load.
			HashSet<Query> hsSubQueries = LuceneUtilz.getSubQueries(queryFromView.getLuceneQuery4Context());
			for (Query subQuery : hsSubQueries)
			{
				if (!(subQuery instanceof BooleanQueryWithMetaData))
					continue;
				((BooleanQueryWithMetaData) subQuery).removeMetaDataAttribute("markerID");
				((BooleanQueryWithMetaData) subQuery).addMetaDataValue("markerID", "queryContext");
			}
			return queryFromView;
		} catch (Exception e)
		{
			Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
		}
		return null;
	}

	/**
	 * Builds the row list over the shared model, the load and cancel buttons and the layout, then
	 * enters standard mode and adds the auto-save listener.
	 */
	protected void init() throws Throwable
	{
		m_contextCompoList = new ComponentList<Context, QueryContextListEntryComponent>() {
			private static final long	serialVersionUID	= -2873755880495716035L;

			@Override
			protected QueryContextListEntryComponent createEntryComponent(Context value)
			{
				return QueryContextConfigView.this.getComponentListEntryComponent(value);
			}
		};
		// Loads the shared model if no view has done so yet.
		m_contextCompoList.setData(getContextListStatic());
		m_contextCompoList.setBorder(BorderFactory.createLineBorder(Color.gray));

		// add buttons for loading new or editing a query context by taking
		// current state of the searching view
		m_loadQueryJButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_submit.png")));
		m_loadQueryJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Null when no searching view is open.
				GarviVikQuery currentSearchingViewQuery = getQueryFromCurrentSearchingView();
				// When nothing is in edit, a new context with an empty name is put first in the
				// list.
				if (getContextCurrentlyInEdit() == null)
				{
					// With a null query the context is still added; savePersistentData_local skips
					// contexts without a query.
					Context context4Query = query2Context(currentSearchingViewQuery);
					getContextListStatic().addFirst(context4Query);
					// The deferred block then looks up the new first row after this event and
					// gives its name field the focus, with the caret at the start for typing a
					// name.
					standardMode();
					// set text field in edit focused
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run()
						{

							((QueryContextListEntryComponent) m_contextCompoList.getEntryComponent(0)).m_contextNameJTextField.setFocusable(true);
							((QueryContextListEntryComponent) m_contextCompoList.getEntryComponent(0)).m_contextNameJTextField.requestFocus();
							((QueryContextListEntryComponent) m_contextCompoList.getEntryComponent(0)).m_contextNameJTextField.setCaretPosition(0);
						}
					});
					return;
				}

				// While editing, a missing query means there is nothing to overwrite, and edit
				// mode stays on.
				if (currentSearchingViewQuery == null)
					return;
				int confirmDialog = JOptionPane.showConfirmDialog(QueryContextConfigView.this, "The query context '" + getContextCurrentlyInEdit().getContextName() + "' will be overwritten. Proceed?", "Overwrite query context", JOptionPane.YES_NO_OPTION);
				if (confirmDialog != JOptionPane.YES_OPTION)
					return;
				getContextCurrentlyInEdit().setGarviVikQuery(currentSearchingViewQuery);
				// The row can be gone, for example after its context was deleted during the edit;
				// the edit marker is then cleared directly.
				QueryContextListEntryComponent entryComponent = (QueryContextListEntryComponent) m_contextCompoList.getEntryComponent(getContextCurrentlyInEdit());
				if (entryComponent != null)
					endEditMode(entryComponent);
				else
				{
					m_contextCurrentlyInEdit = null;
					standardMode();
				}
			}
		});
		m_cancelEditJButton = new JButton(new ImageIcon(QueryContextConfigView.class.getResource("icon_cancel.png")));
		m_cancelEditJButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// If no entry matches the context in edit, for example when there is none, the
				// edit state is cleared and the view is reset to standard mode.
				QueryContextListEntryComponent entryComponentInEdit = (QueryContextListEntryComponent) m_contextCompoList.getEntryComponent(getContextCurrentlyInEdit());
				if (entryComponentInEdit != null)
					endEditMode(entryComponentInEdit);
				else
				{
					m_contextCurrentlyInEdit = null;
					standardMode();
				}
			}
		});

		m_createNewLabel.setFont(m_createNewLabel.getFont().deriveFont(Font.BOLD));
		m_editContextLabel.setFont(m_editContextLabel.getFont().deriveFont(Font.BOLD));
		m_selectSecondOrthoLabel.setFont(m_selectSecondOrthoLabel.getFont().deriveFont(Font.BOLD));

		TableLayoutUtil.addTableLayout(this, "f");
		TableLayoutUtil.addCompo(this, new JScrollPane(m_contextCompoList), "f,f", "f");
		TableLayoutUtil.appendSeparatorRow(this);
		JPanel subPanelRow = TableLayoutUtil.appendSubPanelRow(this, "p", "p");
		subPanelRow.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		TableLayoutUtil.addCompo(subPanelRow, m_createNewLabel, "l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_editContextLabel, "l,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_selectSecondOrthoLabel, "l,c", "p");
		// Empty filler in the fill column pushes the two buttons to the right edge.
		TableLayoutUtil.addCompo(subPanelRow, new JPanel(), "r,c", "f");
		TableLayoutUtil.addCompo(subPanelRow, m_loadQueryJButton, "r,c", "p");
		TableLayoutUtil.addCompo(subPanelRow, m_cancelEditJButton, "r,c", "p");

		// Only the standard-mode label starts visible; standardMode below repeats this.
		hideColumnOfCompo(m_editContextLabel);
		hideColumnOfCompo(m_selectSecondOrthoLabel);
		hideColumnOfCompo(m_cancelEditJButton);

		setPreferredSize(new Dimension(350, 200));

		standardMode();
		// activate auto-save only after the init is done
		addHierarchyListener(new HierarchyListener() {
			// Same first-change skip as in the constructor; later changes save the list again.
			boolean	m_bFirstDISPLAYABILITY_CHANGE	= false;

			@Override
			public void hierarchyChanged(HierarchyEvent e)
			{
				if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED)
				{
					if (!m_bFirstDISPLAYABILITY_CHANGE)
					{
						m_bFirstDISPLAYABILITY_CHANGE = true;
						return;
					}
					savePersistentData_local();
				}
			}
		});
	}

	/**
	 * Wraps a query in a new context with an empty name, which the user then types into the
	 * focused field.
	 */
	protected Context query2Context(GarviVikQuery garviVikQuery)
	{
		Context context = new Context();
		context.setGarviVikQuery(garviVikQuery);
		context.setContextName("");
		return context;
	}

	/**
	 * Writes the shared list to the persistence file, logging rather than throwing on failure.
	 */
	public void savePersistentData_local()
	{
		try
		{
			String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(getPersistenceFilePath());
			LinkedList<Context> llTmp = new LinkedList<Context>();
			// The model is copied into a plain LinkedList, which is the object that gets
			// serialized.
			llTmp.addAll(getContextListStatic());
			// persist contained docs
			for (Context context : llTmp)
			{
				GarviVikQuery query2persist = context.getGarviVikQuery();
				if (query2persist == null)
					continue;
				// Documents are found by the queryContext string that
				// getQueryFromCurrentSearchingView writes as markerID, and each is loaded before
				// the list is written.
				for (GarviVikDocument doc : GarviVikQuery.extractContextDocs(query2persist.getLuceneQuery4Context(), "queryContext"))
					doc.load();
			}
			FileUtilz.object2File(llTmp, strFileName);
		} catch (Exception e)
		{
			Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}

	/**
	 * Starts orthogonal selection: the clicked row becomes the first pick, every other row offers
	 * the pick-as-second button, and the bottom row shows only the prompt and cancel.
	 */
	protected void selectOrthoContextMode(QueryContextListEntryComponent firstContextListEntryComponent)
	{
		firstContextListEntryComponent.firstSelectedOrthoMode();
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList.getCurrentEntryComponents())
			if (entryCompo != firstContextListEntryComponent)
				entryCompo.secondSelectableOrthoMode();

		hideColumnOfCompo(m_loadQueryJButton);
		hideColumnOfCompo(m_createNewLabel);
		hideColumnOfCompo(m_editContextLabel);
		showColumnOfCompo(m_cancelEditJButton);
		showColumnOfCompo(m_selectSecondOrthoLabel);

	}

	/**
	 * @see org.kafkaRCP.core.RCPPersistentPlugin#loadPersistentData(java.lang.String)
	 */
	@Override
	public void loadPersistentData(String strPersistenceID) throws Exception
	{}

	/**
	 * Loads the given query into the searching view in this view's perspective; with none open the
	 * user gets a message, and errors are logged.
	 */
	protected void setQuery2CurrentSearchingView(GarviVikQuery garviVikQuery)
	{
		try
		{
			// look for open searching view
			ConfigurableSearchingView currentSearchingView = null;
			int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
			for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
				if (internalFrame.getContentPane() instanceof ConfigurableSearchingView)
					currentSearchingView = (ConfigurableSearchingView) internalFrame.getContentPane();

			if (currentSearchingView == null)
			{
				JOptionPane.showMessageDialog(this, "There is no open search dialog. Please, open one and try again.");
				return;
			}

			currentSearchingView.setStateOutOfQuery(garviVikQuery);
		} catch (Exception e)
		{
			Logger.getLogger(QueryContextConfigView.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}

	/**
	 * Resets every row and shows the bottom row's create controls. It does not clear
	 * m_contextCurrentlyInEdit; callers leaving edit mode clear it themselves.
	 */
	protected void standardMode()
	{
		for (QueryContextListEntryComponent entryCompo : m_contextCompoList.getCurrentEntryComponents())
			entryCompo.standardMode();

		showColumnOfCompo(m_loadQueryJButton);
		showColumnOfCompo(m_createNewLabel);
		hideColumnOfCompo(m_editContextLabel);
		hideColumnOfCompo(m_cancelEditJButton);
		hideColumnOfCompo(m_selectSecondOrthoLabel);

	}

}
