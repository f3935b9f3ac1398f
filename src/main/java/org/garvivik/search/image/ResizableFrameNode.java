/*
 * Draws a translucent rectangle on a Piccolo canvas that can be moved by dragging its body and
 * resized by dragging any of eight handles: four small squares at the edge midpoints and four
 * L-shaped outlines at the corners. The rectangle owns all handles as children, so moving it
 * carries them along. Each handle is tagged with a position attribute and has its own drag
 * handler. During a handle drag the handler maps the mouse delta into the rectangle's coordinates,
 * changes the rectangle's bounds on the dragged side or sides, and shifts the affected handles by
 * the full or half delta so they stay on the corners and midpoints. A flag shared by all handlers
 * lets only one handle drag run at a time; it is set at drag start and cleared at drag end.
 */
package org.garvivik.search.image;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PDragEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PInputEventFilter;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PDimension;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;

public class ResizableFrameNode extends PNode {
private static final long serialVersionUID = -1390588006519991343L;
/**
 * Visible body of the frame; its bounds are the frame's current position and size, and all eight
 * handles are its children, so their offsets are in its local coordinates.
 */
PNode m_basicRectangle = new PNode();
/**
 * Attribute key stored on each handle; its value is one of the eight position strings below, and
 * drag and the hover methods return early for any node without it.
 */
static final String ResizerPosition = "resizerPosition";

/**
 * Corner handles, drawn as closed L-shaped polylines; dragging one can change both width and
 * height.
 */
protected PPath m_leftUpperResizer;
protected PPath m_rightUpperResizer;
protected PPath m_rightBottomResizer;
protected PPath m_leftBottomResizer;

/**
 * These values are compared with equals in drag, so they only need to differ from one another.
 */
static final String LeftUpper = "leftUpper";
static final String RightUpper = "RightUpper";
static final String LeftBottom = "LeftBottom";
static final String RightBottom = "RightBottom";

protected PPath m_leftMiddleResizer;
static final String LeftMiddle = "leftMiddle";
protected PPath m_upperMiddleResizer;
static final String UpperMiddle = "upperMiddle";
protected PPath m_rightMiddleResizer;
static final String RightMiddle = "rightMiddle";
protected PPath m_bottomMiddleResizer;
static final String BottomMiddle = "bottomMiddle";

/**
 * Edge length of the square middle handles and the lower limit on width or height after a drag; as
 * an int, m_resizerBound/2 gives 3 and m_resizerBound/3 gives 2 in the geometry below.
 */
protected int m_resizerBound =  6;
protected int m_resizerCornerBound =  12;

/**
 * Shared by all eight handlers of this frame, so a second handle drag cannot start while one is
 * running; set in startDrag, cleared in endDrag.
 */
boolean m_bDragInProcess = false;

public ResizableFrameNode(float x, float y, float width, float height){
super(); 
// The handles below are placed from these same x, y, width and height, so they start on the
// rectangle's outline.
m_basicRectangle.setBounds( x,  y,  width,  height);
// Dragging the body offsets the rectangle, and its child handles move with it.
m_basicRectangle.addInputEventListener(new PDragEventHandler());
m_basicRectangle.setTransparency(0.4f);
addChild(m_basicRectangle);

//add Resizer on each middle of basic rectangle !!
//left middle resizer
m_leftMiddleResizer = PPath.createRectangle(x - m_resizerBound/2, y+height/2 - m_resizerBound/2,
          m_resizerBound, m_resizerBound);
// The square is centred on the left edge's midpoint: with x=10, y=20, height=40 it spans 7 to 13
// across and 37 to 43 down.
m_leftMiddleResizer.addAttribute(ResizerPosition, LeftMiddle);
// Each handle gets its own handler instance, since the handler keeps the node it is dragging in
// m_ourNode.
m_leftMiddleResizer.addInputEventListener(new ResizerDragEventHandler());
m_leftMiddleResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_leftMiddleResizer);
//upper middle resizer
m_upperMiddleResizer = PPath.createRectangle(x + width/2 -  m_resizerBound/2,  y-m_resizerBound/2,
           m_resizerBound, m_resizerBound);
m_upperMiddleResizer.addAttribute(ResizerPosition, UpperMiddle);
m_upperMiddleResizer.addInputEventListener(new ResizerDragEventHandler());
m_upperMiddleResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_upperMiddleResizer);
//right middle resizer
m_rightMiddleResizer = PPath.createRectangle(x + width - m_resizerBound/2 - 1,  y+height/2 -m_resizerBound/2,
          m_resizerBound, m_resizerBound);
