/*
 * Draws a compact chart of a search result list on a Piccolo canvas: one 3-pixel row per hit, up
 * to 500, with a coloured bar per query term sized by that term's normalized score, plus an
 * optional context-similarity column. setResultList builds the rows in camera layer 1.
 * setPageBoxBackgrounds lays outlined boxes over the groups of rows that form the pages of the
 * associated ResultView. Hovering, the arrow keys or the mouse wheel select a row through
 * showDocumentPopup, which lifts the row into the opaque layer 0, fades layer 1 and opens a Swing
 * popup with per-term scores and a preview image. Pressing, double-clicking, right-clicking or
 * dragging a row passes its document to the ResultView, a native viewer, the context menu or a
 * drag transfer, and reset undoes the highlight.
 */
package org.garvivik.search;

import de.dfki.inquisitor.ui.SwingUtils;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PLayer;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolo.util.PPickPath;
import edu.umd.cs.piccolox.nodes.P3DRect;
import edu.umd.cs.piccolox.nodes.PComposite;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.garvivik.core.DocSimilarityValue;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikResultList;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.documents.NativeAppzDocumentViewer;
import org.garvivik.util.dnd.UniversalTransferable;
import org.garvivik.util.piccolo.LowQualityRenderingPImage;

/**
 * Graphical overview of a result list
 */
public class BirdsEyeResultView extends PCanvas
{
  /**
   * Returns the zero-based docIndex attribute of the row whose popup is open, or -1 when no popup
   * row is set; the key and wheel handlers read -1 as nothing selected yet.
   */
  public Integer getCurrentPopupDocIndex() throws Exception
  {
    if (m_currentPopupDocNode == null) { return -1; }

    Integer iDocIndex = (Integer) m_currentPopupDocNode.getAttribute("docIndex");
    return iDocIndex;
  }
  
  /**
   * Builds a fresh scored document from the result list for the row whose popup is open, or
   * returns null when no popup row is set.
   */
  public ScoredGarviVikDocument getCurrentPopupDoc() throws Exception
  {
    if (m_currentPopupDocNode == null) { return null; }

    Integer iDocIndex = (Integer) m_currentPopupDocNode.getAttribute("docIndex");
    ScoredGarviVikDocument document2View = m_garviVikResultList.createScoredDoc(iDocIndex);
    return document2View;
  }

  /**
   * Drag support for rows. A drag gesture transfers the document of the last highlighted row,
   * m_iLastMovedDocIndex, not the row under the drag start, so it relies on hovering or key
   * navigation having set that index first.
   */
  class Dnd4DocNode extends DragSourceAdapter implements DragGestureListener
  {

    /**
     * Closes the popup when a drop finishes and clears the popup row, so the next arrow key or
     * wheel step starts again from the first row.
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
      // hide the popup
      if (m_documentPopup != null)
      {
        m_documentPopup.hide();
        m_currentPopupDocNode = null;
      }
    }

    public void dragGestureRecognized(DragGestureEvent dge)
    {
      try
      {
        // The transferable carries a one-element list holding the highlighted document.
        ArrayList<GarviVikDocument> alDoc = new ArrayList<GarviVikDocument>(1);

        ScoredGarviVikDocument garviVikDocument;
        garviVikDocument = m_garviVikResultList.createScoredDoc(m_iLastMovedDocIndex);
        alDoc.add(garviVikDocument);

        Transferable t = new UniversalTransferable(alDoc);
        
        // This listener also receives the drag source callbacks, so dragDropEnd runs when the drop
        // ends. An InvalidDnDOperationException from startDrag is swallowed and leaves the view
        // unchanged; any other failure is rethrown unchecked.
        m_dragSource.startDrag(dge, DragSource.DefaultCopyDrop, t, this);
      } catch (InvalidDnDOperationException ide)
      {
      } catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
  };

  private static final long serialVersionUID = -2863374309919227797L;

  // index of the document last shown in the popup
  protected Integer m_iLastMovedDocIndex = null;

  /**
   * Number of term columns drawn, at most ten. When present, the context column sits at this
   * column index, right after the term columns.
   */
  protected int m_iQueryTermsVisualizedCount = 0;
  /**
   * The page box currently shown, kept so that only one box is visible at a time.
   */
  protected PNode m_lastVisibleHitNode = null;
  /**
   * Upper bound on drawn rows. The key, wheel and page-box code also clamp to the minimum of the
   * hit count and this value.
   */
  protected int m_maxVisualizedHits = 500;

  protected GarviVikResultList m_garviVikResultList;

  /**
   * A single popup slot: each new popup hides the previous one before it replaces it.
   */
  protected Popup m_documentPopup = null;

  /**
   * Rows that showDocumentPopup has lifted into the opaque layer 0. reset and the next highlight
   * move them back to layer 1.
   */
  protected HashSet<PNode> m_hsNonTranspLayerNodes = new HashSet<PNode>();
  
  /**
   * The outlined page boxes in layer 1. setPageBoxBackgrounds rebuilds them and showDocumentPopup
   * searches them.
   */
  protected LinkedList<PPath> m_hitPageNodes = new LinkedList<PPath>();

