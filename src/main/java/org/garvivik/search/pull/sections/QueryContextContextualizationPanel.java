/*
 * Shows one row per configured query context: a checkbox to enable it and a slider that sets its
 * weight from 0 to 200. For an orthogonal pair, a single slider trades the two contexts' weights
 * against each other. The list of configured rows is stored as context names in a config file; the
 * static add and remove methods update that file and then every live panel in the shared instance
 * set, and each panel holds its own SliderModel objects. Single and orthogonal models that share a
 * Context are tied together with PropertyConnectors so their weights move together.
 * getContextQuery turns the enabled rows into boosted SHOULD clauses tagged with metadata,
 * setStateOutOfQuery reads that metadata back to restore the rows, and toggling a checkbox reruns
 * the current searching view's search.
 */
package org.garvivik.search.pull.sections;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.adapter.BoundedRangeAdapter;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.common.collect.LinkedListModel;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.ui.SwingUtils;
import de.dfki.inquisitor.ui.componentList.ComponentList;
import de.dfki.inquisitor.ui.tablelayout.TableLayoutUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.garvivik.config.QueryContextConfigView;
import org.garvivik.core.Context;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;
import org.garvivik.util.lucene.basic.LuceneUtilz;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class QueryContextContextualizationPanel extends JPanel{

	/**
	 * Slider that can reach the searching view of its enclosing panel, so code holding only the
	 * slider can find the view to search with.
	 */
	public class QueryContextJSlider extends JSlider {


		private static final long serialVersionUID = 2850589457947657453L;


		public QueryContextJSlider(BoundedRangeModel brm) {
			super(brm);
		}
		public ConfigurableSearchingView getCurrentSearchingView(){

			return QueryContextContextualizationPanel.this.getCurrentSearchingView();
		}
	}

	/**
	 * Listens on the enable checkboxes; each toggle reruns the current view's search so the
	 * changed set of contexts takes effect.
	 */
	class SliderChangeListener implements ItemListener{

		@Override
		public void itemStateChanged(ItemEvent e) {


			try {


				ConfigurableSearchingView configurableSearchingView = QueryContextContextualizationPanel.this.getCurrentSearchingView();

				// There is nothing to search against when the panel sits in no perspective with a
				// searching view, or when that view has no result view yet.
				if(configurableSearchingView == null){
					return;
				}
				if(configurableSearchingView.getAssociatedResultView() == null){
					return;
				}

				// A view in refresh mode is skipped, so checkbox changes made while it refreshes
				// do not start another search.
				if(configurableSearchingView.isInViewRefreshMode()){
					return;
				}


				// Searches with the new-result-view mode off so the rerun updates the existing
				// result view, then restores the prior mode returned by the setter.
				boolean bOldMode = configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(false);

				configurableSearchingView.search();

				configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(bOldMode);

			} catch (Exception e1) {
				// Exceptions from the search are logged here rather than thrown into the Swing
				// event dispatch.
				Logger.getLogger(QueryContextContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", e1);
			}
		}
	}

	/**
	 * Model for a slider that splits weight between two contexts: contextWeight belongs to the
	 * main context and orthogonalContextWeight to the orthogonal one, which the connector made in
	 * createOrthogonalSliderComponent keeps at 200 minus contextWeight.
	 */
	protected static class OrthogonalSliderModel extends SliderModel {
		public static String PROPERTY_orthogonalContext = "orthogonalContext";
		public static final String PROPERTY_orthogonalContextWeight = "orthogonalContextWeight";
		private static final long serialVersionUID = -4933762109557433947L;

		Context orthogonalContext;
		/**
		 * This is only a starting value; once a row component is built, updateProperty2 overwrites
		 * it with 200 minus contextWeight.
		 */
		Integer orthogonalContextWeight = 100;

		/**
		 * Connectors from the inverted slider value to orthogonalContextWeight; they are released
		 * when the slider is removed so the discarded model stops receiving updates.
		 */
		HashSet<PropertyConnector> orthogonalWeightConnectors = new HashSet<PropertyConnector>();
		protected void addOrthogonalWeightConnector(PropertyConnector orthogonalWeightConnectors){
			this.orthogonalWeightConnectors.add(orthogonalWeightConnectors);
		}
		@Override
		public boolean sameContextNameAs(SliderModel o) {
			// A single model never matches an orthogonal one, and two orthogonal models match only
			// when both names match in the same order, so (A,B) and (B,A) differ.
			if(o instanceof OrthogonalSliderModel == false){
				return false;
			}
			return this.getContext().getContextName().equals(o.getContext().getContextName()) &&
					this.getOrthogonalContext().getContextName().equals(((OrthogonalSliderModel)o).getOrthogonalContext().getContextName());
		}
		public Context getOrthogonalContext() {
			return orthogonalContext;
		}

		@Override
		public SliderModel getPersistableCopy() {

			// Builds a detached copy with no connectors: the contexts are replaced by their own
			// persistable copies, and both weights and the enabled flag are copied, so the copy
			// can be stored in query metadata.
			OrthogonalSliderModel copy = new OrthogonalSliderModel();

			copy.setContextWeight(this.getContextWeight());
			copy.setContext(this.getContext().getPersistableCopy());
			copy.setOrthogonalContext(this.getOrthogonalContext().getPersistableCopy());
			copy.setOrthogonalContextWeight(this.getOrthogonalContextWeight());
			copy.setEnabled(this.isEnabled());

			return copy;
		}
		public Integer getOrthogonalContextWeight() {
			return orthogonalContextWeight;
		}
		protected HashSet<PropertyConnector> getOrthogonalWeightConnectors() {
			return orthogonalWeightConnectors;
		}
		public void setOrthogonalContext(Context orthogonalContext) {
			Object old = this.orthogonalContext;
			this.orthogonalContext = orthogonalContext;
			firePropertyChange(PROPERTY_orthogonalContext, old, orthogonalContext);
		}
		public void setOrthogonalContextWeight(Integer orthogonalContextWeight) {
			Object old = this.orthogonalContextWeight;
			this.orthogonalContextWeight = orthogonalContextWeight;
			firePropertyChange(PROPERTY_orthogonalContextWeight, old, this.orthogonalContextWeight);
		}


	}
	/**
	 * Mirrors a slider value around the maximum. With a maximum of 200, a slider at 150 reads as
	 * 50 and writing 50 stores 150 back, so the orthogonal weight falls as the main weight rises
	 * and the two sum to 200.
	 */
	protected class OrthogonalWeightConverter extends AbstractConverter{

		private static final long serialVersionUID = -5105870983241990262L;

		public OrthogonalWeightConverter(ValueModel subject) {
			super(subject);
		}

		@Override
		public Object convertFromSubject(Object subjectValue) {
			Integer iSubjectValue = (Integer)subjectValue;
			return QueryContextContextualizationPanel.m_iSliderMaxValue - iSubjectValue;
		}

		@Override
		public void setValue(Object newValue) {
			Integer iNewValue = (Integer)newValue;
			subject.setValue(QueryContextContextualizationPanel.m_iSliderMaxValue - iNewValue);
		}

	}




	/**
	 * Observable bean for one row: the JGoodies Model base supplies the property change support
	 * that BeanAdapter and PropertyConnector bind to, and each setter fires its change.
	 */
	protected static class SliderModel extends Model implements Comparable<SliderModel>{

		public static String PROPERTY_context = "context";
		public static final String PROPERTY_contextWeight = "contextWeight";
		public static String PROPERTY_enabled = "enabled";

		private static final long serialVersionUID = 3744212484781917247L;
		Context context;
		/**
		 * Rows start at full weight 200, which getContextQuery turns into boost 2.0, and start
		 * disabled.
		 */
		Integer contextWeight = QueryContextContextualizationPanel.m_iSliderMaxValue;
		boolean enabled = false;

		@Override
		public int compareTo(SliderModel o) {
			// Orders by main context name only, so an orthogonal and a single slider for the same
			// main context compare equal.
			return this.getContext().getContextName().compareTo(o.getContext().getContextName());
		}

		public boolean sameContextNameAs(SliderModel o) {
			// Paired with the override in OrthogonalSliderModel so that a single and an orthogonal
			// model never match, whichever side the call starts from.
			if(o instanceof OrthogonalSliderModel){
				return false;
			}else{
				return this.getContext().getContextName().equals(o.getContext().getContextName());
			}
		}

		public SliderModel getPersistableCopy() {

			// Detached copy for query metadata; the context is replaced by its persistable copy.
			SliderModel copy = new SliderModel();

			copy.setContextWeight(this.getContextWeight());
			copy.setContext(this.getContext().getPersistableCopy());
			copy.setEnabled(this.isEnabled());

			return copy;
		}
		public Context getContext() {
			return context;
		}
		public Integer getContextWeight() {
			return contextWeight;
		}
		public boolean isEnabled() {
			return enabled;
		}
		public void setContext(Context context) {
			Object old = this.context;
			this.context = context;
			firePropertyChange(PROPERTY_context, old, context);
		}

		public void setContextWeight(Integer contextWeight) {
			Object old = this.contextWeight;
			this.contextWeight = contextWeight;
			firePropertyChange(PROPERTY_contextWeight, old, this.contextWeight);
		}

		public void setEnabled(boolean enabled) {
			Object old = this.enabled;
			this.enabled = enabled;
			firePropertyChange(PROPERTY_enabled, old, this.enabled);
		}
	}
	/**
	 * Registry of live panels that the static add and remove methods update; a panel joins in init
	 * and leaves on its second displayability change.
	 */
	protected static HashSet<QueryContextContextualizationPanel> m_hsQueryContextContextualizationPanelInstances = new HashSet<QueryContextContextualizationPanel>();


	/**
	 * Upper end of every slider range and the reference for boosts: weight/200*2 maps 0..200 to
	 * boosts 0.0..2.0, with 100 giving 1.0.
	 */
	protected final static int m_iSliderMaxValue = 200;

	/**
	 * Relative path, resolved against the application base directory before reading or writing;
	 * the file holds only context names, not weights or enabled flags.
	 */
	protected static String PERSISTENCE_FILEPATH = "./config/pluginStates/search/queryContextContextualizationPanel.conf";

	private static final long serialVersionUID = 3060350242079499912L;
	/**
	 * Adds a single slider for the context to the config file and to every live panel, unless a
	 * single slider for that same Context instance is already configured. The check compares
	 * identity against contexts taken from the shared context list, so a different instance with
	 * the same name is not detected.
	 */
	public static void addContextSliderAllInstances(Context context){
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();


		for(SliderModel queryContextSliderModel: llConfiguredSliders){
			if(queryContextSliderModel instanceof OrthogonalSliderModel){
				continue;
			}
			if(queryContextSliderModel.getContext() == context){
				//context slider already exists
				return;
			}
		}


		// The file gets one model and each panel a fresh one of its own, because a model's
		// bindings and connectors belong to one panel.
		SliderModel sliderModel = new SliderModel();
		sliderModel.setContext(context);
		llConfiguredSliders.add(sliderModel);
		saveSettings(llConfiguredSliders);

		for(QueryContextContextualizationPanel queryContextContextualizationPanel: m_hsQueryContextContextualizationPanelInstances){
			SliderModel sliderModel4Panel = new SliderModel();
			sliderModel4Panel.setContext(context);
			queryContextContextualizationPanel.addContextSlider(sliderModel4Panel);
			SwingUtils.packWindowAncestorOf(queryContextContextualizationPanel);
		}
	}

	/**
	 * Adds an orthogonal slider pairing context1 with context2. If either context, compared by
	 * name, already appears on either side of an existing orthogonal slider, a warning dialog is
	 * shown and nothing changes.
	 */
	public static void addOrthogonalContextSliderAllInstances(Context context1, Context context2){
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();


		for(SliderModel sliderModel: llConfiguredSliders){
			if(sliderModel instanceof OrthogonalSliderModel == false){
				continue;
			}


			if(sliderModel.getContext().getContextName().equals(context1.getContextName()) ||
					((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName().equals(context1.getContextName())){

				JOptionPane.showMessageDialog(null, "'" + context1.getContextName() + "' is already part of an orthogonal slider", "Sorry",JOptionPane.WARNING_MESSAGE);
				return;
			}
			if(sliderModel.getContext().getContextName().equals(context2.getContextName()) ||
					((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName().equals(context2.getContextName())){

				JOptionPane.showMessageDialog(null, "'" + context2.getContextName() + "' is already part of an orthogonal slider", "Sorry",JOptionPane.WARNING_MESSAGE);
				return;
			}
		}


		// context1 is the main side, driven directly by the slider value, and context2 the
		// orthogonal side.
		OrthogonalSliderModel sliderModel = new OrthogonalSliderModel();
		sliderModel.setContext(context1);
		sliderModel.setOrthogonalContext(context2);
		llConfiguredSliders.add(sliderModel);
		saveSettings(llConfiguredSliders);



		for(QueryContextContextualizationPanel queryContextContextualizationPanel: m_hsQueryContextContextualizationPanelInstances){
			OrthogonalSliderModel sliderModel4Panel = new OrthogonalSliderModel();
			sliderModel4Panel.setContext(context1);
			sliderModel4Panel.setOrthogonalContext(context2);
			queryContextContextualizationPanel.addContextSlider(sliderModel4Panel);
			SwingUtils.packWindowAncestorOf(queryContextContextualizationPanel);
		}
	}


	/**
	 * Demo that opens a frame with one panel, adds three single sliders and an orthogonal slider
	 * pairing the second and third context. The panel registers itself in its constructor, so the
	 * static add calls reach it before the frame is packed; the calls also write these sliders to
	 * the config file.
	 */
	public static void main(String[] args) {

		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				try {
					// If the look and feel cannot be set, the failure is ignored and the default
					// is kept.
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
				} catch (Exception e) {
				}

				JFrame frame = new JFrame("test");
				frame.setContentPane(new QueryContextContextualizationPanel());
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

				Context context = new Context();
				context.setContextName("Medizinisch");
				QueryContextContextualizationPanel.addContextSliderAllInstances(context );


				Context context1 = new Context();
				context1.setContextName("Technisch");
				QueryContextContextualizationPanel.addContextSliderAllInstances(context1 );

				Context context2 = new Context();
				context2.setContextName("Maschinist");
				QueryContextContextualizationPanel.addContextSliderAllInstances(context2);


				QueryContextContextualizationPanel.addOrthogonalContextSliderAllInstances(context1, context2);


				frame.pack();
				frame.setVisible(true);

			}
		});
	}
	/**
	 * Removes the matching slider from the config file and from every live panel. Matching is by
	 * kind and Context identity, not by model object, so a model taken from one panel also finds
	 * the equivalent models in other panels and in the freshly loaded list.
	 */
	public static void removeContextSliderAllInstances(SliderModel sliderModel2Delete){
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();

		removeContextSliderFromList(sliderModel2Delete,llConfiguredSliders);
		saveSettings(llConfiguredSliders);

		for(QueryContextContextualizationPanel contextualizationPanel: m_hsQueryContextContextualizationPanelInstances){
			contextualizationPanel.removeContextSlider(sliderModel2Delete);
			SwingUtils.packWindowAncestorOf(contextualizationPanel);
		}

	}


	/**
	 * Removes every slider that uses the given Context instance, whether single, main side or
	 * orthogonal side, from the file and from every panel.
	 */
	public static void removeContextSlidersAllInstances(Context context2Delete){
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();

		removeContextSlidersFromList(context2Delete,llConfiguredSliders);
		saveSettings(llConfiguredSliders);


		for(QueryContextContextualizationPanel contextualizationPanel: m_hsQueryContextContextualizationPanelInstances){
			contextualizationPanel.removeContextSliders(context2Delete);
			SwingUtils.packWindowAncestorOf(contextualizationPanel);
		}

	}
	/**
	 * This panel's row models in display order; getContextQuery, setStateOutOfQuery, reset and the
	 * popup actions all iterate this list.
	 */
	LinkedListModel<SliderModel> m_llQueryContextSliderModelList = new LinkedListModel<SliderModel>();
	/**
	 * Row list that builds a component for each model and keeps the first and last columns of all
	 * rows at one width so the sliders line up.
	 */
	ComponentList<SliderModel, Component> m_queryContextList= new ComponentList<SliderModel, Component>(ComponentList.Orientation.VERTICAL){


		private static final long serialVersionUID = 2996421515160331913L;
		// Checkbox and right-hand label for each model, kept only to equalize column widths.
		HashMap<SliderModel, Component> m_firstRowComponentsWithSameWidth = new HashMap<SliderModel, Component>();
		HashMap<SliderModel, Component> m_lastRowComponentsWithSameWidth = new HashMap<SliderModel, Component>();

		@Override
		protected Component createEntryComponent(SliderModel value) {

			Component entryComponent;
			if(value instanceof OrthogonalSliderModel){
				entryComponent = createOrthogonalSliderComponent((OrthogonalSliderModel) value);
			}else{
				entryComponent = createSingleSliderComponent(value);
			}



			// Widens every first-column component to the widest one; for example, checkboxes of
			// preferred widths 80 and 120 both become 120. The new row is already in the map, so
			// it takes part.
			int iMaxWidth = 0;
			for(Component compo: m_firstRowComponentsWithSameWidth.values()){
				iMaxWidth = (int) Math.max(iMaxWidth, compo.getPreferredSize().getWidth());
			}

			for(Component compo: m_firstRowComponentsWithSameWidth.values()){
				compo.setPreferredSize(new Dimension(iMaxWidth, compo.getPreferredSize().height));
			}

			// The same is done for the last column: orthogonal rows put a context name label there
			// and single rows a blank label, so both kinds end with the same right margin.
			iMaxWidth = 0;
			for(Component compo: m_lastRowComponentsWithSameWidth.values()){
				iMaxWidth = (int) Math.max(iMaxWidth, compo.getPreferredSize().getWidth());
			}

			for(Component compo: m_lastRowComponentsWithSameWidth.values()){
				compo.setPreferredSize(new Dimension(iMaxWidth, compo.getPreferredSize().height));
			}

			// Refreshes the whole list so the changed preferred sizes are laid out again.
			SwingUtilities.updateComponentTreeUI(this);
			return entryComponent;
		}
		// Row for an orthogonal pair: the orthogonal context's name on the checkbox at the left,
		// then the slider, then the main context's name label at the right. The slider value is
		// contextWeight, so moving right favours the main context and moving left favours the
		// orthogonal one.
		protected Component createOrthogonalSliderComponent(OrthogonalSliderModel orthogonalSliderModel) {
			Context context = orthogonalSliderModel.getContext();
			Context orthogonalContext = orthogonalSliderModel.getOrthogonalContext();
			// The adapters observe their beans, so later renames of the context and model changes
			// reach the bound label, slider and checkbox.
			BeanAdapter<Context> beanAdapter4Context = new BeanAdapter<Context>(context, true);
			BeanAdapter<SliderModel> beanAdapter4SliderModel = new BeanAdapter<SliderModel>(orthogonalSliderModel, true);





			JPanel thePanel = new JPanel();
			TableLayoutUtil.addTableLayout(thePanel, "p");



			ValueModel valueModel4ContextName = beanAdapter4Context.getValueModel("contextName");
			JLabel contextNameLabel = BasicComponentFactory.createLabel(valueModel4ContextName);

			ValueModel valueModel4Weight = beanAdapter4SliderModel.getValueModel("contextWeight");
			// Extent 0 and range 0..200, so the slider reads and writes contextWeight directly.
			BoundedRangeAdapter adapterModel4Slider =  new BoundedRangeAdapter(valueModel4Weight, 0, 0, m_iSliderMaxValue);
			JSlider contextWeightSlider = new QueryContextJSlider(adapterModel4Slider){

				private static final long serialVersionUID = 8550622504321591366L;

				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = ( Graphics2D ) g;
					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
					g.setColor(Color.gray);

					int[] xPoints;
					int[] yPoints;


					// Draws two opposing gray wedges behind the slider. The upper one, centred 4
					// px above the middle, runs from a point at x=40 to 10 px tall at the right
					// end; the lower one, centred 4 px below, is 10 px tall at x=10 and narrows to
					// a point 40 px short of the right end. Together they show weight growing
					// toward each side's context.
					xPoints = new int[]{40, this.getWidth() - 11, this.getWidth() - 11};
					int iMiddleY = this.getHeight()/2;
					yPoints = new int[]{iMiddleY - 4, iMiddleY - 5 -4, iMiddleY + 5 - 4};

					g2.fillPolygon(xPoints, yPoints, 3);

					xPoints = new int[]{10,10, this.getWidth() - 11-40 };
					yPoints = new int[]{iMiddleY - 5 + 4, iMiddleY + 5 + 4, iMiddleY + 4};

					g2.fillPolygon(xPoints, yPoints, 3);



					// The wedges are painted before the slider so its thumb and ticks are drawn
					// over them.
					super.paintComponent(g);
				}
			};
			addContextMenu(contextWeightSlider, orthogonalSliderModel);
			contextWeightSlider.setOrientation(JSlider.HORIZONTAL);
			// The track is hidden so the painted wedges stand in for it.
			contextWeightSlider.setPaintTrack(false);
			contextWeightSlider.addChangeListener(new QueryContextSliderChangeListener());

			// Connects the inverted weight, 200 minus contextWeight, to orthogonalContextWeight
			// and pushes the current value once, so the orthogonal weight is correct from the
			// start; with contextWeight 200 it becomes 0. The connector is kept on the model so
			// that removing the slider can release it.
			PropertyConnector orthogonalWeightConnector = PropertyConnector.connect(new OrthogonalWeightConverter(valueModel4Weight),"value",orthogonalSliderModel,QueryContextContextualizationPanel.OrthogonalSliderModel.PROPERTY_orthogonalContextWeight);
			orthogonalWeightConnector.updateProperty2();
			orthogonalSliderModel.addOrthogonalWeightConnector(orthogonalWeightConnector);




			ValueModel valueModel4CheckBox = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_enabled);
			JCheckBox contextEnabledCheckBox = BasicComponentFactory.createCheckBox(valueModel4CheckBox, "");
			addContextMenu(contextEnabledCheckBox, orthogonalSliderModel);





			// The checkbox text follows the orthogonal context's name; the explicit setText
			// supplies the starting text, since this connector is not updated here.
			PropertyConnector.connect(contextEnabledCheckBox, "text", orthogonalContext, "contextName");
			contextEnabledCheckBox.setText(orthogonalContext.getContextName());



			// The slider and label grey out with the model's enabled flag, which the checkbox
			// writes through its binding.
			PropertyConnector.connect(orthogonalSliderModel, SliderModel.PROPERTY_enabled, contextWeightSlider, "enabled");
			PropertyConnector.connect(orthogonalSliderModel, SliderModel.PROPERTY_enabled, contextNameLabel, "enabled");

			contextEnabledCheckBox.setSelected(false);
			contextWeightSlider.setEnabled(false);
			contextNameLabel.setEnabled(false);

			// The listener is registered after the initial setSelected, so building the row does
			// not trigger a search.
			contextEnabledCheckBox.addItemListener(new SliderChangeListener());

			TableLayoutUtil.addCompo(thePanel, contextEnabledCheckBox, "c,c", "p");
			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");
			TableLayoutUtil.addCompo(thePanel, contextWeightSlider, "f,c", "f");
			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");
			TableLayoutUtil.addCompo(thePanel, contextNameLabel, "c,c", "p");




			thePanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));



			// Records this row's outer columns for the width equalization in createEntryComponent.
			m_firstRowComponentsWithSameWidth.put(orthogonalSliderModel, contextEnabledCheckBox);
			m_lastRowComponentsWithSameWidth.put(orthogonalSliderModel, contextNameLabel);
			return thePanel;
		}
		// Row for one context: a checkbox named after the context, the slider, and a blank label
		// that keeps the last column as wide as in orthogonal rows.
		protected Component createSingleSliderComponent(SliderModel value) {
			Context valueContext = value.getContext();
			BeanAdapter<SliderModel> beanAdapter4SliderModel = new BeanAdapter<SliderModel>(value, true);





			JPanel thePanel = new JPanel();

			TableLayoutUtil.addTableLayout(thePanel, "p");



			ValueModel valueModel4Weight = beanAdapter4SliderModel.getValueModel("contextWeight");
			JSlider contextWeightSlider = new QueryContextJSlider(new BoundedRangeAdapter(valueModel4Weight, 0, 0, m_iSliderMaxValue)){

				private static final long serialVersionUID = 8550622504321591366L;

				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = ( Graphics2D ) g;
					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
					g.setColor(Color.gray);

					int[] xPoints;
					int[] yPoints;

					{
						// One gray wedge from a point at x=10 to 10 px tall at the right end,
						// showing weight growing to the right.
						xPoints = new int[]{10, this.getWidth() - 11, this.getWidth() - 11};
						int iMiddleY = this.getHeight()/2;
						yPoints = new int[]{iMiddleY, iMiddleY -5 , iMiddleY + 5};

						g2.fillPolygon(xPoints, yPoints, 3);
					}


					super.paintComponent(g);
				}
			};
			addContextMenu(contextWeightSlider, value);
			contextWeightSlider.setOrientation(JSlider.HORIZONTAL);
			contextWeightSlider.setPaintTrack(false);
			contextWeightSlider.addChangeListener(new QueryContextSliderChangeListener());



			ValueModel valueModel4CheckBox = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_enabled);
			JCheckBox contextEnabledCheckBox = BasicComponentFactory.createCheckBox(valueModel4CheckBox, "");





			addContextMenu(contextEnabledCheckBox, value);
			// The checkbox text follows the context's name; setText supplies the starting value.
			PropertyConnector.connect(contextEnabledCheckBox, "text", valueContext, "contextName");
			contextEnabledCheckBox.setText(valueContext.getContextName());
			// The slider greys out with the model's enabled flag.
			PropertyConnector.connect(value,  QueryContextContextualizationPanel.OrthogonalSliderModel.PROPERTY_enabled, contextWeightSlider, "enabled");
			contextEnabledCheckBox.setSelected(false);
			contextWeightSlider.setEnabled(false);
			// As in orthogonal rows, this is added after the initial state is set so building the
			// row starts no search.
			contextEnabledCheckBox.addItemListener(new SliderChangeListener());

			TableLayoutUtil.addCompo(thePanel, contextEnabledCheckBox, "c,c", "p");
			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");
			TableLayoutUtil.addCompo(thePanel, contextWeightSlider, "f,c", "f");
			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");
			
			
			JLabel lastLabel = new JLabel(" ");
			TableLayoutUtil.addCompo(thePanel, lastLabel, "c,c", "p");




			thePanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));



			m_firstRowComponentsWithSameWidth.put(value, contextEnabledCheckBox);
			m_lastRowComponentsWithSameWidth.put(value, lastLabel);

			// Forces the model off to match the unchecked box and the disabled slider.
			value.setEnabled(false);
			return thePanel;
		}
	};



	/**
	 * init registers the panel and fills it from the config file.
	 */
	public QueryContextContextualizationPanel() {
		super();
		init();
	}
	/**
	 * Attaches a popup menu to a row control. Delete removes this slider from the file and every
	 * panel after confirmation; enable all and disable all switch only the rows of this panel.
	 */
	protected void addContextMenu(Component component, SliderModel sliderModel2Delete) {
		final JPopupMenu contextMenu = new JPopupMenu();

		JMenuItem deleteItem = new JMenuItem("delete");

		deleteItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// For an orthogonal slider the dialog names both contexts, for example 'Technisch,
				// Maschinist'.
				String strSliderName = sliderModel2Delete.getContext().getContextName();
				if(sliderModel2Delete instanceof OrthogonalSliderModel){
					strSliderName += ", " + ((OrthogonalSliderModel)sliderModel2Delete).getOrthogonalContext().getContextName();
				}

				int iFeedback = JOptionPane.showConfirmDialog(QueryContextContextualizationPanel.this, "The slider for '" + strSliderName + "' will be removed", "Really?", JOptionPane.YES_NO_OPTION);
				if(iFeedback != JOptionPane.YES_OPTION){
					return;
				}
				removeContextSliderAllInstances(sliderModel2Delete);

				for(QueryContextContextualizationPanel contextualizationPanel: m_hsQueryContextContextualizationPanelInstances){
					SwingUtils.packWindowAncestorOf(contextualizationPanel);
				}
			}
		});

		contextMenu.add(deleteItem);


		JMenuItem enableAllItem = new JMenuItem("enable all query contextualizations");

		enableAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				for(SliderModel sliderModel: m_llQueryContextSliderModelList){
					sliderModel.setEnabled(true);
				}
			}
		});

		contextMenu.add(enableAllItem);


		JMenuItem disableAllItem = new JMenuItem("disable all query contextualizations");

		disableAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				for(SliderModel sliderModel: m_llQueryContextSliderModelList){
					sliderModel.setEnabled(false);
				}
			}
		});

		contextMenu.add(disableAllItem);


		component.addMouseListener(new MouseAdapter() {
			// The popup trigger is checked on press, release and click, because platforms differ
			// in which mouse event carries it.
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					contextMenu.show(e.getComponent(), e.getX(), e.getY());                   
				}
			}
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					contextMenu.show(e.getComponent(), e.getX(), e.getY());                   
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					contextMenu.show(e.getComponent(), e.getX(), e.getY());                   
				}
			}
		});
	}
	/**
	 * Adds a model to this panel and ties its weight to any model here that shares a Context
	 * instance, so a single slider and the matching side of an orthogonal slider move together.
	 * The config file is not touched.
	 */
	protected SliderModel addContextSlider(SliderModel sliderModel){
		Context context = sliderModel.getContext();
		if (sliderModel instanceof OrthogonalSliderModel == false){
			// For a single model, only the first orthogonal slider holding its context is linked;
			// addOrthogonalContextSliderAllInstances refuses a context, by name, that is already
			// in an orthogonal slider.
			OrthogonalSliderModel orthogonalSliderModelWithOurContext = null;
			for(SliderModel queryContextSliderModel:m_llQueryContextSliderModelList){
				if(queryContextSliderModel instanceof OrthogonalSliderModel && (queryContextSliderModel.getContext() ==context || ((OrthogonalSliderModel)queryContextSliderModel).getOrthogonalContext() == context)){
					orthogonalSliderModelWithOurContext = (OrthogonalSliderModel) queryContextSliderModel;
					break;
				}
			}

			if( orthogonalSliderModelWithOurContext != null){
				// The main context links to contextWeight and the orthogonal side to
				// orthogonalContextWeight; when the orthogonal slider (A,B) moves to 150, a single
				// slider for B follows at 50.
				if(orthogonalSliderModelWithOurContext.getContext() == context){
					PropertyConnector.connect(orthogonalSliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_contextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}else{
					PropertyConnector.connect(orthogonalSliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_orthogonalContextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}
			}



		}else{
			// For an orthogonal model, every single slider here for either of its contexts is
			// linked the same way.
			Context otContext = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext();
			LinkedList<SliderModel> llSliderModelsWithOurContext = new LinkedList<SliderModel>();

			for(SliderModel existingSliderModel:m_llQueryContextSliderModelList){
				if((existingSliderModel instanceof OrthogonalSliderModel == false) &&(existingSliderModel.getContext() ==context || existingSliderModel.getContext()  == otContext)){
					llSliderModelsWithOurContext.add(existingSliderModel);
				}
			}

			for(SliderModel sliderModelWithOurContext:llSliderModelsWithOurContext){
				if(sliderModelWithOurContext.getContext() == context){
					PropertyConnector.connect(sliderModelWithOurContext, SliderModel.PROPERTY_contextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}else{
					PropertyConnector.connect(sliderModelWithOurContext, SliderModel.PROPERTY_contextWeight, sliderModel, OrthogonalSliderModel.PROPERTY_orthogonalContextWeight);
				}
			}

		}

		m_llQueryContextSliderModelList.add(sliderModel);

		return sliderModel;
	}

	/**
	 * Builds a boolean query with one SHOULD clause per enabled context, boosted by slider weight,
	 * and returns null when no enabled context yields a query.
	 */
	public Query getContextQuery(){

		BooleanQueryWithMetaData overAllQuery = new BooleanQueryWithMetaData();

		overAllQuery.addMetaDataValue("source", "QueryContextContextualizationPanel");

		for(SliderModel sliderModel:m_llQueryContextSliderModelList){
			if(sliderModel.isEnabled() == false){
				continue;
			}
			Context context = sliderModel.getContext();
			Query contextQuery = context.getGarviVikQuery().getLuceneQuery4All();


			// Boost is weight/200*2: weight 150 gives 1.5, 200 gives 2.0 and 0 gives 0.
			float fBoost = (((float)sliderModel.getContextWeight())/m_iSliderMaxValue) * 2;
			if(contextQuery != null){
				/*Overwrite old query boost before adding to the overall query*/
				contextQuery.setBoost(fBoost);
				overAllQuery.add(contextQuery, BooleanClause.Occur.SHOULD);
			}
			if(sliderModel instanceof OrthogonalSliderModel){
				Context orthogonalContext = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext();
				Query orthogonalContextQuery = orthogonalContext.getGarviVikQuery().getLuceneQuery4All();



				// This is the same scale written as weight/100. The orthogonal side at 50 gives
				// 0.5, so with a main weight of 150 the pair gets boosts 1.5 and 0.5.
				fBoost = ((((OrthogonalSliderModel)sliderModel).getOrthogonalContextWeight()))/(m_iSliderMaxValue/2.0f);
				if(orthogonalContextQuery != null){
					/*Overwrite old query boost before adding to the overall query*/
					orthogonalContextQuery.setBoost(fBoost);
					overAllQuery.add(orthogonalContextQuery, BooleanClause.Occur.SHOULD);
				}
			}
			// Stores a detached copy of each enabled model so setStateOutOfQuery can restore the
			// rows later; the copy is added even when the context produced no query.
			overAllQuery.addMetaDataValue("aktiveContextSliderModel", sliderModel.getPersistableCopy());
		}


		// Metadata alone does not make a query, so with no clauses the caller gets null.
		if(overAllQuery.getClauses().length == 0){
			return null;
		}
		return overAllQuery;
	}

	/**
	 * Restores enabled flags and weights from a query built by getContextQuery: it finds the
	 * tagged sub-queries, reads the stored model copies and applies each to every row with the
	 * same context names. Rows not named in the query keep their state.
	 */
	public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent) {

		Query luceneQuery4Sorting = garvivikQuery2Represent.getLuceneQuery4Context();
		HashSet<Query> subQueries = LuceneUtilz.getSubQueries(luceneQuery4Sorting);

		for(Query subQuery: subQueries){
			if(!(subQuery instanceof BooleanQueryWithMetaData)){
				continue;
			}
			BooleanQueryWithMetaData booleanSubQuery = (BooleanQueryWithMetaData)subQuery;
			Collection<Object> sourceVals = booleanSubQuery.getMetaDataValues("source");

			// Only sub-queries whose first source value is this panel's tag are used.
			if(!((sourceVals != null) && (sourceVals.size() != 0) && sourceVals.iterator().next().equals("QueryContextContextualizationPanel"))){
				continue;
			}

			Collection<Object> activeContextSliderModelz = booleanSubQuery.getMetaDataValues("aktiveContextSliderModel");

			for(Object activeContextSliderModel: activeContextSliderModelz ){

				// The metadata holds the copies added in getContextQuery, so the cast holds for
				// queries built there.
				SliderModel activeSliderModel = (SliderModel)activeContextSliderModel;

				for(SliderModel guiSliderModel: m_llQueryContextSliderModelList){
					if(guiSliderModel.sameContextNameAs(activeSliderModel)){
						guiSliderModel.setEnabled(activeSliderModel.isEnabled());
						guiSliderModel.setContextWeight(activeSliderModel.getContextWeight());
					}
				}
			}

		}
	}

	/**
	 * Finds the searching view in the same perspective as this panel. It returns null when the
	 * panel is in no perspective, and takes the last matching frame if there are several.
	 */
	public ConfigurableSearchingView getCurrentSearchingView(){


		ConfigurableSearchingView currentSearchingView = null;

		int  iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		if(iPerspectiveIndex < 0){
			return null;
		}

		for(JInternalFrame internalFrame: KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex)){
			if(internalFrame.getContentPane() instanceof ConfigurableSearchingView){
				ConfigurableSearchingView searchingView2Check = (ConfigurableSearchingView) internalFrame.getContentPane();
				currentSearchingView = searchingView2Check;
			}
		}


		return currentSearchingView;
	}

	protected void init() {
		// Registers the panel for the static updates, then fills it with the sliders stored in the
		// config file.
		TableLayoutUtil.addTableLayout(this, "p");


		m_queryContextList.setData(m_llQueryContextSliderModelList);
		TableLayoutUtil.addCompo(this, m_queryContextList, "f,f", "f");


		m_hsQueryContextContextualizationPanelInstances.add(this);


		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();
		for(SliderModel configSlider: llConfiguredSliders){
			addContextSlider(configSlider);
		}

		this.addHierarchyListener(new HierarchyListener() {

			// Per-panel flag; events whose flags include anything besides DISPLAYABILITY_CHANGED
			// fail the exact comparison and are ignored.
			boolean m_bFirstDISPLAYABILITY_CHANGE = false;
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// the first displayability change is the panel being shown; a later one unregisters it
				if(  e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED){

					if(m_bFirstDISPLAYABILITY_CHANGE == false){
						m_bFirstDISPLAYABILITY_CHANGE = true;
					}else{

						m_hsQueryContextContextualizationPanelInstances.remove(QueryContextContextualizationPanel.this);				
					}
				}
			}
		});
	}
	/**
	 * Reads the configured sliders and resolves each stored name against the shared context list.
	 * Entries whose main context no longer exists are dropped and the file is rewritten without
	 * them, while an entry whose orthogonal name no longer resolves becomes a single slider. A
	 * missing file yields an empty list; other errors are logged and whatever was read so far is
	 * returned.
	 */
	public static LinkedList<SliderModel> loadConfiguredSliders() {
		LinkedList<SliderModel> llSliderModels = new LinkedList<SliderModel>();
		try {
			MultiValueConfiguration conf = new MultiValueConfiguration(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH)));


			LinkedListModel<Context> contextList = QueryContextConfigView.getContextListStatic();

			boolean bSomeWasDeleted = false;

			Collection<MultiValueConfiguration> queryContextConfigurations = conf.getAllAsConfiguration("queryContext");
			for(MultiValueConfiguration queryContextConfig: queryContextConfigurations){
				String strContextName = queryContextConfig.getUniqueAsString("contextName");

				// This may be null, which is checked before matching.
				String strOrthogonalContextName = queryContextConfig.getFirstAsString("orthogonalContextName");

				Context context = null;
				Context orthogonalContext = null;
				// If several contexts share a name, the last one in the list wins.
				for(Context queryContext: contextList){
					if(queryContext.getContextName().equals(strContextName)){
						context = queryContext;
					}
					if(strOrthogonalContextName != null && queryContext.getContextName().equals(strOrthogonalContextName)){
						orthogonalContext = queryContext;
					}
				}
				if(context == null){
					Logger.getLogger(QueryContextContextualizationPanel.class.getName()).warning("Context '" + strContextName + "' was deleted.");
					bSomeWasDeleted = true;
					continue; // context was deleted.
				}else{
					if(orthogonalContext == null){
						SliderModel sliderModel = new SliderModel();
						sliderModel.setContext(context);
						llSliderModels.add(sliderModel);
					}else{
						OrthogonalSliderModel sliderModel = new OrthogonalSliderModel();
						sliderModel.setContext(context);
						sliderModel.setOrthogonalContext(orthogonalContext);
						llSliderModels.add(sliderModel);
					}
				}

			}
			if(bSomeWasDeleted){
				// Rewrites the file so the dropped entries are not reported again on the next
				// load.
				saveSettings(llSliderModels);
			}
		} catch (FileNotFoundException ef) {

		} catch (Exception e) {
			Logger.getLogger(QueryContextContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", e);
		}

		return llSliderModels;
	}
	/**
	 * Removes the first entry that matches by kind and Context identity, then stops; the break
	 * also keeps the for-each from going on over the changed list. For an orthogonal match, the
	 * connectors held by the removed entry are released.
	 */
	protected static void removeContextSliderFromList(SliderModel sliderModel2Delete,LinkedList<SliderModel> listWhere2RemoveFrom) {
		for(SliderModel sliderModel:listWhere2RemoveFrom){
			if(sliderModel2Delete instanceof OrthogonalSliderModel){
				if(sliderModel instanceof OrthogonalSliderModel == false){
					continue;
				}
				OrthogonalSliderModel orthoSliderModel2Delete = (OrthogonalSliderModel)sliderModel2Delete;
				OrthogonalSliderModel orthoSliderModel = (OrthogonalSliderModel)sliderModel;

				if(orthoSliderModel2Delete.getContext() != orthoSliderModel.getContext() || orthoSliderModel2Delete.getOrthogonalContext() != orthoSliderModel.getOrthogonalContext()){
					continue;
				}

				listWhere2RemoveFrom.remove(sliderModel);

				/*eliminate hard connections from the contexts to this model*/
				for( PropertyConnector orthoWeightConnector: orthoSliderModel.getOrthogonalWeightConnectors()){
					orthoWeightConnector.release();
				}


			}else{
				if(sliderModel instanceof OrthogonalSliderModel){
					continue;
				}
				if(sliderModel2Delete.getContext() != sliderModel.getContext()){
					continue;
				}

				listWhere2RemoveFrom.remove(sliderModel);
			}

			break;
		}
	}
	protected void removeContextSlider(SliderModel sliderModel2Delete) {
		removeContextSliderFromList(sliderModel2Delete, m_llQueryContextSliderModelList);
	}
	/**
	 * Iterates over a copy so entries can be removed during the loop. Every model whose main or
	 * orthogonal context is the given instance is removed, and connectors are released in the
	 * orthogonal-side case.
	 */
	protected static void removeContextSlidersFromList(Context context2Delete,LinkedList<SliderModel> listWhere2RemoveFrom) {

		for(SliderModel sliderModel:new LinkedList<SliderModel>(listWhere2RemoveFrom)){

			if( sliderModel.getContext() == context2Delete){
				listWhere2RemoveFrom.remove(sliderModel);
			}
			if(sliderModel instanceof OrthogonalSliderModel){
				if(((OrthogonalSliderModel)sliderModel).getOrthogonalContext() == context2Delete){
					listWhere2RemoveFrom.remove(sliderModel);
					for( PropertyConnector orthoWeightConnector: ((OrthogonalSliderModel)sliderModel).getOrthogonalWeightConnectors()){
						orthoWeightConnector.release();
					}
				}

			}
		}



	}
	protected void removeContextSliders(Context context2Delete) {
		removeContextSlidersFromList(context2Delete, m_llQueryContextSliderModelList);
	}
	/**
	 * Sets every row of this panel to full weight 200 and disabled; the config file is not
	 * changed.
	 */
	public void reset() {
		for(SliderModel sliderModel: m_llQueryContextSliderModelList){
			sliderModel.setContextWeight(m_iSliderMaxValue);
			sliderModel.setEnabled(false);
		}

	}
	/**
	 * Rewrites the whole config file from the list: one queryContext block per model with its
	 * context name, plus the orthogonal name for orthogonal models. Weights and enabled flags are
	 * not stored, and errors are logged.
	 */
	public static void saveSettings(LinkedList<SliderModel> llSliderModels) {
		try {
			MultiValueConfiguration conf = new MultiValueConfiguration();



			for(SliderModel sliderModel: llSliderModels){


				MultiValueConfiguration queryContextsConf = new MultiValueConfiguration();
				conf.add("queryContext", queryContextsConf);

				String strContextName = sliderModel.getContext().getContextName();
				queryContextsConf.add("contextName", strContextName);

				if(sliderModel instanceof OrthogonalSliderModel){
					String strOrthogonalContextName = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName();
					queryContextsConf.add("orthogonalContextName", strOrthogonalContextName);
				}


			}
			conf.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH));
		} catch (Exception e) {
			Logger.getLogger(QueryContextContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", e);
		}
	}
}