// Right and bottom handles are shifted one unit inward, centring them on x+width-1 and y+height-1
// rather than on the outer edge.
m_rightMiddleResizer.addAttribute(ResizerPosition, RightMiddle);
m_rightMiddleResizer.addInputEventListener(new ResizerDragEventHandler());
m_rightMiddleResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_rightMiddleResizer);
//bottom middle resizer
m_bottomMiddleResizer = PPath.createRectangle(x + width/2 - m_resizerBound/2,  y+height-m_resizerBound/2 - 1,
          m_resizerBound, m_resizerBound);
m_bottomMiddleResizer.addAttribute(ResizerPosition, BottomMiddle);
m_bottomMiddleResizer.addInputEventListener(new ResizerDragEventHandler());
m_bottomMiddleResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_bottomMiddleResizer);

//add Resizer on four corners of basic rectangle
Point2D[] polygon = { new Point2D.Double(x-m_resizerBound/3, y - m_resizerBound/3),
                      new Point2D.Double( x + m_resizerBound, y - m_resizerBound/3), 
                      new Point2D.Double( x + m_resizerBound,y + m_resizerBound/3),
                      new Point2D.Double( x + m_resizerBound/3,y + m_resizerBound/3),
                      new Point2D.Double( x + m_resizerBound/3, y + m_resizerBound),
                      new Point2D.Double( x - m_resizerBound/3,y + m_resizerBound),
                      new Point2D.Double( x - m_resizerBound/3, y - m_resizerBound/3)};
// The seven points trace a closed L around the upper-left corner, reaching m_resizerBound (6)
// along each edge and 2 to either side of it; with x=10, y=20 the outline runs (8,18), (16,18),
// (16,22), (12,22), (12,26), (8,26) and back to (8,18).
m_leftUpperResizer = PPath.createPolyline(polygon);
m_leftUpperResizer.addAttribute(ResizerPosition, LeftUpper);
m_leftUpperResizer.addInputEventListener(new ResizerDragEventHandler());
m_leftUpperResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_leftUpperResizer);

// Mirror of the upper-left outline about the right edge, using x+width-1 as that edge.
Point2D[] polygon2 = { new Point2D.Double(x+width + m_resizerBound/3 - 1, y - m_resizerBound/3),
                       new Point2D.Double( x+ width - m_resizerBound -1 , y - m_resizerBound/3), 
                       new Point2D.Double( x+ width -m_resizerBound-1 , y + m_resizerBound/3),
                       new Point2D.Double( x+ width -m_resizerBound/3-1 , y + m_resizerBound/3),
                       new Point2D.Double( x+ width -m_resizerBound/3-1, y + m_resizerBound),
                       new Point2D.Double( x+ width +m_resizerBound/3 - 1,y + m_resizerBound),
                       new Point2D.Double( x+ width +m_resizerBound/3 - 1, y - m_resizerBound/3)};
m_rightUpperResizer = PPath.createPolyline(polygon2);
m_rightUpperResizer.addAttribute(ResizerPosition, RightUpper);
m_rightUpperResizer.addInputEventListener(new ResizerDragEventHandler());
m_rightUpperResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_rightUpperResizer);


// Bottom-right outline, mirrored in both axes around (x+width-1, y+height-1).
Point2D[] polygon3 = { new Point2D.Double(x+width + m_resizerBound/3 -1, y + height + m_resizerBound/3 - 1),
                       new Point2D.Double( x+ width - m_resizerBound -1, y + height + m_resizerBound/3 - 1), 
                       new Point2D.Double( x+ width -m_resizerBound-1, y + height -m_resizerBound/3 - 1),
                       new Point2D.Double( x+ width -m_resizerBound/3-1, y + height -m_resizerBound/3 - 1),
                       new Point2D.Double( x+ width -m_resizerBound/3-1, y + height -m_resizerBound - 1),
                       new Point2D.Double( x+ width +m_resizerBound/3-1,y + height -m_resizerBound-1),
                       new Point2D.Double( x+ width +m_resizerBound/3-1, y + height + m_resizerBound/3-1)};
m_rightBottomResizer = PPath.createPolyline(polygon3);
m_rightBottomResizer.addAttribute(ResizerPosition, RightBottom);
m_rightBottomResizer.addInputEventListener(new ResizerDragEventHandler());
m_rightBottomResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_rightBottomResizer);