  protected DragSource m_dragSource;
  protected KeyEventDispatcher m_birdseyeKeyEventDispatcher;
  /**
   * The row whose popup is open, or null when no popup is open; getCurrentPopupDocIndex reports
   * null as -1.
   */
  protected PNode m_currentPopupDocNode;
  /**
   * The hits per page last passed to setPageBoxBackgrounds; it stays 0 until that method runs.
   */
  protected int m_iIHitsPerPage;

  /**
   * Construct a preview panel
   */
  public BirdsEyeResultView()
  {
    // Default panning and zooming are switched off, so mouse drags and wheel turns go to the drag
    // recognizer and the wheel listener instead of moving the camera.
    setPanEventHandler(null);
    setZoomEventHandler(null);

    m_dragSource = new DragSource();
    // Every drag gesture on the canvas reaches Dnd4DocNode with copy or move allowed.
    m_dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, new Dnd4DocNode());

    // An extra layer inserted at camera index 0 holds the highlighted rows. The canvas's own layer
    // shifts to index 1 and receives every other node, so fading layer 1 leaves highlighted rows
    // fully opaque.
    final PLayer nonTransparentLayer = new PLayer();
    getRoot().addChild(nonTransparentLayer);
    getCamera().addLayer(0, nonTransparentLayer);

    getCamera().addInputEventListener(new PBasicInputEventHandler()
    {

      public void mouseClicked(PInputEvent event)
      {
        try
        {
          // Walks the pick path from the picked node towards its ancestors. It stops once it has
          // both a row-level node (any node with docIndex, term bars included) and a page box, or
          // once the path stops accepting nodes.
          PNode docIndexNode = null;
          PNode hitPageNode = null;
          PNode pickedNode = event.getPickedNode();
          PPickPath path = event.getPath();
          while (pickedNode != null)
          {
            if (!path.acceptsNode(pickedNode))
            {
              break;
            }

            if (pickedNode.getAttribute("docIndex") != null)
            {
              docIndexNode = pickedNode;
            } else
            {
              String strNodeType = (String) pickedNode.getAttribute("nodeType");
              if (strNodeType != null && strNodeType.equals("hitPageNode"))
              {
                hitPageNode = pickedNode;
              }
            }

            if (docIndexNode != null && hitPageNode != null)
            {
              break;
            }

            pickedNode = path.nextPickedNode();
          }

          if (docIndexNode != null)
          {
            Integer iDocIndex = (Integer) docIndexNode.getAttribute("docIndex");

            // Events whose source is not a mouse event are ignored, because the menu needs pixel
            // coordinates.
            if (!(event.getSourceSwingEvent() instanceof MouseEvent)) { return; }
            MouseEvent swingEvent = (MouseEvent) event.getSourceSwingEvent();

            // Any of the three checks opens the menu: a popup-trigger flag on the Piccolo or the
            // Swing event, or a plain right-button click.
            if (event.isPopupTrigger() || swingEvent.isPopupTrigger() || event.isRightMouseButton())
            {
              // Without an associated ResultView there is no menu to show.
              if (m_resultView == null) { return; }

              // force document locking
              ScoredGarviVikDocument docLockDoc;
              // The row's document is locked in the result canvas first, then the ResultView's
              // context menu opens at the click point.
              docLockDoc = m_garviVikResultList.createScoredDoc(iDocIndex);
              m_resultView.m_resultCanvas.lockDocument(docLockDoc);

              m_resultView.m_documentListContextMenu.show((Component) event.getComponent(), 
                  swingEvent.getX(), swingEvent.getY());
            }
          }
        } catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
      }
      
      // Entering the canvas fades layer 1 to half opacity over 200 ms. The fade starts only from
      // full opacity, so a fade already started is not restarted.
      public void mouseEntered(PInputEvent event)
      {
        PCamera camera = getCamera();
        
        if(camera.getLayer(1).getTransparency() == 1.0f)
          event.getCamera().getLayer(1).animateToTransparency(0.5f, 200);          
      }
      
      public void mouseExited(PInputEvent event)
      {
        // Resets only when the exit position lies on or beyond the edge of the visible rectangle.
        // An exit reported inside the canvas keeps the highlight and the popup.
        double evtX = event.getPosition().getX();
        double evtY = event.getPosition().getY();
        
        PCanvas canvas = (PCanvas)event.getComponent();
        
        boolean bCameraExit = evtX <= 0.f ||
                              evtY <= 0.f || 
                              evtX >= canvas.getVisibleRect().width ||
                              evtY >= canvas.getVisibleRect().height;
        
        if(bCameraExit)
          reset();
      }

      public void mouseMoved(PInputEvent event)
      {
        try
        {
          // While the context menu is open, hovering does not move the highlight.
          if (m_resultView != null && m_resultView.m_documentListContextMenu.isShowing())
          {
            return;
          }
          PNode docIndexNode = null;
          // Stops at the first node that carries docIndex. Term bars carry the same index as their
          // row, so hovering a bar highlights the whole row.
          PNode pickedNode = event.getPickedNode();
          PPickPath path = event.getPath();
          while (pickedNode != null)
          {
            if (!path.acceptsNode(pickedNode))
            {
              break;
            }
            if (pickedNode.getAttribute("docIndex") != null)
            {
              docIndexNode = pickedNode;
              break;
            }
            pickedNode = path.nextPickedNode();
          }
          if (docIndexNode == null) { return; }

          // Looks the row up again by index among the children of layer 1. A row already lifted
          // into layer 0 is not found, so hovering it again does nothing.
          showDocumentPopup(((Integer) docIndexNode.getAttribute("docIndex")).intValue());

        } catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
      }
      
      public void mousePressed(PInputEvent event)
      {
        try
        {
          // Same upward walk as in mouseClicked, collecting the row and the page box under the
          // press.
          PNode docIndexNode = null;
          PNode hitPageNode = null;
          PNode pickedNode = event.getPickedNode();
          PPickPath path = event.getPath();
          while (pickedNode != null)
          {
            if (!path.acceptsNode(pickedNode))
            {
              break;
            }
            
            if (pickedNode.getAttribute("docIndex") != null)
            {
              docIndexNode = pickedNode;
            } else
            {
              String strNodeType = (String) pickedNode.getAttribute("nodeType");
              if (strNodeType != null && strNodeType.equals("hitPageNode"))
              {
                hitPageNode = pickedNode;
              }
            }
            
            if (docIndexNode != null && hitPageNode != null)
            {
              break;
            }
            
            pickedNode = path.nextPickedNode();
          }
                    
          // A single press inside a page box shows that page in the ResultView, starting from the
          // box's startIndex. Double presses skip this step so they only open the document.
          if(hitPageNode != null && event.getClickCount() < 2)
          {
            Integer iStartIndex = (Integer)hitPageNode.getAttribute("startIndex");
            m_resultView.showResults(iStartIndex);
          }
                    
          if (docIndexNode != null)
          {
            Integer iDocIndex = (Integer) docIndexNode.getAttribute("docIndex");            
            ScoredGarviVikDocument document2View = m_garviVikResultList.createScoredDoc(iDocIndex);
            
            // A second press within the click interval opens the document in the native viewer and
            // returns before locking.
            if(event.getClickCount() >= 2)
            {
              NativeAppzDocumentViewer.showWithNativeViewer(document2View, BirdsEyeResultView.this);              
              return;
            }
            
            // force document locking
            m_resultView.m_resultCanvas.lockDocument(document2View);
          }
        } catch (Exception ex)
        {
          throw new RuntimeException(ex);
        }
      }
    });

