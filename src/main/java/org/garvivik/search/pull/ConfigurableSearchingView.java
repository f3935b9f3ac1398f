package org.garvivik.search.pull;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.IdentifiableQueryString;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.search.ResultView;
import org.garvivik.search.pull.sections.AttSectionPanel;
import org.garvivik.search.pull.sections.ContextualizationPanel;
import org.garvivik.search.pull.sections.QueryExpansionPanel;
import org.garvivik.search.pull.sections.SectionsContainerPanel;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * The pull (faceted) search view: the user's query terms, the query expansion (when the indexer
 * configuration sets showQueryExpansionSection) and the sections configured in the attribute
 * configuration (attributes to search in, filters, contextualisation, term sliders) make up the query;
 * search() runs it on the index set of the running GarviVik service and shows the result list in the
 * result view of the same perspective (a new one when there is none or when the searching modes ask for
 * it).
 */
public class ConfigurableSearchingView extends JPanel
{
	private static final long serialVersionUID = -3316376245946117396L;

	/** The view path of the result view the results go to. */
	public static final String RESULT_VIEW_PATH = "plugins/views/Search/Results";

	public UserQueryTermsPanel m_userQueryTermsPanel;

	public SectionsContainerPanel m_sectionsContainerPanel;

	protected QueryExpansionPanel m_queryExpansionPanel;

	protected SearchingModesPanel m_searchingModesPanel = new SearchingModesPanel();

	protected LuceneIndexSet m_luceneIndexSet;

	protected GarviVikQuery m_lastSearchQuery;

	protected boolean m_bInViewRefreshMode = false;

