/*
 * Shows one weighted slider per topic context, or per pair of opposed contexts, and turns the
 * enabled ones into a Lucene query that boosts documents matching those contexts. Static methods
 * load and save the list of context names in a configuration file and push each addition or
 * removal to every panel registered in m_hsTopicContextualizationPanelInstances. Each panel holds
 * SliderModel beans in m_llQueryContextSliderModelList, which m_queryContextList renders as rows
 * of checkbox, slider and label bound through JGoodies adapters and connectors. Toggling a
 * checkbox re-runs the search of the searching view in the same perspective. getContextQuery
 * supplies the weighted clauses and stores copies of the active models as metadata, and
 * setStateOutOfQuery reads those copies back to restore the sliders.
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
import java.nio.file.Files;
import java.nio.file.Paths;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.garvivik.core.Context;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.search.pull.ConfigurableSearchingView;
import org.garvivik.topics.TopicsView;
import org.garvivik.util.lucene.BooleanQueryWithMetaData;
import org.garvivik.util.lucene.basic.LuceneUtilz;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class TopicContextualizationPanel extends JPanel 
{	
	private static final long serialVersionUID = 3060350242079499912L;
	
	/**
	 * Upper bound of every slider range, whose lower bound is 0, and the divisor for boosts:
	 * getContextQuery maps weight 200 to boost 2.0 and 100 to 1.0, and OrthogonalWeightConverter
	 * mirrors a weight w to 200 - w.
	 */
	static protected final int m_iSliderMaxValue = 200;
	
	

	/**
	 * Model of a slider that balances two contexts. contextWeight belongs to the primary context
	 * and orthogonalContextWeight to the second one, which the connector built in
	 * createOrthogonalSliderComponent keeps at m_iSliderMaxValue minus contextWeight.
	 */
	protected static class OrthogonalSliderModel extends SliderModel
	{
		private static final long serialVersionUID = -4933762109557433947L;
		
		public static String PROPERTY_orthogonalContext = "orthogonalContext";
		public static final String PROPERTY_orthogonalContextWeight = "orthogonalContextWeight";
		
		Context orthogonalContext;
		/**
		 * Starting value only: once the row is built, updateProperty2 overwrites it with 200 minus
		 * contextWeight, so with the default contextWeight of 200 it becomes 0.
		 */
		Integer orthogonalContextWeight = 100;
		
		/**
		 * Connectors that tie this model's second weight to its slider;
		 * removeContextSliderFromList and removeContextSlidersFromList release them when the model
		 * leaves a panel list.
		 */
		HashSet<PropertyConnector> orthogonalWeightConnectors = new HashSet<PropertyConnector>();
		
		protected void addOrthogonalWeightConnector(PropertyConnector orthogonalWeightConnectors)
		{
			this.orthogonalWeightConnectors.add(orthogonalWeightConnectors);		
		}
		
		public Context getOrthogonalContext() 
		{
			return orthogonalContext;
		}
		
		public Integer getOrthogonalContextWeight() {
			return orthogonalContextWeight;
		}
		
		protected HashSet<PropertyConnector> getOrthogonalWeightConnectors()
		{
			return orthogonalWeightConnectors;
		}
		
		/**
		 * Snapshot for query metadata: a new model with both weights, the enabled flag and the
		 * contexts' persistable copies. The connectors stay on this model, so slider moves made
		 * after a query is built do not reach the copy.
		 */
		@Override
		public SliderModel getPersistableCopy()
		{
			OrthogonalSliderModel copy = new OrthogonalSliderModel();
			copy.setContextWeight(getContextWeight());
			copy.setContext(getContext().getPersistableCopy());
			copy.setOrthogonalContext(getOrthogonalContext().getPersistableCopy());
			copy.setOrthogonalContextWeight(getOrthogonalContextWeight());
			copy.setEnabled(isEnabled());
			return copy;
		}
		
		/**
		 * Matches only another orthogonal model whose primary name and second name both equal this
		 * one's; the same pair in swapped order does not match. setStateOutOfQuery uses it to find
		 * the live slider for a stored copy.
		 */
		public boolean sameContextNameAs(SliderModel o)
		{
			if (!(o instanceof OrthogonalSliderModel))
				return false;
				
				return getContext().getContextName().equals(o.getContext().getContextName()) &&
						getOrthogonalContext().getContextName().equals(
								((OrthogonalSliderModel)o).getOrthogonalContext().getContextName());
		
		}
		
		public void setOrthogonalContext(Context orthogonalContext) 
		{
			Object old = this.orthogonalContext;
			this.orthogonalContext = orthogonalContext;
			firePropertyChange(PROPERTY_orthogonalContext, old, this.orthogonalContext);
		}
		
		public void setOrthogonalContextWeight(
				Integer orthogonalContextWeight) 
		{
			Object old = this.orthogonalContextWeight;
			this.orthogonalContextWeight = orthogonalContextWeight;
			firePropertyChange(PROPERTY_orthogonalContextWeight, old, this.orthogonalContextWeight);
		}
	}
	
	
	/**
	 * Bean behind one slider row: a context, its weight in 0..m_iSliderMaxValue and whether it
	 * joins the query. The setters fire property changes so the bound checkbox, the slider and any
	 * linked models follow.
	 */
	protected static class SliderModel extends Model implements Comparable<SliderModel>
	{
		private static final long serialVersionUID = 3744212484781917247L;
		
		
		public static String PROPERTY_context = "context";
		public static final String PROPERTY_contextWeight = "contextWeight";
		public static String PROPERTY_enabled = "enabled";
		
		Context context;
		/**
		 * Full weight by default, which getContextQuery turns into boost 2.0.
		 */
		Integer contextWeight = 200;
		
		boolean enabled = false;
		
		/**
		 * Orders by primary context name only, ignoring the second context of an orthogonal model.
		 */
		@Override
		public int compareTo(SliderModel o) 
		{
			return getContext().getContextName().compareTo(o.getContext().getContextName());
		}
		
		public Context getContext() 
		{
			return context;
		}
		
		public Integer getContextWeight() {
			return contextWeight;
		}
		
		/**
		 * New plain model with the same weight and enabled flag and the context's persistable
		 * copy, without the listeners and connectors attached to this one.
		 */
		public SliderModel getPersistableCopy()
		{
			SliderModel copy = new SliderModel();
			copy.setContextWeight(getContextWeight());
			copy.setContext(getContext().getPersistableCopy());
			copy.setEnabled(isEnabled());
			return copy;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		/**
		 * A plain model never matches an orthogonal one, even when their primary names agree, so
		 * each stored snapshot restores only sliders of its own kind.
		 */
		public boolean sameContextNameAs(SliderModel o)
		{
			if (o instanceof OrthogonalSliderModel)
				return false;
			
			return getContext().getContextName().equals(o.getContext().getContextName());
		}
		

		public void setContext(Context context) 
		{
			Object old = this.context;
			this.context = context;
			firePropertyChange(PROPERTY_context, old, this.context);
		}
		
		public void setContextWeight(Integer contextWeight) 
		{
			Object old = this.contextWeight;
			this.contextWeight = contextWeight;
			firePropertyChange(SliderModel.PROPERTY_contextWeight, old, this.contextWeight);
		}
		
		public void setEnabled(boolean enabled) 
		{
			Object old = this.enabled;
			this.enabled = enabled;
			firePropertyChange(PROPERTY_enabled, old, this.enabled);
			
			
		}
	}
	
	
	
	/**
	 * Mirrors a weight across the slider range so the second context of an orthogonal slider gains
	 * what the primary one loses. Reading maps a subject value of 150 to 50, and writing 30 stores
	 * 170 in the subject.
	 */
	protected class OrthogonalWeightConverter extends AbstractConverter
	{
		private static final long serialVersionUID = -5105870983241990262L;

		public OrthogonalWeightConverter(ValueModel subject) 
		{
			super(subject);
		}

		@Override
		public Object convertFromSubject(Object subjectValue) 
		{
			Integer iSubjectValue = (Integer) subjectValue;
			return m_iSliderMaxValue - iSubjectValue;
		}

		/**
		 * Writes go back through the subject, so setting orthogonalContextWeight from a linked
		 * plain slider also moves the orthogonal slider's contextWeight.
		 */
		@Override
		public void setValue(Object newValue) 
		{
			Integer iNewValue = (Integer) newValue;
			subject.setValue(m_iSliderMaxValue - iNewValue);
		}
	}
	
	
	
	/**
	 * Slider that lets code holding only the slider reach the searching view of its enclosing
	 * panel.
	 */
	public class QueryContextJSlider extends JSlider
	{
		public QueryContextJSlider(BoundedRangeModel brm) 
		{
			super(brm);
		}
		
		private static final long serialVersionUID = 2850589457947657453L;
		
		public ConfigurableSearchingView getCurrentSearchingView()
		{
			return TopicContextualizationPanel.this.getCurrentSearchingView();
		}
		
		
	}
	
	/**
	 * Checkbox listener that re-runs the current search whenever a context is switched on or off.
	 */
	class SliderChangeListener implements ItemListener
	{
		@Override
		public void itemStateChanged(ItemEvent e) 
		{
			try
			{
				// Nothing is searched when the panel has no searching view in its perspective,
				// when that view has no result view yet, or when the view is in refresh mode.
				ConfigurableSearchingView configurableSearchingView = getCurrentSearchingView();
				
				if (null == configurableSearchingView)
					return;
				
				if (null == configurableSearchingView.getAssociatedResultView())
					return;
		
				if (configurableSearchingView.isInViewRefreshMode())
					return;
		
				// Turns off new-result-view mode for this one search, then restores the mode that
				// the call returned.
				boolean bOldMode = configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(false);
				
				configurableSearchingView.search();
				
				configurableSearchingView.getSearchingModesPanel().setNewResultViewMode(bOldMode);
			}
			catch (Exception ex)
			{
				Logger.getLogger(TopicContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", ex);	
			}
			
		}
	}
	
	
	/**
	 * Stand-alone demo that opens a frame with one panel, adds three contexts and then one
	 * orthogonal slider over two of them; each of these calls also rewrites the configuration
	 * file.
	 */
	public static void main(String[] args) 
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				} 
				catch (Exception e) 
				{
					
				}
				
				JFrame frame = new JFrame("test");
				
				// Constructing the panel registers it in m_hsTopicContextualizationPanelInstances,
				// so the calls below add their sliders to it.
				frame.setContentPane(new TopicContextualizationPanel());
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
								
				Context context = new Context();
				context.setContextName("Medizinisch");
				addContextSliderAllInstances(context);
				Context context1 = new Context();
				context1.setContextName("Technisch");
				addContextSliderAllInstances(context1);
				Context context2 = new Context();
				context2.setContextName("Maschinist");
				addContextSliderAllInstances(context2);
				addOrthogonalContextSliderAllInstances(context1, context2);
				
				frame.pack();
				frame.setVisible(true);
			}
        });
	}
	/**
	 * Every constructed panel, until its second displayability change; the static add and remove
	 * methods update each one of them.
	 */
	protected static HashSet<TopicContextualizationPanel> m_hsTopicContextualizationPanelInstances = 
			new HashSet<TopicContextualizationPanel>();
	/**
	 * Relative path resolved by KafkaRCPConstants.addKafkaBaseDir2RelativePath on each load and
	 * save. Only context names are stored, not weights or enabled flags.
	 */
	protected static String PERSISTENCE_FILEPATH
	= "./config/pluginStates/search/" + "topicContextualizationPanel" + ".conf";
	

	
	
	/**
	 * Adds a plain slider for the context to the configuration file and to every registered panel.
	 * Each panel gets its own model, so enabled state and weight stay per panel. Returns without
	 * any change if the file already lists a plain slider for this very Context object.
	 */
	public static void addContextSliderAllInstances(Context context)
	{	
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();
		for (SliderModel queryContextSliderModel : llConfiguredSliders) 
		{
			if (queryContextSliderModel instanceof OrthogonalSliderModel)
				continue;
			
			// Identity comparison: loaded models hold the Context instances from
			// TopicsView.getContextListStatic(), so a different object with the same name is not
			// seen as a duplicate.
			if (queryContextSliderModel.getContext() == context)
				return;
		}
		

		SliderModel sliderModel = new SliderModel();
		sliderModel.setContext(context);
		llConfiguredSliders.add(sliderModel);
		saveSettings(llConfiguredSliders);
		
		// Each panel is repacked so that its window can fit the new row.
		for (TopicContextualizationPanel topicContextualizationPanel : m_hsTopicContextualizationPanelInstances) 
		{
			SliderModel sliderModel4Panel = new SliderModel();
			sliderModel4Panel.setContext(context);
			topicContextualizationPanel.addContextSlider(sliderModel4Panel);
			
			SwingUtils.packWindowAncestorOf(topicContextualizationPanel);
		}	

	}

	/**
	 * Adds a slider that balances context1 against context2. It refuses with a warning dialog if
	 * either name already appears, as primary or as second context, in any configured orthogonal
	 * slider; a plain slider for the same name is allowed. Names are compared here, not object
	 * identity.
	 */
	public static void addOrthogonalContextSliderAllInstances(Context context1, Context context2)
	{

		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();
		for (SliderModel sliderModel : llConfiguredSliders) 
		{
			if (!(sliderModel instanceof OrthogonalSliderModel))
				continue;			
			
			if (sliderModel.getContext().getContextName().equals(context1.getContextName()) ||
					((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName().equals(context1.getContextName())) 
			{
				
				JOptionPane.showMessageDialog(null, "'" + context1.getContextName() +
						"' is already part of an orthogonal slider", "Sorry", JOptionPane.WARNING_MESSAGE);
				
				return;
			}
			
			if (sliderModel.getContext().getContextName().equals(context2.getContextName()) ||
					((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName().equals(context2.getContextName())) 
			{
				JOptionPane.showMessageDialog(null, "'" + context2.getContextName() +
						"' is already part of an orthogonal slider", "Sorry", JOptionPane.WARNING_MESSAGE);
				return;
			}		
		}
		

		
		// context1 becomes the primary context driven by contextWeight, and context2 the second
		// one driven by the mirrored weight.
		OrthogonalSliderModel sliderModel = new OrthogonalSliderModel();
		sliderModel.setContext(context1);
		sliderModel.setOrthogonalContext(context2);
		llConfiguredSliders.add(sliderModel);
		saveSettings(llConfiguredSliders);
		
		for (TopicContextualizationPanel topicContextualizationPanel : m_hsTopicContextualizationPanelInstances) 
		{
			OrthogonalSliderModel sliderModel4Panel = new OrthogonalSliderModel();
			sliderModel4Panel.setContext(context1);
			sliderModel4Panel.setOrthogonalContext(context2);
			topicContextualizationPanel.addContextSlider(sliderModel4Panel);
			
			SwingUtils.packWindowAncestorOf(topicContextualizationPanel);
		}	
	}
	


	/**
	 * Removes the one slider matching the given model from the configuration file and from each
	 * registered panel. Matching compares context objects, so the model may come from any panel.
	 */
	public static void removeContextSliderAllInstances(SliderModel sliderModel2Delete)
	{
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();	
		removeContextSliderFromList(sliderModel2Delete, llConfiguredSliders);
		saveSettings(llConfiguredSliders);
		
		for (TopicContextualizationPanel contextualizationPanel : m_hsTopicContextualizationPanelInstances) 
		{
			contextualizationPanel.removeContextSlider(sliderModel2Delete);
			
			SwingUtils.packWindowAncestorOf(contextualizationPanel);
		}
	}
	/**
	 * Removes every slider that uses the context, as primary or as second context, from the file
	 * and from every registered panel.
	 */
	public static void removeContextSlidersAllInstances(Context context2Delete)
	{
		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();	
		removeContextSlidersFromList(context2Delete, llConfiguredSliders);
		saveSettings(llConfiguredSliders);
		
		for (TopicContextualizationPanel contextualizationPanel : m_hsTopicContextualizationPanelInstances) 
		{
			contextualizationPanel.removeContextSliders(context2Delete);
			
			SwingUtils.packWindowAncestorOf(contextualizationPanel);
		}
	}
	
	/**
	 * Rebuilds models from the configuration file, resolving each stored name against
	 * TopicsView.getContextListStatic(). Returns an empty list if the file is missing, and
	 * whatever was collected so far if reading fails. New models start disabled with default
	 * weights, because only names are stored.
	 */
	public static LinkedList<SliderModel> loadConfiguredSliders()
	{
		LinkedList<SliderModel> llSliderModels = new LinkedList<SliderModel>();
		
		try
		{
			if (!Files.exists(Paths.get(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH))))
				return llSliderModels;
			
			MultiValueConfiguration conf = new MultiValueConfiguration(
					new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH)));
	
			LinkedListModel<Context> contextList = TopicsView.getContextListStatic();
			boolean bSomeWasDeleted = false;
			
			Collection<MultiValueConfiguration> queryContextConfigurations = conf.getAllAsConfiguration("queryContext");
			for (MultiValueConfiguration queryContextConfig : queryContextConfigurations) 
			{
				String strContextName = queryContextConfig.getUniqueAsString("contextName");
				
				// A null result here marks a plain slider entry.
				String strOrthogonalContextName = queryContextConfig.getFirstAsString("orthogonalContextName");
				Context context = null;
				Context orthogonalContext = null;
				
				// Linear scan over all contexts; if two contexts share a name, the later one wins.
				for (Context queryContext : contextList) 
				{
					if (queryContext.getContextName().equals(strContextName))
					{
						context = queryContext;
					}

					if (strOrthogonalContextName != null)
					{
						if (queryContext.getContextName().equals(strOrthogonalContextName)) 
						{
							orthogonalContext = queryContext;
						}
					}
				}
				
				// An entry whose primary context no longer exists is dropped, and the file is
				// rewritten below without it.
				if (context == null)
				{
					Logger.getLogger(TopicContextualizationPanel.class.getName()).warning("Context '" + strContextName + "' was deleted.");
					bSomeWasDeleted = true;
					continue;
				}
				
				
				// An orthogonal entry whose second context is missing also lands here and loads as
				// a plain slider; the file is not rewritten for that case, but any later save
				// stores the entry as plain.
				if (orthogonalContext == null)
				{
					SliderModel sliderModel = new SliderModel();
					sliderModel.setContext(context);
					llSliderModels.add(sliderModel);			
				}
				else
				{
					OrthogonalSliderModel sliderModel = new OrthogonalSliderModel();
					sliderModel.setContext(context);
					sliderModel.setOrthogonalContext(orthogonalContext);
					llSliderModels.add(sliderModel);
				}
			}
			
			if (bSomeWasDeleted)
			{
				saveSettings(llSliderModels);
			}
						
		}
		catch (Exception e)
		{
			Logger.getLogger(TopicContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", e);
		}
		
		return llSliderModels;
	}

	/**
	 * Removes the first entry of the same kind whose contexts are the same objects as the given
	 * model's; an orthogonal entry must match both contexts. The loop stops right after the
	 * removal, so the for-each iteration never continues over the changed list.
	 */
	protected static void removeContextSliderFromList(SliderModel sliderModel2Delete,
			LinkedList<SliderModel> listWhere2RemoveFrom) {
		for (SliderModel sliderModel : listWhere2RemoveFrom)
		{	
			if (sliderModel2Delete instanceof OrthogonalSliderModel)
			{
				if (sliderModel instanceof OrthogonalSliderModel)
				{
					OrthogonalSliderModel orthoSliderModel2Delete = (OrthogonalSliderModel) sliderModel2Delete;
					OrthogonalSliderModel orthoSliderModel = (OrthogonalSliderModel) sliderModel;
					if (orthoSliderModel2Delete.getContext() == orthoSliderModel.getContext() && 
							orthoSliderModel2Delete.getOrthogonalContext() == orthoSliderModel.getOrthogonalContext())
					{
						listWhere2RemoveFrom.remove(sliderModel);
						// The connectors released are those of the list's own entry; entries
						// loaded from the file have none.
						for (PropertyConnector orthoWeightConnector : orthoSliderModel.getOrthogonalWeightConnectors()) 
						{
							orthoWeightConnector.release();
						}
						break;
					}
				}
			}
			else
			{
				if (!(sliderModel instanceof OrthogonalSliderModel)) 
				{
					if (sliderModel2Delete.getContext() == sliderModel.getContext())
					{
						listWhere2RemoveFrom.remove(sliderModel);
						break;
					}
				}
			}
		}
	}	
	/**
	 * Removes all entries that use the context as primary or as second context.
	 */
	protected static void removeContextSlidersFromList(Context context2Delete,
			LinkedList<SliderModel> listWhere2RemoveFrom) {
		// Iterates over a copy because several entries may be removed in one pass.
		for (SliderModel sliderModel : new LinkedList<SliderModel>(listWhere2RemoveFrom))
		{	
			if (sliderModel.getContext() == context2Delete)
				listWhere2RemoveFrom.remove(sliderModel);
			
			// Connectors are released in this branch, where the context is the second context of
			// an orthogonal entry.
			if (sliderModel instanceof OrthogonalSliderModel)
				if (((OrthogonalSliderModel)sliderModel).getOrthogonalContext() == context2Delete)
				{
					listWhere2RemoveFrom.remove(sliderModel);	

					for (PropertyConnector orthoWeightConnector : ((OrthogonalSliderModel)sliderModel).getOrthogonalWeightConnectors()) 
					{
						orthoWeightConnector.release();
					}	
				}
		}
	}
	

	/**
	 * Overwrites the file with one queryContext block per model, holding contextName and, for
	 * orthogonal models, orthogonalContextName. Failures are only logged.
	 */
	public static void saveSettings(LinkedList<SliderModel> llSliderModels)
	{		
		try
		{
			MultiValueConfiguration conf = new MultiValueConfiguration();
			for (SliderModel sliderModel : llSliderModels) 
			{
				MultiValueConfiguration queryContextsConf = new MultiValueConfiguration();
				conf.add("queryContext", queryContextsConf);
				
				String strContextName = sliderModel.getContext().getContextName();			
				queryContextsConf.add("contextName", strContextName);
				
				if (sliderModel instanceof OrthogonalSliderModel)
				{
					String strOrthogonalContextName = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext().getContextName();			
					queryContextsConf.add("orthogonalContextName", strOrthogonalContextName);
				}
			}
			
			conf.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_FILEPATH));
		}
		catch (Exception ex)
		{
			Logger.getLogger(TopicContextualizationPanel.class.getName()).log(Level.SEVERE, "Error", ex);
		}

	}
	
	/**
	 * Sliders of this panel in insertion order. It is the data of m_queryContextList, and
	 * getContextQuery, reset and setStateOutOfQuery all walk it.
	 */
	LinkedListModel<SliderModel> m_llQueryContextSliderModelList = new LinkedListModel<SliderModel>();
	
	/**
	 * Renders each model as a row panel and keeps the checkbox column and the label column at one
	 * width across all rows so that the sliders line up.
	 */
	@SuppressWarnings("serial")
	ComponentList<SliderModel, Component> m_queryContextList = new ComponentList<SliderModel, Component>(ComponentList.Orientation.VERTICAL)
	{
		// Components whose widths are aligned, keyed by model: each row's enable checkbox and each
		// row's closing label.
		HashMap<SliderModel, Component> m_firstRowComponentsWithSameWidth = new HashMap<SliderModel, Component>();
		HashMap<SliderModel, Component> m_lastRowComponentsWithSameWidth = new HashMap<SliderModel, Component>();
		
		private static final long serialVersionUID = 2996421515160331913L;

		@Override
		protected Component createEntryComponent(SliderModel value) 
		{
			Component entryComponent;

			if (value instanceof OrthogonalSliderModel)
			{
				entryComponent = createOrthogonalSliderComponent((OrthogonalSliderModel) value);
			}
			else
			{
				entryComponent = createSingleSliderComponent(value);
			}

			// The new row's components are already in the maps, so the widest checkbox and the
			// widest label, the new ones included, set the width for all rows. With checkboxes 60
			// and 90 pixels wide, both become 90.
			int iMaxWidth = 0;
			for (Component compo : m_firstRowComponentsWithSameWidth.values()) 
			{
				iMaxWidth = (int) Math.max(iMaxWidth, compo.getPreferredSize().getWidth());
			}
			for (Component compo : m_firstRowComponentsWithSameWidth.values()) 
			{
				compo.setPreferredSize(new Dimension(iMaxWidth, compo.getPreferredSize().height));
			}


			iMaxWidth = 0;
			for (Component compo : m_lastRowComponentsWithSameWidth.values()) 
			{
				iMaxWidth = (int) Math.max(iMaxWidth, compo.getPreferredSize().getWidth());
			}
			for (Component compo : m_lastRowComponentsWithSameWidth.values()) 
			{
				compo.setPreferredSize(new Dimension(iMaxWidth, compo.getPreferredSize().height));
			}
			
			
			SwingUtilities.updateComponentTreeUI(this);

			return entryComponent;
		}

		// Row for an orthogonal slider: a checkbox labelled with the second context, a slider for
		// the primary context's weight, and a label with the primary context name.
		protected Component createOrthogonalSliderComponent(final OrthogonalSliderModel orthogonalSliderModel) 
		{
			Context context = orthogonalSliderModel.getContext();
			Context orthogonalContext = orthogonalSliderModel.getOrthogonalContext();
			

			// The true flag makes the adapters observe the beans, so a renamed context or a
			// changed weight reaches the label and the slider.
			BeanAdapter<Context> beanAdapter4Context = new BeanAdapter<Context>(context, true);
			BeanAdapter<SliderModel> beanAdapter4SliderModel = new BeanAdapter<SliderModel>(orthogonalSliderModel, true);

			JPanel thePanel = new JPanel();

			TableLayoutUtil.addTableLayout(thePanel, "p", 3, 3);


			ValueModel valueModel4ContextName = beanAdapter4Context.getValueModel("contextName");
			JLabel contextNameLabel = BasicComponentFactory.createLabel(valueModel4ContextName);


			ValueModel valueModel4Weight = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_contextWeight);

			// Range 0..m_iSliderMaxValue with extent 0, read from and written to contextWeight.
			BoundedRangeAdapter adapterModel4Slider = new BoundedRangeAdapter(valueModel4Weight, 0, 0, m_iSliderMaxValue);

			JSlider contextWeightSlider = new QueryContextJSlider(adapterModel4Slider)
			{
				private static final long serialVersionUID = 8550622504321591366L;

				// Draws two gray wedges in place of the track that setPaintTrack(false) hides. The
				// upper wedge widens toward the right end and the lower one toward the left. The
				// standard slider painting then runs on top.
				@Override
				protected void paintComponent(Graphics g) 
				{
					Graphics2D g2 = (Graphics2D) g;
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

					g.setColor(Color.gray);

					// Upper wedge: its tip is at x 40, and it is 10 pixels tall at the width minus
					// 11, centred 4 pixels above the middle. On a slider 200 pixels wide it spans
					// 40 to 189.
					int[] xPoints = {40, getWidth() - 11, getWidth() - 11};
					int iMiddleY = getHeight()/2;
					int[] yPoints = {iMiddleY-4, iMiddleY-5-4, iMiddleY+5-4};

					g2.fillPolygon(xPoints, yPoints, 3);

					// Lower wedge, 4 pixels below the middle: 10 pixels tall at x 10, with its tip
					// at the width minus 51. On a slider 200 pixels wide it spans 10 to 149.
					int[] xPoints2 = {10, 10, getWidth() - 11-40};
					int[] yPoints2 = {iMiddleY - 5+4, iMiddleY+5+4, iMiddleY+4};

					g2.fillPolygon(xPoints2, yPoints2, 3);
					
					super.paintComponent(g);
				}
			};
			
			addContextMenu(contextWeightSlider, orthogonalSliderModel);
			
			contextWeightSlider.setOrientation(SwingConstants.HORIZONTAL);
			contextWeightSlider.setPaintTrack(false);
			contextWeightSlider.addChangeListener(new TopicContextSliderChangeListener());


			// Links the mirrored contextWeight with orthogonalContextWeight in both directions.
			// Moving the slider to 150 sets the second weight to 50, and a write of 50 to
			// orthogonalContextWeight sets contextWeight back to 150.
			PropertyConnector orthogonalWeightConnector = PropertyConnector.connect(new OrthogonalWeightConverter(valueModel4Weight),
					"value", orthogonalSliderModel, OrthogonalSliderModel.PROPERTY_orthogonalContextWeight);	
			// Copies the converter's value into the model once, now; contextWeight 200 makes
			// orthogonalContextWeight 0.
			orthogonalWeightConnector.updateProperty2();
			
			orthogonalSliderModel.addOrthogonalWeightConnector(orthogonalWeightConnector);


			ValueModel valueModel4CheckBox = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_enabled);
			JCheckBox contextEnabledCheckBox = BasicComponentFactory.createCheckBox(valueModel4CheckBox, "");
			addContextMenu(contextEnabledCheckBox, orthogonalSliderModel);
			// Links the checkbox text with the second context's name so that a rename shows in the
			// row; setText below supplies the starting text.
			PropertyConnector.connect(contextEnabledCheckBox, "text", orthogonalContext, "contextName");
			contextEnabledCheckBox.setText(orthogonalContext.getContextName());



			// The slider and the primary-name label follow the model's enabled flag.
			PropertyConnector.connect(orthogonalSliderModel, SliderModel.PROPERTY_enabled, contextWeightSlider, "enabled");
			PropertyConnector.connect(orthogonalSliderModel, SliderModel.PROPERTY_enabled, contextNameLabel, "enabled");

			// Each row starts disabled. The item listener is attached only afterwards, so building
			// the row does not start a search.
			contextEnabledCheckBox.setSelected(false);
			contextWeightSlider.setEnabled(false);
			contextNameLabel.setEnabled(false);

			contextEnabledCheckBox.addItemListener(new SliderChangeListener());

			TableLayoutUtil.addCompo(thePanel, contextEnabledCheckBox, "c,c", "p");

			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");

			TableLayoutUtil.addCompo(thePanel, contextWeightSlider, "f,c", "f");

			TableLayoutUtil.addCompo(thePanel, new JPanel(), "c,c", "3");

			TableLayoutUtil.addCompo(thePanel, contextNameLabel, "c,c", "p");
			thePanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));

			// Registers this row's checkbox and label for the width alignment in
			// createEntryComponent.
			m_firstRowComponentsWithSameWidth.put(orthogonalSliderModel, contextEnabledCheckBox);
			m_lastRowComponentsWithSameWidth.put(orthogonalSliderModel, contextNameLabel);

			return thePanel;
		}
		
		// Row for a plain slider, laid out like the orthogonal row so the columns line up, with a
		// blank label in the last column instead of a context name.
		protected Component createSingleSliderComponent(SliderModel value)
		{
			Context valueContext = value.getContext();


			BeanAdapter<SliderModel> beanAdapter4SliderModel = new BeanAdapter<SliderModel>(value, true);

			JPanel thePanel = new JPanel();

			TableLayoutUtil.addTableLayout(thePanel, "p", 3, 3);


			ValueModel valueModel4Weight = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_contextWeight);
			JSlider contextWeightSlider = new QueryContextJSlider(new BoundedRangeAdapter(valueModel4Weight, 0, 0, m_iSliderMaxValue))
			{
				private static final long serialVersionUID = 8550622504321591366L;

				@Override
				protected void paintComponent(Graphics g) 
				{
					Graphics2D g2 = (Graphics2D) g;
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

					g.setColor(Color.gray);

					// One wedge from the middle line at x 10 to 10 pixels tall at the width minus
					// 11.
					int[] xPoints = {10, getWidth() - 11, getWidth() - 11};
					int iMiddleY = getHeight()/2;
					int[] yPoints = {iMiddleY, iMiddleY-5, iMiddleY+5};

					g2.fillPolygon(xPoints, yPoints, 3);


					super.paintComponent(g);
				}
			};
			
			addContextMenu(contextWeightSlider, value);

			contextWeightSlider.setOrientation(SwingConstants.HORIZONTAL);
			contextWeightSlider.setPaintTrack(false);
			contextWeightSlider.addChangeListener(new TopicContextSliderChangeListener());


			ValueModel valueModel4CheckBox = beanAdapter4SliderModel.getValueModel(SliderModel.PROPERTY_enabled);
			JCheckBox contextEnabledCheckBox = BasicComponentFactory.createCheckBox(valueModel4CheckBox, "");
			addContextMenu(contextEnabledCheckBox, value);
			PropertyConnector.connect(contextEnabledCheckBox, "text", valueContext, "contextName");
			contextEnabledCheckBox.setText(valueContext.getContextName());


			// Only the slider follows the enabled flag here, since the last label has no text.
			PropertyConnector.connect(value, SliderModel.PROPERTY_enabled, contextWeightSlider, "enabled");

			contextEnabledCheckBox.setSelected(false);
			contextWeightSlider.setEnabled(false);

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
			value.setEnabled(false);

			return thePanel;
		}

	};
	
	
	public TopicContextualizationPanel() 
	{
		init();
	}	
	
	/**
	 * Attaches a popup with delete, enable all and disable all to a row component. Delete acts on
	 * the given model in the file and in every registered panel; enable all and disable all touch
	 * only this panel's sliders.
	 */
	protected void addContextMenu(Component component, final SliderModel sliderModel2Delete)
	{
		final JPopupMenu contextMenu = new JPopupMenu();
		
		JMenuItem deleteItem = new JMenuItem("delete");
		deleteItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// For an orthogonal slider the prompt names both contexts, for example "Technisch,
				// Maschinist".
				String strSliderName = sliderModel2Delete.getContext().getContextName();
				if (sliderModel2Delete instanceof OrthogonalSliderModel)
					strSliderName += ", " + ((OrthogonalSliderModel)sliderModel2Delete).getOrthogonalContext().getContextName();
				
				int iFeedback = JOptionPane.showConfirmDialog(TopicContextualizationPanel.this, 
						"The slider for '" + strSliderName + "' will be removed", "Really?", JOptionPane.YES_NO_OPTION);
				
				if (iFeedback != JOptionPane.YES_OPTION)
					return;
				
				// Removal goes through the static method, so the file and every registered panel
				// lose the slider, not just this panel.
				removeContextSliderAllInstances(sliderModel2Delete);
				for (TopicContextualizationPanel contextualizationPanel : m_hsTopicContextualizationPanelInstances) 
				{
					SwingUtils.packWindowAncestorOf(contextualizationPanel);
				}				
			}
		});
		contextMenu.add(deleteItem);				
		
		JMenuItem enableAllItem = new JMenuItem("enable all topic contextualizations");
		enableAllItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Changing enabled through the model also ticks the bound checkbox, and that
				// checkbox's item listener may start one search for each checkbox that changes.
				for (SliderModel sliderModel : m_llQueryContextSliderModelList) 
				{
					sliderModel.setEnabled(true);
				}
			}
		});
		contextMenu.add(enableAllItem);		
			
		JMenuItem disableAllItem = new JMenuItem("disable all topic contextualizations");
		disableAllItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				for (SliderModel sliderModel : m_llQueryContextSliderModelList) 
				{
					sliderModel.setEnabled(false);
				}				
			}
		});
		contextMenu.add(disableAllItem);
	
		// isPopupTrigger is tested on press, release and click because platforms differ in which
		// of these events carries the trigger.
		component.addMouseListener(new MouseAdapter(){
		    @Override
		    public void mouseClicked(MouseEvent e){
		    	if(e.isPopupTrigger())
		    	{
		    		contextMenu.show(e.getComponent(), e.getX(), e.getY());
		    	}		    	
		    }

		    /** Check for right click to show context menu */
		    @Override
		    public void mousePressed(MouseEvent e){
		    	if(e.isPopupTrigger())
		    	{
		    		contextMenu.show(e.getComponent(), e.getX(), e.getY());
		    	}	
		    }
			@Override
			public void mouseReleased(MouseEvent e) 
			{
		    	if(e.isPopupTrigger())
		    	{
		    		contextMenu.show(e.getComponent(), e.getX(), e.getY());
		    	}	
			}
		});
	}

	/**
	 * Links the new model's weights with existing models that share a context object, then appends
	 * it to the panel list. A plain slider is linked to the first orthogonal slider that uses its
	 * context. An orthogonal slider is linked to every plain slider that uses either of its
	 * contexts. Either order of adding therefore ends up connected.
	 */
	protected SliderModel addContextSlider(SliderModel sliderModel)
	{

		
		Context context = sliderModel.getContext();
		
		if (!(sliderModel instanceof OrthogonalSliderModel))
		{
			OrthogonalSliderModel orthogonalSliderModelWithOurContext = null;
			for (SliderModel queryContextSliderModel : m_llQueryContextSliderModelList) 
			{
				if (queryContextSliderModel instanceof OrthogonalSliderModel)
					if (queryContextSliderModel.getContext() == context ||
					((OrthogonalSliderModel)queryContextSliderModel).getOrthogonalContext() == context)
					{
						orthogonalSliderModelWithOurContext = (OrthogonalSliderModel) queryContextSliderModel;
						break;
					}
			}
			
			if (orthogonalSliderModelWithOurContext != null)
			{
				// For the primary context both contextWeights move together. For the second
				// context the plain slider follows orthogonalContextWeight, so moving the
				// orthogonal slider to 150 drives the plain one to 50.
				if (orthogonalSliderModelWithOurContext.getContext() == context)
				{
					PropertyConnector.connect(orthogonalSliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_contextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}
				else
				{
					PropertyConnector.connect(orthogonalSliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_orthogonalContextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}
			}
		}
		else
		{
			Context orthoContext = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext();
			LinkedList<SliderModel> llSliderModelsWithOurContext = new LinkedList<SliderModel>();
			for (SliderModel existingSliderModel : m_llQueryContextSliderModelList) 
			{
				if (!(existingSliderModel instanceof OrthogonalSliderModel))
					if (existingSliderModel.getContext() == context ||
					existingSliderModel.getContext() == orthoContext)
					{
						llSliderModelsWithOurContext.add(existingSliderModel);
					}
			}
			
			// Same mapping from the other side: a plain slider for the primary context shares
			// contextWeight, and one for the second context feeds orthogonalContextWeight, which
			// the row's converter mirrors into contextWeight.
			for (SliderModel sliderModelWithOurContext : llSliderModelsWithOurContext) 
			{
				if (sliderModelWithOurContext.getContext() == context)
				{
					PropertyConnector.connect(sliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_contextWeight, sliderModel, SliderModel.PROPERTY_contextWeight);
				}
				else
				{
					PropertyConnector.connect(sliderModelWithOurContext, OrthogonalSliderModel.PROPERTY_contextWeight, sliderModel, OrthogonalSliderModel.PROPERTY_orthogonalContextWeight);
				}	
			}
		}
		
		m_llQueryContextSliderModelList.add(sliderModel);
		return sliderModel;
	}
	

	/**
	 * Builds one boolean query with a SHOULD clause per enabled context, each boosted by its
	 * weight, and tags it with source metadata and a snapshot of each enabled model. Returns null
	 * when no clause was added, for instance when no slider is enabled.
	 */
	public Query getContextQuery()
	{	
		BooleanQueryWithMetaData overAllQuery = new BooleanQueryWithMetaData();
		overAllQuery.addMetaDataValue("source", "TopicContextualizationPanel");
		
		for (SliderModel sliderModel : m_llQueryContextSliderModelList) 
		{
			if (!sliderModel.isEnabled())
				continue;
			
			Context context = sliderModel.getContext();
			Query contextQuery = context.getGarviVikQuery().getLuceneQuery4All();
			
			// Weight 200 gives boost 2.0, 100 gives 1.0 and 0 gives 0.
			float fBoost = (sliderModel.getContextWeight()/(float)m_iSliderMaxValue) * 2;
			if (contextQuery != null)
			{
				contextQuery.setBoost(fBoost);		
				overAllQuery.add(contextQuery, BooleanClause.Occur.SHOULD);
			}
			
			if (sliderModel instanceof OrthogonalSliderModel)
			{
				Context orthogonalContext = ((OrthogonalSliderModel)sliderModel).getOrthogonalContext();
				Query orthogonalContextQuery = orthogonalContext.getGarviVikQuery().getLuceneQuery4All();
				// Same scale for the second context, since dividing by 100 equals weight/200*2;
				// orthogonalContextWeight 50 gives boost 0.5.
				fBoost = ((OrthogonalSliderModel)sliderModel).getOrthogonalContextWeight()/(float)(m_iSliderMaxValue/2);
				if (orthogonalContextQuery != null)
				{
					orthogonalContextQuery.setBoost(fBoost);
					overAllQuery.add(orthogonalContextQuery, BooleanClause.Occur.SHOULD);
				}
			}
			
			// The snapshot is stored even when neither context yields a query; setStateOutOfQuery
			// reads it back under this key.
			overAllQuery.addMetaDataValue("aktiveContextSliderModel", sliderModel.getPersistableCopy());
		}
		
		if (overAllQuery.getClauses().length == 0)
		{
			return null;
		}
		
		return overAllQuery;
	}

	/**
	 * Finds the perspective holding this panel and returns the content pane of the last internal
	 * frame there that is a ConfigurableSearchingView. Returns null when the panel is in no
	 * perspective or when no frame matches.
	 */
	public ConfigurableSearchingView getCurrentSearchingView()
	{
		ConfigurableSearchingView currentSearchingView = null;
		int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		if (iPerspectiveIndex < 0)
			return null;

		for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
		{
			if (internalFrame.getContentPane() instanceof ConfigurableSearchingView)
			{
				currentSearchingView = (ConfigurableSearchingView) internalFrame.getContentPane();
			}
		}
		return currentSearchingView;
	}
	
	protected void init()
	{
		TableLayoutUtil.addTableLayout(this, "p", 3, 3);

		m_queryContextList.setData(m_llQueryContextSliderModelList);
		TableLayoutUtil.addCompo(this, m_queryContextList, "f,f", "f");
		
		// Registration puts this panel in reach of the static add and remove methods.
		m_hsTopicContextualizationPanelInstances.add(this);
		

		LinkedList<SliderModel> llConfiguredSliders = loadConfiguredSliders();
		for (SliderModel configSlider : llConfiguredSliders) 
		{
			addContextSlider(configSlider);
		}
		
		// The first DISPLAYABILITY_CHANGED event is taken as the panel becoming displayable. The
		// next one drops it from the registry, so a closed panel gets no more slider updates.
		// Events that combine this flag with others fail the == test and are not counted.
		addHierarchyListener(new HierarchyListener() 
		{	
			boolean m_bFirstDISPLAYABILITY_CHANGE = false;
			
			@Override
			public void hierarchyChanged(HierarchyEvent e) 
			{
				if (e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED)
				{	
					if (!m_bFirstDISPLAYABILITY_CHANGE)
					{ 
						m_bFirstDISPLAYABILITY_CHANGE = true;
					}
					else
					{
						m_hsTopicContextualizationPanelInstances.remove(TopicContextualizationPanel.this);	
					}
				}
			}
		});	
	}


	/**
	 * Changes this panel only; the file and the other panels are handled by the static callers.
	 */
	protected void removeContextSlider(SliderModel sliderModel2Delete)
	{
		removeContextSliderFromList(sliderModel2Delete, m_llQueryContextSliderModelList);
	}

	protected void removeContextSliders(Context context2Delete)
	{
		removeContextSlidersFromList(context2Delete, m_llQueryContextSliderModelList);
	}

	/**
	 * Puts every slider at full weight and disabled; for an orthogonal slider the connector then
	 * sets the second weight to 0.
	 */
	public void reset() 
	{
		for (SliderModel sliderModel : m_llQueryContextSliderModelList) 
		{
			sliderModel.setContextWeight(m_iSliderMaxValue);
			sliderModel.setEnabled(false);
		}
	}
	
	/**
	 * Restores enabled flags and weights from the slider snapshots that getContextQuery stored in
	 * the context part of the given query. Only metadata queries whose first source value is this
	 * panel's tag are used. Sliders not named in any snapshot keep their current state.
	 */
	public void setStateOutOfQuery(GarviVikQuery garvivikQuery2Represent) 
	{
		Query luceneQuery4Sorting = garvivikQuery2Represent.getLuceneQuery4Context();			
		HashSet<Query> subQueries = LuceneUtilz.getSubQueries(luceneQuery4Sorting);
		
		for (Query subQuery : subQueries) 
		{
			if (!(subQuery instanceof BooleanQueryWithMetaData))
				continue;
			
			BooleanQueryWithMetaData booleanSubQuery = (BooleanQueryWithMetaData) subQuery;
			
			Collection<Object> sourceVals = booleanSubQuery.getMetaDataValues("source");
			if (sourceVals == null || sourceVals.size() == 0)
				continue;		
			
			if (!sourceVals.iterator().next().equals("TopicContextualizationPanel"))
				continue;
			
			Collection<Object> activeContextSliderModelz = booleanSubQuery.getMetaDataValues("aktiveContextSliderModel");

			for (Object activeContextSliderModel : activeContextSliderModelz)
			{	
				SliderModel activeSliderModel = (SliderModel) activeContextSliderModel; 
					
				// Every slider with matching names is updated, and an orthogonal slider gets its
				// second weight through the connector. Changing enabled ticks the bound checkbox,
				// whose listener may start a search.
				for (SliderModel guiSliderModel : m_llQueryContextSliderModelList) 
				{
					if (!guiSliderModel.sameContextNameAs(activeSliderModel))
						continue;
					
					guiSliderModel.setEnabled(activeSliderModel.isEnabled());
					guiSliderModel.setContextWeight(activeSliderModel.getContextWeight());	
				}
			}
		}	
	}
}