    // Global dispatcher that moves through rows with Up and Down and resets with Escape. It always
    // returns false, so the key event still reaches the focused component.
    this.m_birdseyeKeyEventDispatcher = new KeyEventDispatcher()
    {
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        try
        {
          // Keys are ignored unless the canvas is visible and on screen, and unless the enclosing
          // internal frame or window currently has a focus owner.
          if (!isVisible()) { 
            return false; }
          if (!isShowing()) { 
            return false; }

          // only handle key events while the surrounding window has a focus owner
          Container windowInternalFrameAncestor = SwingUtils.getWindowInternalFrameAncestor(BirdsEyeResultView.this);
          if(windowInternalFrameAncestor instanceof JInternalFrame)
          {
            if(((JInternalFrame)windowInternalFrameAncestor).getFocusOwner() == null)
                return false;            
          }
          else if (windowInternalFrameAncestor instanceof Window 
              && ((Window)windowInternalFrameAncestor).getFocusOwner() == null)
          {
            return false;
          }
          
          
          // This is -1 when no popup is open.
          Integer iCurrentPopupDocIndex = getCurrentPopupDocIndex();
          if (e.getID() == KeyEvent.KEY_PRESSED)
          {
            if (e.getKeyCode() == KeyEvent.VK_DOWN)
            {
              // With nothing selected, Down starts from -1 so that the step below shows row 0, and
              // layer 1 fades as it does on mouse entry.
              if (iCurrentPopupDocIndex < 0)
              {
                iCurrentPopupDocIndex = -1;
                
                PCamera camera = getCamera();
                if(camera.getLayer(1).getTransparency() == 1.0f)
                  camera.getLayer(1).animateToTransparency(0.5f, 200);
              }

              // Index of the last navigable row: 30 hits give 29 and 800 hits give 499. Down stops
              // there.
              int iLastResultIndex = Math.min(m_garviVikResultList.getHitCount(), m_maxVisualizedHits) - 1;

              if (iCurrentPopupDocIndex == iLastResultIndex) { return false; }

              showDocumentPopup(iCurrentPopupDocIndex + 1);
            }
            if (e.getKeyCode() == KeyEvent.VK_UP)
            {
              if (iCurrentPopupDocIndex < 0)
              {
                // With nothing selected, Up starts from 1 so that the step below also shows row 0.
                iCurrentPopupDocIndex = 1;
                
                PCamera camera = getCamera();
                if(camera.getLayer(1).getTransparency() == 1.0f)
                  camera.getLayer(1).animateToTransparency(0.5f, 200);                
              }

              // Row 0 is the top row; Up stops there.
              if (iCurrentPopupDocIndex == 0) { return false; }

              showDocumentPopup(iCurrentPopupDocIndex - 1);
            }
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
              reset();
            }
          }
        } catch (Exception e1)
        {
          // Errors are logged and not rethrown, because this dispatcher runs for every key event
          // in the application.
          Logger.getLogger(BirdsEyeResultView.class.getName()).log(Level.SEVERE, "Error", e1);
        }