	public ConfigurableSearchingView() throws Exception
	{
		m_userQueryTermsPanel = new UserQueryTermsPanel(this);
		// Created before the layout because its attribute configuration decides whether the query
		// expansion row exists.
		m_sectionsContainerPanel = new SectionsContainerPanel(this);

		TableLayout tableLayout = new TableLayout();
		tableLayout.insertColumn(0, TableLayout.FILL);
		setLayout(tableLayout);
		tableLayout.insertRow(0, TableLayout.PREFERRED);
		add(m_searchingModesPanel, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.CENTER));
		tableLayout.insertRow(1, TableLayout.PREFERRED);
		add(m_userQueryTermsPanel, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.CENTER));

		Boolean bShowQueryExpansion = m_sectionsContainerPanel.getGuiAttributeConfig().getIndexerConfiguration()
				.getFirstAsBoolean(AttributeConfig.ConfigAttributes.SHOW_QUERYEXPANSIONSECTION);
		// A missing setting gives null, which counts as false here.
		if (Boolean.TRUE.equals(bShowQueryExpansion))
		{
			m_queryExpansionPanel = new QueryExpansionPanel(m_sectionsContainerPanel);
			m_queryExpansionPanel.setBorder(BorderFactory.createTitledBorder("Query expansion"));
			m_queryExpansionPanel.setAttDescriptions(new LinkedHashSet<>()); // no attribute representations of its own
			// as a section, it takes part in reset, setStateOutOfQuery and the query expansion strings
			m_sectionsContainerPanel.getAttributeSectionPanels().add(m_queryExpansionPanel);
			// Rows are appended at the current count, so the order is modes, terms, expansion if
			// shown, then sections.
			tableLayout.insertRow(tableLayout.getNumRow(), TableLayout.PREFERRED);
			add(m_queryExpansionPanel, new TableLayoutConstraints(0, tableLayout.getNumRow() - 1, 0,
					tableLayout.getNumRow() - 1, TableLayout.FULL, TableLayout.FULL));
		}

		tableLayout.insertRow(tableLayout.getNumRow(), TableLayout.PREFERRED);
		add(m_sectionsContainerPanel, new TableLayoutConstraints(0, tableLayout.getNumRow() - 1, 0,
				tableLayout.getNumRow() - 1, TableLayout.FULL, TableLayout.FULL));
		// This trailing FILL row takes the spare height, so the panels above keep their preferred
		// size at the top.
		tableLayout.insertRow(tableLayout.getNumRow(), TableLayout.FILL);

		// The constructor starts from the reset state; reset does not search.
		reset();
	}

	public void enableViewRefreshMode(boolean bEnable)
	{
		m_bInViewRefreshMode = bEnable;
	}

	/**
	 * @return the first result view of this view's perspective, null if there is none
	 */
	public ResultView getAssociatedResultView()
	{
		int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
		// A negative index means the view is not in any perspective.
		if (iPerspectiveIndex < 0)
			return null;
		for (JInternalFrame internalFrame : KafkaRCP.getPerspectivePluginFrames(iPerspectiveIndex))
			if (internalFrame.getContentPane() instanceof ResultView)
				return (ResultView) internalFrame.getContentPane();
		return null;
	}

	/**
	 * @return the query of the last search, null before the first
	 */
	public GarviVikQuery getLastSearchQuery()
	{
		return m_lastSearchQuery;
	}

	/**
	 * @return the default index set of the running GarviVik service, which this view searches
	 */
	public LuceneIndexSet getluceneIndexSet()
	{
		// Looked up once and kept, so a later change of the service default index set is not
		// picked up.
		if (m_luceneIndexSet == null)
			m_luceneIndexSet = LuceneIndexSet.getServiceDefaultIndexSet();
		return m_luceneIndexSet;
	}

	/**
	 * The query the view's state stands for. Its user query string is joined from the sub query string
	 * "mainUserQueryTerms" (the query terms followed by the query expansion terms; the attributes
	 * "userQueryTermsPanel" and "queryExpansionTermsString" keep both) and the sub query strings of the
	 * sections; the query terms are searched in the attributes selected in the sections; the context
	 * query and weight come from the contextualisation section, the term boosts from the term sliders.
	 */
	public GarviVikQuery getQueryFromView() throws Exception
	{
		List<AttSectionPanel> lSectionPanels = m_sectionsContainerPanel.getAttributeSectionPanels();

		StringBuilder strbExpansion = new StringBuilder();
		// Example: expansions "feline" and "kitten" with user terms "cat" give the main string
		// "cat feline kitten"; with no user terms it is "feline kitten", and with neither it is
		// empty.
		for (AttSectionPanel attSectionPanel : lSectionPanels)
			for (IdentifiableQueryString queryExpansionString : attSectionPanel.getQueryExpansionStrings())
				strbExpansion.append(' ').append(queryExpansionString.getQueryString());
		String strExpansion = strbExpansion.toString().trim();
		String strUserQueryTerms = m_userQueryTermsPanel.getUserQueryTerms().trim();

		LinkedList<IdentifiableQueryString> llSubQueryStrings = new LinkedList<IdentifiableQueryString>();
		IdentifiableQueryString mainUserQueryTerms = new IdentifiableQueryString(
				(strUserQueryTerms + " " + strExpansion).trim(), "mainUserQueryTerms");
		mainUserQueryTerms.addAttribute("userQueryTermsPanel", strUserQueryTerms);
		mainUserQueryTerms.addAttribute("queryExpansionTermsString", strExpansion);
		llSubQueryStrings.add(mainUserQueryTerms);

		// Attribute names selected in several sections are kept once, in the order first seen.
		LinkedHashSet<String> hsSelectedAtts = new LinkedHashSet<String>();
		for (AttSectionPanel attSectionPanel : lSectionPanels)
		{
			llSubQueryStrings.addAll(attSectionPanel.getSubQueryStrings());
			hsSelectedAtts.addAll(attSectionPanel.getSelectedAttributeNames());
		}

		ContextualizationPanel contextualizationPanel = m_sectionsContainerPanel.getContextDocsPanel();
		Query contextQuery = contextualizationPanel.getContextQuery();
		// Without a context query no context clause is passed.
		GarviVikQuery query = new GarviVikQuery(llSubQueryStrings, contextQuery == null ? null : new BooleanClause(
				contextQuery, BooleanClause.Occur.SHOULD), contextualizationPanel.getContextWeight(),
				new ArrayList<String>(hsSelectedAtts), getluceneIndexSet());
		query.changeTermBoosts(m_sectionsContainerPanel.getTermSliderzPanel().getDynamicQuerySliderzValues());
		return query;
	}

	public SearchingModesPanel getSearchingModesPanel()
	{
		return m_searchingModesPanel;
	}

	public boolean isInViewRefreshMode()
	{
		return m_bInViewRefreshMode;
	}

	/**
	 * Empties the query terms and sets every section back, without searching.
	 */
	public void reset()
	{
		// The previous mode is restored in finally, so nested calls and exceptions leave it as it
		// was.
		boolean bOldMode = m_bInViewRefreshMode;
		enableViewRefreshMode(true);
		try
		{
			m_userQueryTermsPanel.reset();
			m_sectionsContainerPanel.reset();
		}
		finally
		{
			enableViewRefreshMode(bOldMode);
		}
	}

	/**
	 * Runs the query of the view's state and shows its result list in the associated result view (in a
	 * new result view of this perspective when there is none or in the new-result-view mode). An empty
	 * query gives an empty result list.
	 */
	public void search() throws Exception
	{
		GarviVikQuery query = getQueryFromView();
		GarviVikResultList resultList = query.calculateResult();
		// Stored only after the result is calculated, so a failing query keeps the previous one.
		m_lastSearchQuery = query;

		ResultView resultView = getAssociatedResultView();
		// In the new-result-view mode a new view is opened even when one already exists.
		if (resultView == null || m_searchingModesPanel.isNewResultViewMode())
		{
			int iPerspectiveIndex = KafkaRCP.getViewPerspectiveIndex(this);
			resultView = (ResultView) KafkaRCP.showView(RESULT_VIEW_PATH, iPerspectiveIndex < 0 ? null : iPerspectiveIndex)
					.getContentPane();
		}
		resultView.setResultList(resultList);
	}

	/**
	 * Shows the query in the view: query terms, sections, contextualisation and term sliders. The
	 * sections' listeners do not search meanwhile.
	 */
	public void setStateOutOfQuery(GarviVikQuery garviVikQuery) throws Exception
	{
		boolean bOldMode = m_bInViewRefreshMode;
		enableViewRefreshMode(true);
		try
		{
			m_userQueryTermsPanel.setStateOutOfQuery(garviVikQuery);
			m_sectionsContainerPanel.setStateOutOfQuery(garviVikQuery);
		}
		finally
		{
			enableViewRefreshMode(bOldMode);
		}
		// Revalidated after the state change so the sections' new contents are laid out.
		revalidate();
		repaint();
	}
}
