package org.garvivik.search.image;

import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.file.FileUtilz;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.event.PDragEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolox.nodes.PComposite;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.rmi.server.UID;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.util.piccolo.LowQualityRenderingPImage;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * A chooser view allowing to select a rectangular region within a case
 * document thumbnail.
 * 
 */
public class ImageObjectChooserView extends JPanel implements ActionListener {
	/**
	 * Relative path; getPersistenceID resolves it against the base directory to write, but returns
	 * it unresolved.
	 */
	protected static String PERSISTENCE_DIRPATH = "./config/pluginStates/imageObjectChooser";

	@SuppressWarnings("javadoc")
	private static final long serialVersionUID = -6222275971089706921L;

	boolean m_bClosedWithOK = false;

	PCanvas m_canvas = new PCanvas();

	GarviVikDocument m_garvivikDoc;

	TableLayout m_PanelLayout;

	ResizableFrameNode m_regionFrame = null;

	FrameDragEventHandler m_frameDragHandler = new FrameDragEventHandler();

	PImage m_thumbnailNode = null;

	JLabel m_titleLabel = new JLabel("Select an object by dragging a rectangular region");

	JToggleButton m_showPointsButton = new JToggleButton();

	PComposite m_pointsRoot;

	/**
	 * Creates a new instance of the view.
	 */
	public ImageObjectChooserView() {
		init();
	}

	/**
	 * Returns the previously given case document together with the selected
	 * object region. Without a selected region, the whole thumbnail is used.
	 * 
	 * @return The case document with the selected region
	 */
	public ImageObjectGarviVikDocument getGarviVikDocument() {
		Rectangle selectedRec = null;

		// A dragged region takes precedence; otherwise the whole thumbnail; if neither exists the
		// region is null.
		if (m_regionFrame != null)
			selectedRec = new Rectangle((int) m_regionFrame.m_basicRectangle.getX(),
					(int) m_regionFrame.m_basicRectangle.getY(),
					(int) m_regionFrame.m_basicRectangle.getWidth(),
					(int) m_regionFrame.m_basicRectangle.getHeight());
		else if (m_thumbnailNode != null)
			selectedRec = new Rectangle(0, 0, (int) m_thumbnailNode.getWidth(), (int) m_thumbnailNode
					.getHeight());

		return new ImageObjectGarviVikDocument(m_garvivikDoc, selectedRec);
	}

	/**
	 * Stores the URI of the case document in a new file below
	 * {@link #PERSISTENCE_DIRPATH} and returns the relative path of that file.
	 */
	public String getPersistenceID() throws Exception {
		// Non-word characters are replaced so the UID can be used as a file name.
		String strUID = new UID().toString().replaceAll("\\W", "_");

		String strFileName = KafkaRCPConstants.addKafkaBaseDir2RelativePath(PERSISTENCE_DIRPATH)
				+ "/" + strUID;

		String strDocID = m_garvivikDoc.getAttributeValue(AttributeConfig.IndexAttributes.URI);

		FileUtilz.string2File(strDocID.toString(), strFileName, "UTF-8");

		return PERSISTENCE_DIRPATH + "/" + strUID;
	}