// Bottom-left outline, mirrored vertically around y+height-1.
Point2D[] polygon4 = { new Point2D.Double(x - m_resizerBound/3, y + height + m_resizerBound/3 -1),
                       new Point2D.Double( x + m_resizerBound, y + height + m_resizerBound/3 -1), 
                       new Point2D.Double( x + m_resizerBound,y + height -m_resizerBound/3 -1),
                       new Point2D.Double( x + m_resizerBound/3,y + height - m_resizerBound/3-1),
                       new Point2D.Double( x + m_resizerBound/3, y + height - m_resizerBound-1),
                       new Point2D.Double( x - m_resizerBound/3,y + height - m_resizerBound-1),
                       new Point2D.Double( x - m_resizerBound/3, y + height + m_resizerBound/3-1)};
m_leftBottomResizer = PPath.createPolyline(polygon4);
m_leftBottomResizer.addAttribute(ResizerPosition, LeftBottom);
m_leftBottomResizer.addInputEventListener(new ResizerDragEventHandler());
m_leftBottomResizer.setTransparency(2.0f);
m_basicRectangle.addChild(m_leftBottomResizer);


// Goes through the overriding setPaint, so the frame node and the rectangle both become black.
this.setPaint(Color.BLACK);
}

/**
 * Keeps the rectangle's fill the same as the frame's; the handles keep their own paint, which the
 * hover methods change.
 */
public void setPaint (Paint newPaint){
super.setPaint(newPaint);
m_basicRectangle.setPaint(newPaint);
}

/**
 * Drag handler for one handle: a press of the left or right button starts it, startDrag records
 * the picked handle, and drag resizes the rectangle rather than calling the inherited node
 * movement.
 */
