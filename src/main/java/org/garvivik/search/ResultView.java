package org.garvivik.search;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.documents.NativeAppzDocumentViewer;
import org.garvivik.search.ResultDocumentImageFactory.InformationLevel;
import org.garvivik.search.ResultDocumentImageFactory.ResultDocumentPNode;

/**
 * The view that shows a search result: one page of result documents (title, metadata and term
 * snippets of each) with the birds-eye overview of the whole result list beside it. The other
 * result views (document graph, cluster map, topic timeline) take their documents from the result
 * view of their perspective.
 */
public class ResultView extends JPanel
{
  private static final long serialVersionUID = 3526019465802837212L;

  /**
   * The canvas with the document rows of the current page. A locked row (clicked, or chosen in the
   * birds-eye view) is the selected document.
   */
  class ResultCanvas extends PCanvas
  {
    private static final long serialVersionUID = -8143290612345561127L;

    /**
     * Locks the row showing the given document and scrolls it into view. Only the current page is
     * searched, so a document on another page leaves the rows unchanged, and the first equal row
     * wins.
     */
    public void lockDocument(ScoredGarviVikDocument document2Lock)
    {
      for (Object child : getLayer().getChildrenReference())
      {
        if (!(child instanceof ResultDocumentPNode))
          continue;
        ResultDocumentPNode docNode = (ResultDocumentPNode) child;
        if (docNode.getGarviVikDocument().equals(document2Lock))
        {
          docNode.lockNode();
          scrollRectToVisible(docNode.getFullBounds().getBounds());
          return;
        }
      }
    }

    /**
     * Returns the first locked row on the page, or null when no row is locked.
     */
    public ResultDocumentPNode getLockedNode()
    {
      for (Object child : getLayer().getChildrenReference())
        if (child instanceof ResultDocumentPNode && ((ResultDocumentPNode) child).isLocked())
          return (ResultDocumentPNode) child;
      return null;
    }
  }

  protected GarviVikResultList m_garviVikResultList;

  /** the overview of the shown result list, null before the first one */
  protected BirdsEyeResultView m_birdsEyeResultView = null;

  protected ResultCanvas m_resultCanvas = new ResultCanvas();

  protected JPopupMenu m_documentListContextMenu = new JPopupMenu();

  protected JLabel m_hitCountLabel = new JLabel(" ");

  protected int m_iHitCountPerPage = 10;

  public ResultView()
  {
    super(new BorderLayout());

    // the canvas grows with its rows, the scroll pane scrolls it
    m_resultCanvas.setPanEventHandler(null);
    m_resultCanvas.setZoomEventHandler(null);
    m_resultCanvas.setPreferredSize(new Dimension(600, 400));

    JMenuItem showWithNativeItem = new JMenuItem("Show with native application");
    showWithNativeItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          ResultDocumentPNode lockedNode = m_resultCanvas.getLockedNode();
          if (lockedNode != null)
            NativeAppzDocumentViewer.showWithNativeViewer(lockedNode.getGarviVikDocument(), ResultView.this);
        }
        catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
      }
    });
    m_documentListContextMenu.add(showWithNativeItem);

    m_resultCanvas.getCamera().addInputEventListener(new PBasicInputEventHandler()
    {
      public void mouseClicked(PInputEvent event)
      {
        if (!(event.getSourceSwingEvent() instanceof MouseEvent))
          return;
        MouseEvent swingEvent = (MouseEvent) event.getSourceSwingEvent();
        // Whether a click counts as a popup trigger depends on the platform, so a right-button
        // click is accepted as well.
        if (!(event.isPopupTrigger() || swingEvent.isPopupTrigger() || event.isRightMouseButton()))
          return;
        // the row's own listener has locked the clicked document
        if (m_resultCanvas.getLockedNode() != null)
          m_documentListContextMenu.show((Component) event.getComponent(), swingEvent.getX(), swingEvent.getY());
      }
    });

    add(m_hitCountLabel, BorderLayout.NORTH);
    JScrollPane scrollPane = new JScrollPane(m_resultCanvas);
    // a steady scroll bar keeps the width the rows are made for
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    add(scrollPane, BorderLayout.CENTER);
  }

  public BirdsEyeResultView getBirdsEyeResultView()
  {
    return m_birdsEyeResultView;
  }

  public int getHitCountPerPage()
  {
    return m_iHitCountPerPage;
  }

  public GarviVikResultList getResultList()
  {
    return m_garviVikResultList;
  }

  /**
   * @return the position of the selected (locked) document in the result list, null if none is
   *         selected
   */
  public Integer getSelectedDocumentIndex()
  {
    ResultDocumentPNode lockedNode = m_resultCanvas.getLockedNode();
    if (lockedNode == null)
      return null;
    // The value comes from the row's "searchResultIndex" attribute, not from the row's place on
    // the canvas.
    return (Integer) lockedNode.getAttribute("searchResultIndex");
  }

  /**
   * Shows the result list: its overview in the birds-eye view and its first page.
   */
  public void setResultList(GarviVikResultList garviVikResultList) throws Exception
  {
    m_garviVikResultList = garviVikResultList;

    m_hitCountLabel.setText(garviVikResultList.getHitCount() + " results for '"
        + garviVikResultList.getOriginQuery().getUserQueryString() + "'");

    // a new overview for the new list; the old one drops its key dispatcher when it is removed.
    // It sits right of the rows, its document popups open to its left.
    if (m_birdsEyeResultView != null)
      remove(m_birdsEyeResultView);
    m_birdsEyeResultView = new BirdsEyeResultView();
    m_birdsEyeResultView.setAssociatedResultView(this);
    m_birdsEyeResultView.setResultList(garviVikResultList);
    add(m_birdsEyeResultView, BorderLayout.EAST);
    // laid out now, so the rows below are made for the width left beside the overview
    validate();

    showResults(0);
  }

  /**
   * Shows the page of result documents that starts at the given position in the result list.
   */
  public void showResults(int iStartIndex) throws Exception
  {
    // Dropping the old rows also drops any locked row, so a new page starts with no selection.
    m_resultCanvas.getLayer().removeAllChildren();

    // the rows fill the visible width of the scroll pane
    int iWidth = Math.max(m_resultCanvas.getParent().getWidth(), 400);
    // The last page may be short. With 23 hits, 10 per page and start 20, rows 20 to 22 are shown.
    // A start at or past the hit count shows no rows.
    int iEndIndex = Math.min(iStartIndex + m_iHitCountPerPage, m_garviVikResultList.getHitCount());
    double dY = 0;
    for (int i = iStartIndex; i < iEndIndex; i++)
    {
      GarviVikDocument document = m_garviVikResultList.createScoredDoc(i);
      // The factory gets the one-based position i + 1.
      PNode docNode = ResultDocumentImageFactory.createDocNode(document, null,
          m_garviVikResultList.getOriginQuery().getLuceneQuery4UserString(),
          m_garviVikResultList.getOriginQuery().getTermColors(), i + 1, iWidth, InformationLevel.HIGH);
      // Rows are stacked top to bottom, and each is placed at the summed height of the rows above
      // it.
      docNode.setOffset(0, dY);
      dY += docNode.getFullBoundsReference().height;
      m_resultCanvas.getLayer().addChild(docNode);
    }

    // The height is kept at 1 or more, so an empty page still has a non-zero preferred size.
    m_resultCanvas.setPreferredSize(new Dimension(iWidth, (int) Math.max(dY, 1)));
    m_resultCanvas.revalidate();
    // Every new page starts scrolled to the top.
    m_resultCanvas.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    m_resultCanvas.repaint();
  }
}