	/**
	 * Creates the view layout and its content.
	 */
	protected void init() {
		try {
			// Pan and zoom are turned off so mouse drags reach the frame handler and image
			// coordinates stay unscaled.
			m_canvas.setPanEventHandler(null);
			m_canvas.setZoomEventHandler(null);

			m_canvas.getLayer().addInputEventListener(m_frameDragHandler);

			m_showPointsButton.setIcon(new ImageIcon(ImageIO.read(new File(
					KafkaRCPConstants.addKafkaBaseDir2RelativePath("resource/documentinfo-20.png")))));

			m_showPointsButton.addActionListener(this);
			m_showPointsButton.setActionCommand("showPointsButton");

			// Define the layout of the image part
			int border = 0; // border size

			double[] columns = { border, TableLayout.FILL, TableLayout.PREFERRED, border };
			double[] rows = { border, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, border };

			m_PanelLayout = new TableLayout(columns, rows);

			setLayout(m_PanelLayout);

			add(m_titleLabel, "1, 1, l, c");
			add(m_showPointsButton, "2, 1, r, c");

			// The canvas spans columns 1 to 2 and rows 3 to 4, under both the title and the
			// button.
			add(m_canvas, "1, 3, 2, 4");
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).severe(ExceptionUtils.createStackTraceString(e));
		}
	}

	/**
	 * Sets the case document to select a region from in this view.
	 * 
	 * @param garvivikDoc
	 *            The current working "case" GarviVikDocument
	 * 
	 * @throws IOException
	 *             Thrown if fetching the thumbnail image fails for whatever
	 *             reason
	 */
	public void setGarviVikDocument4RegionSelect(GarviVikDocument garvivikDoc) throws IOException {
		m_garvivikDoc = garvivikDoc;

		showDocument();
	}

	void showDocument() throws IOException {
		// Clears a previous thumbnail and frame, and lets the drag handler create a new frame.
		m_canvas.getLayer().removeAllChildren();
		m_regionFrame = null;
		m_frameDragHandler.m_bFrameCreated = false;

		m_thumbnailNode = new LowQualityRenderingPImage(m_garvivikDoc.getThumbNail());

		m_canvas.getLayer().addChild(m_thumbnailNode);

		// The height adds the thumbnail's y offset so the whole image fits when it is not placed
		// at the origin.
		m_canvas.setPreferredSize(new Dimension(
				(int) m_thumbnailNode.getFullBoundsReference().width,
				(int) m_thumbnailNode.getFullBoundsReference().height
						+ (int) m_thumbnailNode.getFullBoundsReference().y));

		/*
		 * Also add the interesting points
		 */
		m_pointsRoot = new PComposite();

		for (Point interestingPoint : m_garvivikDoc.getThumbNailInterestingPointCoordinates()) {
			PPath marker = PPath.createEllipse(interestingPoint.x, interestingPoint.y, 4, 4);

			// Matched points turn green only for scored documents carrying matched coordinates;
			// Point equality compares x and y exactly.
			if (m_garvivikDoc instanceof ScoredGarviVikDocument
					&& ((ScoredGarviVikDocument) m_garvivikDoc).getScore().sMatchedImageFeaturePointCoordinates != null
					&& ((ScoredGarviVikDocument) m_garvivikDoc).getScore().sMatchedImageFeaturePointCoordinates
							.contains(interestingPoint))
				marker.setPaint(Color.green);

			// The markers are built here but shown only when the toggle button adds m_pointsRoot
			// to the layer.
			m_pointsRoot.addChild(marker);
		}
	}

	/**
	 * A drag handler to draw a rectangle in piccolo to overlay the actual
	 * image.
	 */
	class FrameDragEventHandler extends PDragEventHandler {
		boolean m_bFrameCreated = false;

		Point2D m_startDragPos = null;

		@Override
		protected void drag(PInputEvent event) {
			// Only one frame per handler: after the first drag ends, later drags are ignored.
			if (m_bFrameCreated)
				return;

			if (m_regionFrame != null)
				m_canvas.getLayer().removeChild(m_regionFrame);

			// x decides which corner leads horizontally; the top edge and height come from the
			// smaller y and the y distance.
			if (m_startDragPos.getX() > event.getPosition().getX())
				m_regionFrame = new ResizableFrameNode((float) event.getPosition().getX(),
						(float) Math.min(m_startDragPos.getY(), event.getPosition().getY()),
						(float) (m_startDragPos.getX() - event.getPosition().getX()),
						(float) Math.abs(m_startDragPos.getY() - event.getPosition().getY()));
			else
				m_regionFrame = new ResizableFrameNode((float) m_startDragPos.getX(),
						(float) Math.min(m_startDragPos.getY(), event.getPosition().getY()),
						(float) (event.getPosition().getX() - m_startDragPos.getX()),
						(float) Math.abs(event.getPosition().getY() - m_startDragPos.getY()));

			m_canvas.getLayer().addChild(m_regionFrame);
		}

		@Override
		protected void endDrag(PInputEvent event) {
			m_bFrameCreated = true;
		}

		@Override
		protected void startDrag(PInputEvent event) {
			super.startDrag(event);

			if (m_bFrameCreated)
				return;

			// Set only while no frame exists, matching the guard in drag.
			m_startDragPos = event.getPosition();
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String strCommand = e.getActionCommand();

		if (strCommand.equals("showPointsButton")) {
			// Adds or removes the shared points composite to follow the toggle state.
			if (m_showPointsButton.isSelected())
				m_canvas.getLayer().addChild(m_pointsRoot);
			else
				m_canvas.getLayer().removeChild(m_pointsRoot);
		}

	}
}