class ResizerDragEventHandler extends PDragEventHandler {
/**
 * Handle being dragged, set in startDrag; drag reads its position attribute to choose the resize
 * case.
 */
PNode m_ourNode;
public ResizerDragEventHandler()
{
super(); 
PInputEventFilter filter = new PInputEventFilter();
// Either button 1 or button 3 is enough for the filter to pass the event.
filter.setOrMask(InputEvent.BUTTON1_MASK | InputEvent.BUTTON3_MASK);

this.setEventFilter(filter);
}

protected void drag(PInputEvent e) {
// Reads the tag set in the constructor; among the nodes here only the eight handles carry it.
String strResizerPos = (String)(m_ourNode.getAttribute(ResizerPosition));
if (strResizerPos == null){
return;//如果不是拖动resizer获得事件，返回
}
// The delta is taken in the handle's own coordinates and then mapped through its transform into
// the rectangle's coordinates, where the bounds and all handle offsets live.
PDimension delta = e.getDeltaRelativeTo(m_ourNode);
m_ourNode.localToParent(delta);

if (strResizerPos.equals(LeftMiddle)&&(m_basicRectangle.getWidth() - delta.width > m_resizerBound) ){//拖动左单边，而且确保resizer的大小不小于
// Left edge: with delta.width -10 on a width of 50, x moves left by 10 and the width becomes 60;
// the top and bottom middle handles move 5 to stay at the new midpoint, and the left corners move
// the full 10.
m_ourNode.offset(delta.getWidth(), 0);
m_upperMiddleResizer.offset(delta.getWidth()/2, 0.0);
m_bottomMiddleResizer.offset(delta.getWidth()/2, 0);
m_leftUpperResizer.offset(delta.getWidth(), 0);
m_leftBottomResizer.offset(delta.getWidth(), 0);

// The handles are moved by their own offsets, so they must be shifted by hand to track these new
// bounds.
m_basicRectangle.setBounds((float)m_basicRectangle.getX() + delta.width, (float)m_basicRectangle.getY(), (float)m_basicRectangle.getWidth() - delta.width,
                           (float)m_basicRectangle.getHeight());                                                                                      
} 
else if (strResizerPos.equals(UpperMiddle)&&(m_basicRectangle.getHeight() - delta.height > m_resizerBound) ){//拖动上单边
// Top edge mirrors the left-edge case on the y axis: y and height change, and the left and right
// middle handles move half the delta.
m_ourNode.offset(0.0, delta.getHeight());
m_leftMiddleResizer.offset(0, delta.getHeight()/2);
m_rightMiddleResizer.offset(0, delta.getHeight()/2);
m_leftUpperResizer.offset(0, delta.getHeight());
m_rightUpperResizer.offset(0, delta.getHeight());

m_basicRectangle.setBounds((float)m_basicRectangle.getX(), (float)m_basicRectangle.getY() + delta.height, (float)m_basicRectangle.getWidth(),
                           (float)m_basicRectangle.getHeight() - delta.height);
} 
else if (strResizerPos.equals(RightMiddle)&&(m_basicRectangle.getWidth() + delta.width > m_resizerBound) ){//拖动右单边边
// Right edge: x stays and the width grows by the delta; the move is refused once the width would
// be m_resizerBound or less.
m_ourNode.offset(delta.getWidth(), 0);
m_upperMiddleResizer.offset(delta.getWidth()/2, 0.0);
m_bottomMiddleResizer.offset(delta.getWidth()/2, 0);
m_rightUpperResizer.offset(delta.getWidth(), 0);
m_rightBottomResizer.offset(delta.getWidth(), 0);

m_basicRectangle.setBounds((float)(m_basicRectangle.getX()), (float)m_basicRectangle.getY(), (float)m_basicRectangle.getWidth() + delta.width,
                           (float)m_basicRectangle.getHeight());                                                                               
} 
else if (strResizerPos.equals(BottomMiddle)&&(m_basicRectangle.getHeight() + delta.height > m_resizerBound) ){//拖动下单边边
// Bottom edge: y stays and the height grows by the delta, with the same lower limit as the right
// edge.
m_ourNode.offset(0.0, delta.getHeight());
m_leftMiddleResizer.offset(0, delta.getHeight()/2);
m_rightMiddleResizer.offset(0, delta.getHeight()/2);
m_leftBottomResizer.offset(0, delta.getHeight());
m_rightBottomResizer.offset(0, delta.getHeight());

m_basicRectangle.setBounds((float)m_basicRectangle.getX(), (float)(m_basicRectangle.getY()), (float)m_basicRectangle.getWidth(),
                           (float)m_basicRectangle.getHeight() + delta.height);
} 
//corner drag events
else if (strResizerPos.equals(LeftUpper)&&((m_basicRectangle.getWidth() - delta.width > m_resizerBound) || (m_basicRectangle.getHeight() - delta.height > m_resizerBound))){
// A corner drag runs if at least one axis keeps more than m_resizerBound; the axis that would fall
// below it has its delta zeroed, so with width 20 and delta.width 16 the width part becomes 0 and
// only the height changes.
if ( m_basicRectangle.getWidth() - delta.width < m_resizerBound)
	delta.width = 0;

if ( m_basicRectangle.getHeight() - delta.height < m_resizerBound)
	delta.height =0;

// In each corner case every handle except the opposite corner moves: handles on a side that moves
// shift by that axis's full delta, and middle handles on the other sides shift by half.
m_ourNode.offset(delta.getWidth(), delta.getHeight());
m_leftMiddleResizer.offset(delta.getWidth(), delta.getHeight()/2);
m_upperMiddleResizer.offset(delta.getWidth()/2, delta.getHeight());
m_leftBottomResizer.offset(delta.getWidth(), 0);

m_rightUpperResizer.offset(0, delta.getHeight());
m_rightMiddleResizer.offset(0, delta.getHeight()/2);
m_bottomMiddleResizer.offset(delta.getWidth()/2, 0);

// Upper-left keeps the bottom-right corner fixed: x and y move by the delta, and width and height
// shrink by it.
m_basicRectangle.setBounds((float)m_basicRectangle.getX() + delta.width, (float)m_basicRectangle.getY() + delta.height, (float)m_basicRectangle.getWidth() - delta.width,
                           (float)m_basicRectangle.getHeight() - delta.height);

}
else if (strResizerPos.equals(RightUpper)&&((m_basicRectangle.getHeight() - delta.height > m_resizerBound)||(m_basicRectangle.getWidth() + delta.width > m_resizerBound))){
// Same clamping for the upper-right corner, where the width grows with a positive x delta but the
// height shrinks with a positive y delta.
if ( m_basicRectangle.getWidth() + delta.width < m_resizerBound)
	delta.width = 0;

if ( m_basicRectangle.getHeight() - delta.height < m_resizerBound)
	delta.height =0;

m_ourNode.offset(delta.getWidth(), delta.getHeight());
m_upperMiddleResizer.offset(delta.getWidth()/2, delta.getHeight());
m_leftMiddleResizer.offset(0, delta.getHeight()/2);
m_rightMiddleResizer.offset(delta.getWidth(), delta.getHeight()/2);
m_leftUpperResizer.offset(0, delta.getHeight());
m_bottomMiddleResizer.offset(delta.getWidth()/2, 0);
m_rightBottomResizer.offset(delta.getWidth(), 0);

// Only y and the size change; x stays where it is.
m_basicRectangle.setBounds((float)m_basicRectangle.getX(), (float)m_basicRectangle.getY() + delta.height, (float)m_basicRectangle.getWidth() + delta.width,
                           (float)m_basicRectangle.getHeight() - delta.height);

}
else if (strResizerPos.equals(LeftBottom)&&((m_basicRectangle.getWidth() - delta.width > m_resizerBound)||(m_basicRectangle.getHeight() + delta.height > m_resizerBound))){
// Bottom-left corner: the width shrinks with a positive x delta while the height grows with a
// positive y delta.
if ( m_basicRectangle.getWidth() - delta.width < m_resizerBound)
	delta.width = 0;

if ( m_basicRectangle.getHeight() + delta.height < m_resizerBound)
	delta.height =0;

m_ourNode.offset(delta.getWidth(), delta.getHeight());
m_leftMiddleResizer.offset(delta.getWidth(), delta.getHeight()/2);
m_upperMiddleResizer.offset(delta.getWidth()/2, 0);
m_bottomMiddleResizer.offset(delta.getWidth()/2, delta.getHeight());
m_leftUpperResizer.offset(delta.getWidth(), 0);
m_rightMiddleResizer.offset(0, delta.getHeight()/2);
m_rightBottomResizer.offset(0, delta.getHeight());

// Only x and the size change; y stays where it is.
m_basicRectangle.setBounds((float)m_basicRectangle.getX() + delta.width, (float)(m_basicRectangle.getY()), (float)m_basicRectangle.getWidth() - delta.width,
                           (float)m_basicRectangle.getHeight() + delta.height);

}
else if (strResizerPos.equals(RightBottom)&&((m_basicRectangle.getWidth() + delta.width > m_resizerBound)||(m_basicRectangle.getHeight() + delta.height > m_resizerBound))){
// Bottom-right corner: both sizes grow with positive deltas, clamped the same way.
if ( m_basicRectangle.getWidth() + delta.width < m_resizerBound)
	delta.width = 0;

if ( m_basicRectangle.getHeight() + delta.height < m_resizerBound)
	delta.height =0;

m_ourNode.offset(delta.getWidth(), delta.getHeight());
m_rightMiddleResizer.offset(delta.getWidth(), delta.getHeight()/2);
m_upperMiddleResizer.offset(delta.getWidth()/2, 0);
m_bottomMiddleResizer.offset(delta.getWidth()/2, delta.getHeight());
m_rightUpperResizer.offset(delta.getWidth(), 0);
m_leftMiddleResizer.offset(0, delta.getHeight()/2);
m_leftBottomResizer.offset(0, delta.getHeight());
 
// The origin is unchanged, so the upper-left corner stays fixed.
m_basicRectangle.setBounds((float)(m_basicRectangle.getX()), (float)(m_basicRectangle.getY()), (float)m_basicRectangle.getWidth() + delta.width,
                                 (float)m_basicRectangle.getHeight() + delta.height);
}

// Marked handled whether or not any case above applied.
e.setHandled(true);
}

protected void endDrag(PInputEvent event) {
super.endDrag(event);
// Lets the next startDrag on any handle of this frame proceed.
m_bDragInProcess = false;
}

public void mouseEntered(PInputEvent e) {
PNode ourNode = e.getPickedNode();
String strResizerPos = (String)(ourNode.getAttribute(ResizerPosition));
if (strResizerPos == null){
return;//如果不是拖动resizer获得事件，返回
}
// Highlights the handle under the pointer in red; mouseExited turns it white.
if (e.getButton() == 0){
ourNode.setPaint(Color.RED);
}
}

public void mouseExited(PInputEvent e) {
PNode ourNode = e.getPickedNode();
String strResizerPos = (String)(ourNode.getAttribute(ResizerPosition));
if (strResizerPos == null){
return;
}
if (e.getButton() == 0){//get processed when no button is pressed down !!
ourNode.setPaint(Color.WHITE);
}		
}

protected void startDrag(PInputEvent e) {
if (m_bDragInProcess == true)//only handle the event while no drag from user
return;	
super.startDrag(e);

e.setHandled(true);
// Remembered for drag, which resizes according to this node's tag; the flag below then makes
// startDrag on any handle of this frame return early until endDrag.
m_ourNode = e.getPickedNode();

m_bDragInProcess = true;
}
}

}