        return false;
      }
    };

    // select next/previous item in birdseye view with the arrow keys
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_birdseyeKeyEventDispatcher);
    
    // deregister the key event dispatcher when not visible
    this.addHierarchyListener(new HierarchyListener()
    {
      @Override
      public void hierarchyChanged(HierarchyEvent e)
      {
        // Only changes to the showing state matter. On becoming shown, the dispatcher is removed
        // before it is added, so it is registered exactly once. On hiding, it is removed and the
        // highlight and popup are cleared.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
        {
          if (BirdsEyeResultView.this.isShowing())
          {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(
                BirdsEyeResultView.this.m_birdseyeKeyEventDispatcher);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                BirdsEyeResultView.this.m_birdseyeKeyEventDispatcher);
          } else
          {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(
                BirdsEyeResultView.this.m_birdseyeKeyEventDispatcher);
            reset();
          }
        }
      }
    });
    
    // The wheel mirrors the arrow keys. A positive rotation moves down one row and a negative one
    // moves up, with the same start rules and end stops.
    addMouseWheelListener(new MouseWheelListener()
    {      
      @Override
      public void mouseWheelMoved(MouseWheelEvent e)
      {
        try
        {
          if (!isVisible()) { 
            return; }
          if (!isShowing()) { 
            return; }
          
          Integer iCurrentPopupDocIndex = getCurrentPopupDocIndex();
        
          if (e.getWheelRotation() > 0)
          {
            if (iCurrentPopupDocIndex < 0)
            {
              iCurrentPopupDocIndex = -1;
              PCamera camera = getCamera();
              if(camera.getLayer(1).getTransparency() == 1.0f)
                camera.getLayer(1).animateToTransparency(0.5f, 200);                
            }

            int iLastResultIndex = Math.min(m_garviVikResultList.getHitCount(), m_maxVisualizedHits) - 1;

            if (iCurrentPopupDocIndex == iLastResultIndex) { return; }

            showDocumentPopup(iCurrentPopupDocIndex + 1);
          }

          if (e.getWheelRotation() < 0)
          {
            if (iCurrentPopupDocIndex < 0)
            {
              iCurrentPopupDocIndex = 1;
              
              PCamera camera = getCamera();
              if(camera.getLayer(1).getTransparency() == 1.0f)
                camera.getLayer(1).animateToTransparency(0.5f, 200);                
            }

            if (iCurrentPopupDocIndex == 0) { return; }

            showDocumentPopup(iCurrentPopupDocIndex - 1);
          }
        } catch (Exception ex)
        {
          Logger.getLogger(BirdsEyeResultView.class.getName()).log(Level.SEVERE, "Error", ex);
        }
      }
    });
  }
  
  /**
   * Hits per page last used for the page boxes; 0 before setPageBoxBackgrounds has run.
   */
  public int getHitsPerPage4PageBoxBackground()
  {
    return m_iIHitsPerPage;
  }

  /**
   * Undoes every highlight. Lifted rows lose their frame and go back to layer 1, the popup and the
   * context menu close, layer 1 fades back to full opacity over 200 ms, and the visible page box
   * is hidden.
   */
  protected void reset()
  {
    PCamera camera = BirdsEyeResultView.this.getCamera();

    // reset opacity of previously
    // selected nodes
    for (PNode nodeInNonTranspLayer : m_hsNonTranspLayerNodes)
    {
      for (Object childNode : nodeInNonTranspLayer.getChildrenReference())
      {
        if (childNode instanceof PPath)
        {
          ((PPath) childNode).setVisible(false);
        }
      }

      // Adding the row to layer 1 takes it out of layer 0, since a Piccolo node has one parent.
      // Index 0 puts it first in the child list, so later children paint over it.
      camera.getLayer(1).addChild(0, nodeInNonTranspLayer);

      m_hsNonTranspLayerNodes.remove(nodeInNonTranspLayer);
    }
    // hide document popup

    if (m_documentPopup != null)
    {
      m_documentPopup.hide();
      // Clearing the popup row makes the next arrow key or wheel step restart from the first row.
      m_currentPopupDocNode = null;
    }

    if (m_resultView != null && m_resultView.m_documentListContextMenu.isShowing())
    {
      m_resultView.m_documentListContextMenu.setVisible(false);
    }
    
    camera.getLayer(1).animateToTransparency(1, 200);    

    if (m_lastVisibleHitNode != null)
    {
      m_lastVisibleHitNode.setVisible(false);
    }
  }

  protected ResultView m_resultView = null;
  /**
   * Must be called before setResultList, which reads the hits per page from this view at its end,
   * and before rows are pressed.
   */
  protected void setAssociatedResultView(ResultView resultViewSwing)
  {
    m_resultView = resultViewSwing;
  }

  /**
   * Rebuilds the page boxes. For n hits per page, box i spans rows i*n to (i+1)*n-1, starts at y =
   * 4*i*n + 4 and is 4*n - 2 high. With n = 10, box 1 runs from y 44 to 82 and covers rows 10 to
   * 19, whose tops lie at y 44 to 80.
   */
  public void setPageBoxBackgrounds(int iHitsPerPage)
  {
    m_iIHitsPerPage = iHitsPerPage;
        
    // Counts the whole pages among the drawn rows; the loop below adds one more box for the
    // remainder. With 25 hits at 10 per page this gives 2, and boxes 0, 1 and 2 are built. A page
    // size of 0 or less is divided as 1.
    int iPageCount = Math.min(m_garviVikResultList.getHitCount(), m_maxVisualizedHits) / Math.max(iHitsPerPage, 1);
    
    // remove old boxes
    for(PPath oldHitPageNode : m_hitPageNodes)
    {
      getCamera().getLayer(1).removeChild(oldHitPageNode);
    }
    m_hitPageNodes.clear();
    
    // create added boxes
    for (int i = 0; i < iPageCount + 1; i++)
    {      
      // Row k is drawn at y = 4*(k+1), so the box whose first row is i*n begins at y = 4*i*n + 4.
      float y = i * iHitsPerPage * 4 + 4;
      float height = iHitsPerPage * 4 - 2;
      // The width follows the preferred width set by setResultList, so the result list must be set
      // before this runs.
      float width = this.getPreferredSize().width - 2; 
            
      PPath hitPageNode = PPath.createRectangle(0, y, width, height);
      hitPageNode.addAttribute("nodeType", "hitPageNode");
      hitPageNode.addAttribute("startIndex", i * iHitsPerPage);
      hitPageNode.addAttribute("endIndex", (i + 1) * iHitsPerPage - 1);
      // The fully transparent fill keeps the rows visible beneath the box. Boxes start hidden, and
      // showDocumentPopup shows only the box holding the highlighted row.
      hitPageNode.setPaint(new Color(0, 0, 0, 0));
      hitPageNode.setStrokePaint(Color.black);
      hitPageNode.setTransparency(0.5f);
      hitPageNode.setVisible(false);
      
      getCamera().getLayer(1).addChild(hitPageNode);
      m_hitPageNodes.add(hitPageNode);
    }
  }

  /**
   * Rebuilds the chart for a new result list. It sizes the panel, gives up to ten terms a column
   * each, adds one row per hit up to m_maxVisualizedHits, then adds the context column background
   * and, once the ResultView knows its page size, the page boxes.
   */
  public void setResultList(GarviVikResultList garviVikResultList) throws Exception
  {
    int iMaxQueryTerm2Display = 10;
    m_garviVikResultList = garviVikResultList;

    // drop rows, page boxes and background of a previous result list
    reset();
    getCamera().getLayer(1).removeAllChildren();
    m_hitPageNodes.clear();
    m_lastVisibleHitNode = null;
        
    boolean bHasContext = false;
    // The context-similarity column exists exactly when the origin query has context Lucene
    // queries.
    if (m_garviVikResultList.getOriginQuery().getLuceneQueries4Context() != null)
    {
      bHasContext = true;
    }

    LinkedHashMap<String, Color> hsTerm2Color = m_garviVikResultList.getOriginQuery().getTermColors();
    LinkedHashMap<String, Float> hsTerm2BoostFactor = m_garviVikResultList.getOriginQuery().getTermBoosts();
    
    // how many terms shall be visualized?
    m_iQueryTermsVisualizedCount = 
      Math.min(hsTerm2Color.size(), iMaxQueryTerm2Display);
    
    // With no terms and no context there is nothing to draw, and the panel collapses to zero
    // width.
    if(m_iQueryTermsVisualizedCount == 0 && !bHasContext)
    {
      setPreferredSize(new Dimension(0,20));
      return;
    }
    
    // set width of document visualization panel
    if(bHasContext)
      setPreferredSize(
        new Dimension((m_iQueryTermsVisualizedCount + 1) * 25 + 5, 20));
    else
      setPreferredSize(
          new Dimension(m_iQueryTermsVisualizedCount * 25 + 5, 20));

    // Columns go to the first ten terms of the boost map in alphabetical order. A term without a
    // column gets no bar in any row.
    ArrayList<String> alSortedTerms = new ArrayList<String>(hsTerm2BoostFactor.keySet());
    Collections.sort(alSortedTerms);

    HashMap<String, Integer> hsTerm2Column = new HashMap<String, Integer>(hsTerm2BoostFactor.size());
    for (int i = 0; i < Math.min(alSortedTerms.size(), iMaxQueryTerm2Display); i++)
    {
      hsTerm2Column.put(alSortedTerms.get(i), Integer.valueOf(i));
    }

    // find a normalization parameter 
    float fCanvasNorm = (float) ((this.getPreferredSize().width - 10) / 
                                (bHasContext ? m_iQueryTermsVisualizedCount + 1 : m_iQueryTermsVisualizedCount));
    
    // Each column is fCanvasNorm pixels wide, computed with integer division before the cast to
    // float. For 3 terms without context, the width is 3*25+5 = 80 and (80-10)/3 gives 23, so the
    // columns start at x 5, 28 and 51.
    int iDocIndex = 0;
    for (DocSimilarityValue docSim : m_garviVikResultList.getResultDocScores())
    {
      // Rows stop at m_maxVisualizedHits even when the list holds more hits.
      if (iDocIndex >= m_maxVisualizedHits)
      {
        break;
      }

      // The counter is incremented before use, so zero-based row k sits at y = 4*(k+1) and stores
      // docIndex k. Rows alternate between a pale blue and a white background.
      iDocIndex++;
      int iY = 4 * iDocIndex;

      PComposite docNode = new PComposite();
      
      if((iDocIndex - 1) % 2 == 0)
        docNode.setPaint(new Color(244, 248, 254));
      else
        docNode.setPaint(new Color(255, 255, 255));
      
      // Each row is 3 pixels high, which leaves a 1-pixel gap to the next row at the 4-pixel
      // pitch.
      docNode.setBounds(0, iY, getPreferredSize().width, 3);

      docNode.addAttribute("docIndex", iDocIndex - 1);
      docNode.addAttribute("docScoreObject", docSim);
      docNode.addAttribute("nodeType", "docNode");

      LinkedHashMap<String, Float> hsTerm2Score;
      // A document without per-term scores gets a row with only its background.
      if (docSim.subTerms2SubScoreRelevance != null)
      {
        hsTerm2Score = docSim.subTerms2SubScoreRelevance;
      } else
      {
        hsTerm2Score = new LinkedHashMap<String, Float>();
      }

      for (Map.Entry<String, Float> term2Score : hsTerm2Score.entrySet())
      {
        PNode termSimNode = new PNode();

        String strTerm = term2Score.getKey();
        Integer iColumn4Term = hsTerm2Column.get(strTerm);

        // skip terms that have no displayed column
        if (iColumn4Term == null) { 
          continue; }

        Float fScore = term2Score.getValue();
        Float fScore4Width = GarviVikResultList.normalizeLuceneScore(fScore);

        // The bar width is the normalized score times the column width, truncated: a normalized
        // score of 0.5 in a 23-pixel column gives 11 pixels.
        int iWidth = (int) (fScore4Width * fCanvasNorm);

        Color color4Node = hsTerm2Color.get(strTerm);
        termSimNode.setPaint(color4Node);

        int iX = (int) (iColumn4Term * fCanvasNorm) + 5;

        termSimNode.setBounds(iX, iY, iWidth, 3);

        // Each bar repeats its row's docIndex, so picking the bar finds the row. The term, score
        // and column attributes feed the popup legend in showDocumentPopupLocal.
        termSimNode.addAttribute("docIndex", iDocIndex - 1);
        termSimNode.addAttribute("term", strTerm);
        termSimNode.addAttribute("score", fScore4Width);
        termSimNode.addAttribute("docScoreObject", docSim);
        termSimNode.addAttribute("column4Term", iColumn4Term);

        docNode.addChild(termSimNode);
      }

      if (bHasContext)
      {
        // The context bar sits in the column after the terms, at x = termCount*fCanvasNorm + 5,
        // and is fContextSim times the column width. It goes in as the first child and carries the
        // column index so that the popup lists it last.
        PNode contextSimNode = new PNode();
        int iWidth = (int) (docSim.fContextSim * fCanvasNorm);

        contextSimNode.setPaint(new Color(128, 128, 255));
        
        // paint in last column
        int iX = (int) (m_iQueryTermsVisualizedCount * fCanvasNorm) + 5;

        contextSimNode.setBounds(iX, iY, iWidth, 3);

        contextSimNode.addAttribute("docIndex", iDocIndex - 1);
        contextSimNode.addAttribute("contextScore", docSim.fContextSim);

        contextSimNode.addAttribute("term", "Relevant documents");
        contextSimNode.addAttribute("score", docSim.fContextSim);
        contextSimNode.addAttribute("docScoreObject", docSim);
        contextSimNode.addAttribute("column4Term", m_iQueryTermsVisualizedCount);

        docNode.addChild(0, contextSimNode);
      }

      getCamera().getLayer(1).addChild(docNode);
    }

    // finally, set alpha of context column background
    if (bHasContext)
    {
      // The gray band over the context column reaches from the top to the bottom of the last row:
      // with 20 rows, the last row starts at 80 and the height 4*20+3 = 83 ends at its bottom
      // edge.
      float fX = (m_iQueryTermsVisualizedCount * fCanvasNorm) + 5;
      
      PPath backgroundNode = PPath.createRectangle(fX, 0, fX + fCanvasNorm, 4 * iDocIndex + 3);
      backgroundNode.setPaint(Color.gray);
      backgroundNode.setStrokePaint(Color.gray);
      backgroundNode.setTransparency(0.5f);
      // The band does not take picks, so hovering over it still finds the row underneath.
      backgroundNode.setPickable(false);
      
      getCamera().getLayer(1).addChild(backgroundNode);
    }
    
    // make sure if we already have information on how many results are viewed
    // per page, we can directly update the background pages of the tiny document entries
    if(m_resultView.getHitCountPerPage() >= 1)
      setPageBoxBackgrounds(m_resultView.getHitCountPerPage());
  }

  /**
   * Finds the row with the given zero-based index among the children of layer 1 and highlights it.
   * An index with no row, or a row already lifted into layer 0, leaves the view unchanged.
   */
  public void showDocumentPopup(int iDocIndex) throws Exception
  {
    // get the selected document
    ListIterator childrenIterator = getCamera().getLayer(1).getChildrenIterator();
    PNode docNode = null;
    while (childrenIterator.hasNext())
    {
      PNode child = (PNode) childrenIterator.next();
      Integer iIndexOfChild = (Integer) child.getAttribute("docIndex");
      if (iIndexOfChild != null && iIndexOfChild.intValue() == iDocIndex)
      {
        docNode = child;
        break;
      }
    }
    if (docNode == null) { return; }

    showDocumentPopup(docNode);
  }

  /**
   * Highlights a row unless it is already lifted: earlier lifted rows go back to layer 1, this row
   * gets its frame, moves to layer 0 and fades in, and the popup opens. The page-box update at the
   * end runs in either case.
   */
  protected void showDocumentPopup(PNode docIndexNode) throws Exception
  {
    PCamera camera = getCamera();
    
    if(docIndexNode != null && 
       !m_hsNonTranspLayerNodes.contains(docIndexNode))
    {
      // Remembered for the page-box lookup below and as the document a drag gesture transfers.
      m_iLastMovedDocIndex = (Integer) docIndexNode.getAttribute("docIndex");

      // Earlier lifted rows lose their frame and return to the front of layer 1's child list.
      for (PNode nonTranspLayerNodeTmp : m_hsNonTranspLayerNodes)
      {
        for (Object childNode : nonTranspLayerNodeTmp.getChildrenReference())
        {
          if (childNode instanceof PPath)
          {
            ((PPath) childNode).setVisible(false);
          }
        }

        camera.getLayer(1).addChild(0, nonTranspLayerNodeTmp);

        m_hsNonTranspLayerNodes.remove(nonTranspLayerNodeTmp);
      }

      // The gray frame is created once per row and afterwards only shown or hidden, so repeated
      // highlights do not stack frames.
      boolean bHasFrame = false;
      for (Object childNode : docIndexNode.getChildrenReference())
      {
        if (childNode instanceof PPath)
        {
          ((PPath) childNode).setVisible(true);
          bHasFrame = true;
        }
      }

      if (!bHasFrame)
      {
        // The frame starts 1 pixel above the row and is 2 pixels narrower and 1 pixel taller than
        // the row.
        PPath frame = PPath.createRectangle((float) docIndexNode.getX(), (float) docIndexNode.getY() - 1,
            (float) docIndexNode.getWidth() - 2, (float) docIndexNode.getHeight() + 1);
        frame.setPaint(null);
        frame.setStrokePaint(Color.gray);
        // The frame does not take picks, so mouse picks still reach the row and its bars.
        frame.setPickable(false);
        docIndexNode.addChild(frame);
      }

      // Moving the row to layer 0 takes it out of the faded layer 1, and the row then fades from
      // half to full opacity over 200 ms.
      docIndexNode.setTransparency(0.5f);

      camera.getLayer(0).addChild(0, docIndexNode);

      docIndexNode.animateToTransparency(1, 200);

      m_hsNonTranspLayerNodes.add(docIndexNode);

      int iMouseX4Popup;
      int iMouseY4Popup;

      // popup position in screen coordinates
      iMouseX4Popup = (int) docIndexNode.getX() + 0 + this.getLocationOnScreen().x;
      iMouseY4Popup = (int) docIndexNode.getY() + 0 + this.getLocationOnScreen().y;

      showDocumentPopupLocal(docIndexNode, iMouseX4Popup, iMouseY4Popup);
    }
    
    // Finds the page box whose start-to-end index range contains the highlighted row. When no box
    // matches, for example before any boxes exist, the visible box stays as it is.
    PPath hitPageNode4DocNode = null;
    for(PPath hitPageNode : m_hitPageNodes)
    {
      int iStartIndex = (int)(hitPageNode.getAttribute("startIndex"));
      int iEndIndex = (int)(hitPageNode.getAttribute("endIndex"));
      
      // is this page containing the selected document?
      if(m_iLastMovedDocIndex >= iStartIndex && m_iLastMovedDocIndex <= iEndIndex)
      {
        hitPageNode4DocNode = hitPageNode;
        break;
      }
    }
    
    if(hitPageNode4DocNode != null)
    {
      // show only one hitpage
      if(m_lastVisibleHitNode != null)
        m_lastVisibleHitNode.setVisible(false);
      
      hitPageNode4DocNode.setVisible(true);
      m_lastVisibleHitNode = hitPageNode4DocNode;
    }
  }

  /**
   * Builds the popup content. Each column gets a legend entry with the term in bold, a raised bar
   * of 40 pixels per unit of score and the score to three decimals. The context entry gets a gray
   * band, and the document preview image goes below the legend. The result then replaces any open
   * popup and is placed to the left of the row.
   */
  protected void showDocumentPopupLocal(PNode docIndexNode, int iMouseX, int iMouseY) throws Exception
  {
    // show a popup with document information

    // get the document to be displayed
    Integer iDocIndex = (Integer) docIndexNode.getAttribute("docIndex");

    // set up the document node
    PNode docNode2View = new PNode();

    // text nodes (docid, term color rectangle)
    int iX = 3;
    int iY = 11;

    // collect all child nodes
    TreeMap<Integer, PNode> column2Node = new TreeMap<Integer, PNode>();
    // Keying by column number orders the legend left to right by column, with context last. The
    // frame path has no column and is left out.
    for (int i = docIndexNode.getChildrenReference().size() - 1; i >= 0; i--)
    {
      PNode nodeChild = (PNode) docIndexNode.getChildrenReference().get(i);
      Integer column4Term = (Integer) nodeChild.getAttribute("column4Term");
      if (column4Term != null)
      {
        column2Node.put(column4Term, nodeChild);
      }
    }

    for (PNode nodeChild : column2Node.values())
    {
      String strTerm = (String) nodeChild.getAttribute("term");
      if (strTerm == null) continue;

      // render item text
      PText termNode = new PText(strTerm + ": ");
      termNode.setFont(termNode.getFont().deriveFont(Font.BOLD));
      termNode.setX(iX);
      termNode.setY(iY);
      docNode2View.addChild(termNode);

      // The next item starts right after the bold label.
      iX += (int) (termNode.getBounds().width);

      // render term score
      Float fScore = (Float) nodeChild.getAttribute("score");

      PNode scoreNode = new P3DRect();
      scoreNode.setPaint(nodeChild.getPaint());
      
      // the score may be NaN
      if(Float.isNaN(fScore))
        fScore = 0.0f;

      // A score of 0.75 gives a 30-pixel bar that starts 3 pixels above the text position.
      scoreNode.setBounds(iX, iY - 3, fScore.floatValue() * 40, termNode.getHeight() + 4);

      // The score is rounded to three decimals: 0.12345 becomes 123/1000 = 0.123.
      PText scoreTextNode = new PText(String.valueOf(Math.round(fScore * 1000) / 1000.));
      scoreTextNode.setX(scoreNode.getX() + 3);
      scoreTextNode.setY(iY);
      scoreNode.addChild(scoreTextNode);

      docNode2View.addChild(scoreNode);

      if (nodeChild.getAttribute("contextScore") != null)
      {
        // The gray band behind the context entry spans its label plus the 43 pixels reserved for
        // the bar.
        PPath backgroundNode = PPath.createRectangle((float) (iX - termNode.getBounds().width), iY - 6, (float) termNode.getBounds().width + 43, (float) docNode2View.getFullBounds().height + 6);
        backgroundNode.setPaint(Color.gray);
        backgroundNode.setStrokePaint(Color.darkGray);
        backgroundNode.setTransparency(0.5f);

        docNode2View.addChild(0, backgroundNode);
      }

      // Each legend entry takes its label width plus a fixed 43 pixels for its bar.
      iX += 43;
    }

    // render document preview node
    ScoredGarviVikDocument document2View;
    document2View = m_garviVikResultList.createScoredDoc(iDocIndex);    
    // getCurrentPopupDocIndex and key navigation read this field to know which row is open.
    m_currentPopupDocNode = docIndexNode;

    // The preview is rendered for the document at its one-based rank iDocIndex + 1, with the
    // query's user-string Lucene query and term colours.
    Image docResultImage = 
      ResultDocumentImageFactory.createImage(document2View,
          null,
          m_garviVikResultList.getOriginQuery().getLuceneQuery4UserString(),
          m_garviVikResultList.getOriginQuery().getTermColors(), iDocIndex + 1, 500);
    
    // the preview image is rendered with the low quality PImage derivate
    PImage docResultImageNode = new LowQualityRenderingPImage(docResultImage);
    docResultImageNode.setX(0);
    // The preview image starts 5 pixels below the bottom of the legend.
    docResultImageNode.setY(docNode2View.getFullBoundsReference().y + docNode2View.getFullBoundsReference().height + 5);
    docNode2View.addChild(docResultImageNode);

    // add rectangle background above the preview image
    PPath backgroundNode = PPath.createRectangle(
        0, 
        0, 
        (float)docNode2View.getFullBounds().width + 2, 
        (float)docResultImageNode.getY() - 1);

    // with a subtle frame
    backgroundNode.setStrokePaint(Color.darkGray);
    docNode2View.addChild(0, backgroundNode);

    // fit the bounds to the full content
    docNode2View.setBounds(0, 0, 
        docNode2View.getFullBoundsReference().width, 
        docNode2View.getFullBoundsReference().height);

    // add document popup
    if (m_documentPopup != null)
    {
      // Any open popup is hidden before a new one replaces it.
      m_documentPopup.hide();
    }

    // A separate small canvas hosts the content; its preferred size is the content bounds plus 4
    // pixels of height.
    PCanvas canvas4doc = new PCanvas();
    canvas4doc.setPreferredSize(new Dimension(
        (int) docNode2View.getFullBoundsReference().width, 
        (int) docNode2View.getFullBoundsReference().height + 4));
    
    canvas4doc.getLayer().addChild(docNode2View);
    
    Color borderColor = Color.darkGray;
    canvas4doc.setBorder(BorderFactory.createLineBorder(borderColor, 2));
    canvas4doc.setBackground(null);
    
    // The content starts at half opacity and fades to full over 500 ms once the popup is shown.
    docNode2View.setTransparency(0.5f);
        
    // finally, show the document popup
    final int iPopupX = iMouseX - docResultImage.getWidth(null) - 90;

    // The popup's left edge is the row's screen x minus the image width minus 90, for example 1000
    // - 400 - 90 = 510, so the popup opens to the left of the chart at the row's screen y.
    m_documentPopup = PopupFactory.getSharedInstance().getPopup(this, canvas4doc, iPopupX, iMouseY);
    
    m_documentPopup.show();
    docNode2View.animateToTransparency(1, 500);    
  }
  
  

}
