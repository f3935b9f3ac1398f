/*
 * Builds Piccolo scene-graph nodes and flat images that show one search result as a row: an
 * optional thumbnail for documents whose source starts with "file:", a document-type icon, an
 * optional score bar chart, and a wrapped, colored text image with title, metadata, configured
 * attributes and, at the highest level, query term snippets. A static initializer loads the
 * type-to-icon map and the section attribute names once. createDocNode assembles the parts and
 * tags each child with a "nodeType" attribute plus other attributes that the nested listeners read
 * back later. DocNodeInputListener keeps a single static locked row and draws dashed borders for
 * hover and lock. ThumbNailNodeInputListener lifts a thumbnail onto the canvas layer, enlarges it
 * and animates it back, sharing static flags and a map of running animations across all
 * thumbnails.
 */
package org.garvivik.search;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueLinkedHashMap;
import de.dfki.inquisitor.text.StringUtils;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PActivity;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolox.nodes.P3DRect;
import edu.umd.cs.piccolox.nodes.PComposite;
import edu.umd.cs.piccolox.util.PFixedWidthStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.lucene.search.Query;
import org.garvivik.config.AttributeConfig;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.ScoredGarviVikDocument;
import org.garvivik.util.DateUtils;
import org.garvivik.util.piccolo.LowQualityRenderingPImage;
import org.garvivik.util.piccolo.PActivityDelegateAdapter;
import org.garvivik.util.piccolo.TransparencyActivity;
import org.garvivik.util.swing.MultiLineTextImageFactory;
import org.garvivik.util.text.MergedAttributedCharacterIterator;
import org.garvivik.webservice.GarviVikServer;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class ResultDocumentImageFactory {
	/**
	 * LOW shows only the heading line. MEDIUM and HIGH add metadata, the source line and the
	 * configured attributes. HIGH also adds query snippets for scored documents and shortens long
	 * sources. PICTURE builds no text image, so a row shows its thumbnail and icon only when a
	 * thumbnail exists.
	 */
	public static enum InformationLevel {
		HIGH, LOW, MEDIUM, PICTURE;
	}

	/**
	 * Target thumbnail width in pixels. Wider thumbnails are scaled down to it, and the text
	 * image's width, its x offset and the background strip are all derived from it.
	 */
	final static double m_dMaxThumbNailWidth4DocRow = 70;

	/**
	 * Keys are whatever type2icon.conf lists. getDocIcon4MimeType tries them as a Content-Type, as
	 * a file extension including its dot, as a scheme prefix including its colon, and finally as
	 * "default".
	 */
	static HashMap<String, BufferedImage> m_hsDocType2Image = new HashMap<String, BufferedImage>();
	/**
	 * Insertion-ordered union of the attribute names of all configured sections; a name listed
	 * under several sections appears once. Its order is the order of the snippet blocks at HIGH
	 * level.
	 */
	static LinkedHashSet<String> m_hsSectionAttributeNames = new LinkedHashSet<String>();
	static AttributeConfig m_guiAttributeConfig;
	static {
		// Any failure while loading icons or the attribute config is rethrown unchecked from the
		// static initializer, so class initialization fails and every later use of this class
		// fails as well.
		try {
			MultiValueConfiguration config = new MultiValueConfiguration();
			config.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./resource/docIcons/type2icon.conf"));
			for (String strDocType : config.keySet()) {
				String strFileName = config.getFirstAsString(strDocType);
				File fIcon = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./resource/docIcons/"
						+ strFileName));
				// Entries whose icon file is missing or is a directory are skipped without error,
				// so those types fall through to the other lookups or to "default".
				if (!fIcon.exists() || fIcon.isDirectory())
					continue;
				BufferedImage iconImage = ImageIO.read(fIcon);
				m_hsDocType2Image.put(strDocType, iconImage);
			}
			m_guiAttributeConfig = new AttributeConfig();
			MultiValueLinkedHashMap<String, String> hsSection2AttributeName = m_guiAttributeConfig
					.getSectionAttributeNames();
			for (String strAttName : hsSection2AttributeName.values()) {
				m_hsSectionAttributeNames.add(strAttName);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Adds a 1-pixel frame in the system inactive-caption border color with a fully transparent
	 * fill, inset by half a pixel so the stroke stays inside the node. It is moved to the front so
	 * the node's own content never covers it.
	 */
	private static void addBorder(PNode nodeWithoutBorder) {
		PPath borderNode = PPath.createRectangle((float) nodeWithoutBorder.getX() + .5f,
				(float) nodeWithoutBorder.getX() + .5f, (float) nodeWithoutBorder.getWidth() - 1,
				(float) nodeWithoutBorder.getHeight() - 1);
		borderNode.setStrokePaint(SystemColor.inactiveCaptionBorder);
		borderNode.setPaint(new Color(200, 200, 200, 0));
		nodeWithoutBorder.addChild(borderNode);
		borderNode.moveToFront();
	}

	/**
	 * Assembles one result row in the node's local coordinates: thumbnail at x 15, type icon at
	 * the left edge, score chart at the top, and the text image to the right over a striped
	 * background. iImageWidth is the width of the whole row, and iSearchResultIndex is the 1-based
	 * display number (0 means no number is shown). Exceptions from thumbnail loading or text
	 * rendering propagate to the caller.
	 */
	static public ResultDocumentPNode createDocNode(GarviVikDocument document2View, Image infoImage,
			Query luceneQuery4UserString, HashMap<String, Color> hsTerm2Color, int iSearchResultIndex,
			int iImageWidth, InformationLevel level) throws Exception {
		// Only scored documents carry the similarity values that the bar chart needs.
		boolean bSoredDoc = false;
		if (document2View instanceof ScoredGarviVikDocument) {
			bSoredDoc = true;
		}

		PNode node4InfoImage = null;

		if (infoImage != null) {
			node4InfoImage = new LowQualityRenderingPImage(infoImage);
			node4InfoImage.addAttribute("nodeType", "infoImage");
		}

		PNode simChartNode = null;
		if (bSoredDoc) {
			simChartNode = createSimChartNode((ScoredGarviVikDocument) document2View);
		}
		// The icon node is always created, but it is only attached when the row has a thumbnail or
		// is not at PICTURE level.
		BufferedImage docIcon4MimeType = getDocIcon4MimeType(document2View);
		PNode docIcon4MimeTypeNode = new LowQualityRenderingPImage(docIcon4MimeType);
		docIcon4MimeTypeNode.addAttribute("nodeType", "docIcon4MimeType");

		PNode thumbNailNode = getDocThumbnail(document2View);
		if (thumbNailNode != null) {
			// Only shrinking is applied: a 140-pixel-wide thumbnail gets scale 0.5, while a
			// 50-pixel one gives a ratio of 1.4 and stays at 1. initialScale is stored because the
			// background height and the shrink-back animation both read it later.
			double dInitialScale = m_dMaxThumbNailWidth4DocRow / thumbNailNode.getFullBoundsReference().width;
			if (dInitialScale < 1) {
				thumbNailNode.addAttribute("initialScale", dInitialScale);
				thumbNailNode.scale(dInitialScale);
			} else {
				thumbNailNode.addAttribute("initialScale", 1d);
			}
		}

		PNode resultTextImageNode = null;
		if (level != InformationLevel.PICTURE) {
			// TODO hard coded values...
			int iImageWidth4TextSnippets = (int) (iImageWidth - m_dMaxThumbNailWidth4DocRow - 20 - 3);
			// Text width example for a 600-pixel row: 600 - 70 - 20 - 3 = 507 starting at x 90.
			// Without a thumbnail it gets 50 more, 557 starting at x 40, so the right edge stays
			// at 597 in both cases.
			if (thumbNailNode == null) {
				iImageWidth4TextSnippets += (m_dMaxThumbNailWidth4DocRow - 20);
			}
			// Rows up to 93 pixels wide (43 without a thumbnail) would yield zero or negative
			// widths; 30 keeps the text renderer's width positive.
			if (iImageWidth4TextSnippets <= 0) {
				iImageWidth4TextSnippets = 30;
			}
			BufferedImage resultTextImage = createImage4TextSnippets(document2View, luceneQuery4UserString,
					hsTerm2Color, iSearchResultIndex, iImageWidth4TextSnippets, level);
			resultTextImageNode = new LowQualityRenderingPImage(resultTextImage);
			addBorder(resultTextImageNode);
			resultTextImageNode.addAttribute("nodeType", "image4TextSnippets");
			// This link lets the thumbnail animation center the enlarged picture over this row's
			// text image.
			if (thumbNailNode != null)
				thumbNailNode.addAttribute("accordingImage4TextSnippets", resultTextImageNode);
		}

		// create basic node
		ResultDocumentPNode node4All = new ResultDocumentPNode();
		node4All.setVisible(true);
		node4All.addAttribute("nodeType", "docNodeContainer");
		node4All.addAttribute("scoredGarviVikDoc", document2View);
		// Stored 0-based, one less than the number printed in the title.
		node4All.addAttribute("searchResultIndex", iSearchResultIndex - 1);

		double dYOffset;
		// The icon is aligned to the bottom of the scaled thumbnail: a thumbnail 90 pixels tall
		// with a 16-pixel icon gives y 73. Without a thumbnail the result is the icon height minus
		// 1.
		if (thumbNailNode != null) {
			thumbNailNode.setOffset(15, 0);
			if (level != InformationLevel.PICTURE) {
				// The thumbnail is half transparent next to text so it does not dominate.
				// initialTransparency is the value the shrink-back animation restores.
				thumbNailNode.setTransparency(.5f);
				thumbNailNode.addAttribute("initialTransparency", 0.5f);
			} else {
				thumbNailNode.addAttribute("initialTransparency", 1f);
			}
			node4All.addChild(thumbNailNode);
			dYOffset = thumbNailNode.getFullBoundsReference().height
					- docIcon4MimeTypeNode.getFullBoundsReference().height - 1;
		} else {
			dYOffset = docIcon4MimeTypeNode.getFullBoundsReference().height - 1;
		}

		// The icon sits at least 3 pixels down, which also covers thumbnails shorter than the
		// icon, where the difference would be negative.
		dYOffset = Math.max(3, dYOffset);

		docIcon4MimeTypeNode.setOffset(1, dYOffset);
		// At PICTURE level without a thumbnail, neither this icon nor the chart below is attached,
		// and no text image is built, so the row node has no children.
		if (thumbNailNode != null || level != InformationLevel.PICTURE)
			node4All.addChild(docIcon4MimeTypeNode);

		// The info image is attached only inside this branch, so it appears only together with a
		// similarity chart, to the chart's left.
		if(simChartNode != null && (thumbNailNode != null || level != InformationLevel.PICTURE)){
			if (node4InfoImage == null) {
				simChartNode.setOffset(10, 8);
			} else {
				node4InfoImage.setOffset(3, 8);
				node4All.addChild(node4InfoImage);
				simChartNode.setOffset(node4InfoImage.getWidth() + 5, 8);
			}
			node4All.addChild(simChartNode);
		}

		if (level != InformationLevel.PICTURE) {
			if (thumbNailNode != null) {
				// The text image starts at x 90 when there is a thumbnail and at x 40 when there
				// is none, matching the widths computed above.
				resultTextImageNode.setOffset(m_dMaxThumbNailWidth4DocRow + 20D, 0);
			} else {
				resultTextImageNode.setOffset(m_dMaxThumbNailWidth4DocRow - 30, 0);
			}
			// Index 0 places the text image beneath the thumbnail and icons in paint order.
			node4All.addChild(0, resultTextImageNode);

			// fill whole row
			Color bgColor;
			// Odd result numbers get white, even ones light blue. createImage4TextSnippets uses
			// the same rule so the text image blends with this strip.
			if (iSearchResultIndex % 2 == 1) {
				bgColor = new Color(255, 255, 255);
			} else {
				bgColor = new Color(244, 248, 254);
			}
			// The strip fills only the left column up to the text image's x offset. Its height is
			// the larger of the scaled thumbnail and the text image: a 160-pixel thumbnail at
			// scale 0.5 beside a 60-pixel text image gives 80, and bounds (2, 1, 88, 78).
			PNode fillBackgroundNode = new PNode();
			double dHeight;
			double dWidth = m_dMaxThumbNailWidth4DocRow + 20D;
			if (thumbNailNode == null)
				dWidth = m_dMaxThumbNailWidth4DocRow - 30;
			if (thumbNailNode != null) {
				// getHeight is the unscaled local height, hence the multiplication by the stored
				// scale.
				dHeight = Math.max(thumbNailNode.getHeight() * (Double) thumbNailNode.getAttribute("initialScale"),
						resultTextImageNode.getHeight());
				// The thumbnail keeps a reference to the strip so its listener can push the strip
				// behind it again after reordering.
				thumbNailNode.addAttribute("backgroundNode", fillBackgroundNode);
			} else {
				dHeight = resultTextImageNode.getHeight();
			}
			fillBackgroundNode.setBounds(2, 1, dWidth - 2, dHeight - 2);
			fillBackgroundNode.setPaint(bgColor);
			node4All.addChild(0, fillBackgroundNode);
			fillBackgroundNode.moveToBack();
		}

		// Giving the container the union of its children's bounds lets pointer events hit the row
		// even in the gaps between children.
		node4All.setBounds(node4All.getFullBounds());

		// add listener
		node4All.setDocNodeInputListener(new DocNodeInputListener(node4All));

		return node4All;
	}

	static public Image createImage(GarviVikDocument document2View, Image infoImage, Query luceneQuery4UserString,
			HashMap<String, Color> hsTerm2Color, int iSearchResultIndex, int iImageWidth4TextSnippets,
			InformationLevel informationLevel) throws Exception {
		// Renders the assembled row to a flat image instead of returning the live node.
		return createDocNode(document2View, infoImage, luceneQuery4UserString, hsTerm2Color, iSearchResultIndex,
				iImageWidth4TextSnippets, informationLevel).toImage();
	}

	static public Image createImage(GarviVikDocument document2View, Image infoImage, int iImageWidth4TextSnippets)
			throws Exception {
		// With no query, no colors and index 0, the row gets no number prefix and no snippets;
		// MEDIUM level shows the full source.
		return createDocNode(document2View, infoImage, null, null, 0, iImageWidth4TextSnippets,
				InformationLevel.MEDIUM).toImage();
	}

	static public Image createImage(ScoredGarviVikDocument document2View, Image infoImage, Query luceneQuery4UserString,
			HashMap<String, Color> hsTerm2Color, int iSearchResultIndex, int iImageWidth4TextSnippets) throws Exception {
		// HIGH level turns on query snippets because the document is scored; they still need a
		// non-null query and non-null colors.
		return createDocNode(document2View, infoImage, luceneQuery4UserString, hsTerm2Color, iSearchResultIndex,
				iImageWidth4TextSnippets, InformationLevel.HIGH).toImage();
	}

	/**
	 * Appends attributed pieces to one merged iterator in a fixed order: the heading (title or
	 * source), metadata, the source line, configured attributes and then term snippets. The result
	 * is wrapped to iImageWidth and rendered as an image. Only pieces ending in "\n" force a line
	 * break; the others continue on the same line.
	 */
	public static BufferedImage createImage4TextSnippets(GarviVikDocument document2View, Query luceneQuery4UserString,
			HashMap<String, Color> hsTerm2Color, int iSearchResultIndex, int iImageWidth, InformationLevel level)
			throws Exception {
		// render result text information
		Color bgColor;
		if (iSearchResultIndex % 2 == 1) {
			bgColor = new Color(255, 255, 255);
		} else {
			bgColor = new Color(244, 248, 254);
		}
		MergedAttributedCharacterIterator itResultText = new MergedAttributedCharacterIterator();

		// add all titles...or source
		StringBuilder strbAllContent4Title = new StringBuilder();
		// Values are joined by prefixing each with ", " and dropping the first two characters:
		// titles "A" and "B" give "A, B". No values, or a single empty value, gives "".
		for (String strAttVal : document2View.getAttributeValues("title")) {
			strbAllContent4Title.append(", ").append(strAttVal);
		}
		String strTitle = strbAllContent4Title.length() < 3 ? "" : strbAllContent4Title.substring(2);
		strTitle = strTitle.replace('\n', ' ');
		strTitle = strTitle.trim();
		String strSource = document2View.getAttributeValue("source");

		String strPageCount = document2View.getAttributeValue(AttributeConfig.IndexAttributes.PAGE_COUNT);
		String strIsCalculated = document2View.getAttributeValue("isHeuristicPageCount");
		// A heuristic page count is marked approximate: "12" becomes "~12", later "~12 pages".
		if (strIsCalculated != null && !StringUtils.nullOrWhitespace(strPageCount)
				&& strIsCalculated.equals("true")) {
			strPageCount = "~" + strPageCount;
		}

		StringBuilder strbAllContent4Creator = new StringBuilder();
		for (String strAttVal : document2View.getAttributeValues("creator")) {
			strbAllContent4Creator.append(", ").append(strAttVal);
		}
		String strAuthor = strbAllContent4Creator.length() < 3 ? "" : strbAllContent4Creator.substring(2);
		// When there are no creator values, the Message-From values are used as the author
		// instead.
		if (strAuthor.equals("")) { // for e-mails
			strbAllContent4Creator = new StringBuilder();
			for (String strAttVal : document2View.getAttributeValues("Message-From")) {
				strbAllContent4Creator.append(", ").append(strAttVal);
			}
			strAuthor = strbAllContent4Creator.length() < 3 ? "" : strbAllContent4Creator.substring(2);
		}

		// get document date, falling back to the modification date
		String strDocDate = document2View.getAttributeValue("garvivikSignificantDate");
		if(StringUtils.nullOrWhitespace(strDocDate)){
			strDocDate = document2View.getAttributeValue("modified");
		}
		String strModifiedDateFormated;
		if (!StringUtils.nullOrWhitespace(strDocDate)) {
			// The date attribute is expected to be a numeric string. A non-numeric value makes
			// Long.valueOf throw NumberFormatException, which propagates to the caller. The date
			// is formatted in the default locale's medium style.
			Date modifedDate = DateUtils.number2Date(Long.valueOf(strDocDate));
			strModifiedDateFormated = DateFormat.getDateInstance(DateFormat.MEDIUM).format(modifedDate);
		} else {
			strModifiedDateFormated = "";
		}

		// Separators go only between parts that are present. Author A, date D and 12 pages give "
		// ( A, D, 12 pages )"; author alone gives " ( A )"; nothing at all gives an empty string
		// with no parentheses.
		if (!strAuthor.equals("") && (!strModifiedDateFormated.equals("") || strPageCount != null))
			strAuthor += ", ";
		if (!strModifiedDateFormated.equals("") && (strPageCount != null))
			strModifiedDateFormated += ", ";

		if (strPageCount != null)
			strPageCount += " pages";

		StringBuffer strbMetadata4Title = new StringBuffer().append(strAuthor).append(strModifiedDateFormated);
		if (strPageCount != null) {
			strbMetadata4Title.append(strPageCount);
		}
		if (strbMetadata4Title.length() > 0)
			strbMetadata4Title.insert(0, " ( ").append(" )");

		Font defaultFont = MultiLineTextImageFactory.getDefaultFont();
		// The heading font is the default font in bold, 7 percent larger, truncated to whole
		// points.
		Font boldBigFont = new Font(defaultFont.getName(), Font.BOLD, (int) (defaultFont.getSize() * 1.07));

		// if no title --> just add source in blue color
		if (!strTitle.equals("")) {
			// results + (Title)
			StringBuffer strbTitle = new StringBuffer();
			// Index 0 suppresses the number, otherwise for example index 3 gives "3:Title".
			if (iSearchResultIndex != 0) {
				strbTitle.append(iSearchResultIndex).append(":");
			}
			strbTitle.append(strTitle);

			AttributedString strAttributedTitle = new AttributedString(strbTitle.toString());
			strAttributedTitle.addAttribute(TextAttribute.FONT, boldBigFont);
			strAttributedTitle.addAttribute(TextAttribute.FOREGROUND, new Color(51, 11, 255));

			itResultText.append(strAttributedTitle.getIterator());

			// At LOW level the output ends after the heading. Otherwise the metadata continues on
			// the heading's line, because the heading has no newline.
			if (level != InformationLevel.LOW) {
				// metadata
				StringBuffer strbInformation = new StringBuffer();
				strbInformation.append(strbMetadata4Title).append("\n");

				AttributedString strAttributedInformation = new AttributedString(strbInformation.toString());
				strAttributedInformation.addAttribute(TextAttribute.FONT, defaultFont);
				strAttributedInformation.addAttribute(TextAttribute.FOREGROUND, new Color(51, 11, 255));

				itResultText.append(strAttributedInformation.getIterator());

				// source
				if (strSource == null) {
					strSource = "no source specified";
				}
				AttributedString strAttributedSource;
				// Sources of 82 characters or more are shown as "..." plus their last 82
				// characters at every level except MEDIUM, which shows the full source.
				if (level != InformationLevel.MEDIUM && strSource.length() >= 82) {
					strAttributedSource = new AttributedString("..."
							+ strSource.substring(strSource.length() - 82) + "\n");
				} else {
					strAttributedSource = new AttributedString(strSource + "\n");
				}
				strAttributedSource.addAttribute(TextAttribute.FONT, defaultFont);
				strAttributedSource.addAttribute(TextAttribute.FOREGROUND, new Color(71, 133, 102));

				itResultText.append(strAttributedSource.getIterator());
			}
		} else {
			// results + source (title)
			StringBuffer strbSource = new StringBuffer();
			if (iSearchResultIndex != 0) {
				strbSource.append(iSearchResultIndex).append(":");
			}
			if (strSource == null) {
				strSource = "no source specified";
			}
			// Both branches shorten the same way: at LOW, HIGH and PICTURE the source is cut to
			// "..." plus its last 82 characters, while MEDIUM shows it in full.
			if (level == InformationLevel.LOW && strSource.length() >= 82) {
				strbSource.append("..." + strSource.substring(strSource.length() - 82));
			} else if (level != InformationLevel.MEDIUM && strSource.length() >= 82) {
				strbSource.append("..." + strSource.substring(strSource.length() - 82));
			} else {
				strbSource.append(strSource);
			}

			AttributedString strAttributedSource = new AttributedString(strbSource.toString());
			strAttributedSource.addAttribute(TextAttribute.FONT, boldBigFont);
			strAttributedSource.addAttribute(TextAttribute.FOREGROUND, new Color(51, 11, 255));

			itResultText.append(strAttributedSource.getIterator());

			// No separate source line follows here, because the source already forms the heading.
			if (level != InformationLevel.LOW) {
				// metadata
				StringBuffer strbInformation = new StringBuffer();
				strbInformation.append(strbMetadata4Title).append("\n");

				AttributedString strAttributedInformation = new AttributedString(strbInformation.toString());
				strAttributedInformation.addAttribute(TextAttribute.FONT, defaultFont);
				strAttributedInformation.addAttribute(TextAttribute.FOREGROUND, new Color(51, 11, 255));

				itResultText.append(strAttributedInformation.getIterator());
			}
		}

		// append the configured result document attributes with their labels
		if (level != InformationLevel.LOW) {
			// The counter adds two leading spaces to every label after the first shown one, and
			// adds a final newline only if at least one attribute was shown. Attributes that are
			// empty or whitespace only are skipped along with their label.
			int iAppendedAtts = 0;
			for (String strResultdocVizAttName : m_guiAttributeConfig.getResultDocumentImageAttNames()) {
				String strAttNameLabel = m_guiAttributeConfig.getIndexAttLabel(strResultdocVizAttName) + ": ";
				if (iAppendedAtts != 0) {
					strAttNameLabel = "  " + strAttNameLabel;
				}
				String strAttValue = document2View.getAttributeValuesConcatenated(strResultdocVizAttName);
				if (strAttValue != null && strAttValue.trim().length() > 0) {
					AttributedString strAttributedLabel = new AttributedString(strAttNameLabel);
					strAttributedLabel.addAttribute(TextAttribute.FONT, defaultFont);
					strAttributedLabel.addAttribute(TextAttribute.FOREGROUND, new Color(153, 153, 153));

					itResultText.append(strAttributedLabel.getIterator());

					// Values longer than 182 characters are cut to 182 characters plus "...",
					// giving 185.
					if (strAttValue.length() > 189 - 7) { // cut long values
						strAttValue = strAttValue.substring(0, 189 - 7) + "...";
					}
					AttributedString strAttributedAttValues = new AttributedString(strAttValue);
					strAttributedAttValues.addAttribute(TextAttribute.FONT, defaultFont);
					strAttributedAttValues.addAttribute(TextAttribute.FOREGROUND, new Color(71, 133, 102));

					itResultText.append(strAttributedAttValues.getIterator());
					iAppendedAtts++;
				}

			}
			if (iAppendedAtts > 0)
				itResultText.append(new AttributedString("\n").getIterator());
		}

		// Snippets need HIGH level, a scored document, a query and a term-color map; if any is
		// missing, this whole block is skipped.
		if (level == InformationLevel.HIGH && document2View instanceof ScoredGarviVikDocument
				&& luceneQuery4UserString != null && hsTerm2Color != null) {
			// query based snippet creation for all section attributes
			GarviVikServer garviVikServiceHandler = (GarviVikServer) KafkaRCP.getRunnablePlugins().get(
					GarviVikServer.class.getName());
			// The first shown label starts on the current line; each later block begins with "\n"
			// so every section gets its own line.
			boolean bFirstSnippet = true;
			for (String strAttName : m_hsSectionAttributeNames) {
				// The server builds highlighted snippets for one section attribute, using the
				// document's leechId and the id of its index set.
				AttributedString strAttTermSnippets = garviVikServiceHandler.createHighlightedTermSnippets(document2View
						.getAttributeValue("leechId"), luceneQuery4UserString, hsTerm2Color,
						strAttName, document2View.getLuceneIndexSet().getIndexSetID());
				// A result whose iterator ends at index 0 or 1 counts as no snippet, so neither
				// its label nor its text is added.
				if (strAttTermSnippets.getIterator().getEndIndex() > 1) { // append
																			// label
																			// and
																			// snippets
					String strLabel = m_guiAttributeConfig.getIndexAttLabel(strAttName) + ": ";
					AttributedString strAttTag = new AttributedString(bFirstSnippet ? strLabel : "\n" + strLabel);
					strAttTag.addAttribute(TextAttribute.FONT, defaultFont);
					strAttTag.addAttribute(TextAttribute.FOREGROUND, new Color(153, 153, 153));
					itResultText.append(strAttTag.getIterator());

					// The default font and a black foreground are applied over the whole snippet
					// text before it is appended.
					strAttTermSnippets.addAttribute(TextAttribute.FONT, defaultFont);
					strAttTermSnippets.addAttribute(TextAttribute.FOREGROUND, Color.BLACK);

					itResultText.append(strAttTermSnippets.getIterator());
					if (bFirstSnippet)
						bFirstSnippet = false;
				}
			}
		}

		// Flattens the merged iterator into one AttributedString for the renderer.
		AttributedString attributedResultText = new AttributedString(itResultText);

		// create text image with snippets...
		MultiLineTextImageFactory.setBackground(bgColor);
		MultiLineTextImageFactory.setLeadingOffset(3);
		BufferedImage resultTextImage = MultiLineTextImageFactory.createTextImage(attributedResultText, iImageWidth);
		return resultTextImage;
	}

	/**
	 * Draws two 8-pixel-high bars side by side, each 20 pixels per unit of similarity. For
	 * example, a user-query similarity of 0.5 gives a 10-pixel green bar at x 0, and a context
	 * similarity of 0.25 gives a 5-pixel blue bar starting at x 10. A NaN user-query similarity is
	 * drawn with width 0. Both bars sit in one 70 percent opaque composite.
	 */
	public static PNode createSimChartNode(ScoredGarviVikDocument document2View) {
		PComposite overallNode = new PComposite();
		overallNode.setTransparency(.7f);

		PNode userquerySimNode = new P3DRect();
		userquerySimNode.setPaint(new Color(37, 145, 37));
		double dUserquerySimNodeWidth = document2View.getScore().fUserStringQuerySim * 20f;
		if (Double.isNaN(dUserquerySimNodeWidth)) {
			dUserquerySimNodeWidth = 0;
		}
		userquerySimNode.setBounds(0, 0, dUserquerySimNodeWidth, 8);
		overallNode.addChild(userquerySimNode);

		PNode contextSimNode = new P3DRect();
		contextSimNode.setPaint(new Color(128, 128, 255));
		double dContextSimNodeWidth = document2View.getScore().fContextSim * 20f;
		contextSimNode.setBounds(dUserquerySimNodeWidth, 0, dContextSimNodeWidth, 8);
		overallNode.addChild(contextSimNode);

		overallNode.addAttribute("nodeType", "simChartNode");
		return overallNode;
	}

	/**
	 * Tries the Content-Type first, then the source's extension, then its scheme prefix, and
	 * finally the "default" entry. It returns null only if none of these keys are configured.
	 */
	public static BufferedImage getDocIcon4MimeType(GarviVikDocument document2View) {
		String strSourcePath = document2View.getAttributeValue("source");

		String strIdentifier = null;
		BufferedImage icon = null;

		// fast check: Content-Type
		strIdentifier = document2View.getAttributeValue("Content-Type");
		if (strIdentifier != null) {
			icon = m_hsDocType2Image.get(strIdentifier);
		}

		if (strSourcePath != null) {
			if (icon == null) {
				// The extension is taken from the last dot and includes it: "/docs/report.pdf"
				// gives ".pdf". A dot inside a directory name can yield a key such as ".b/c",
				// which simply finds no icon.
				int iPointIndex = strSourcePath.lastIndexOf(".");
				if (iPointIndex != -1) {
					strIdentifier = strSourcePath.substring(iPointIndex, strSourcePath.length());
					icon = m_hsDocType2Image.get(strIdentifier);
				}
			}
			if (icon == null) {
				// The prefix runs up to and including the first colon, so a source beginning with
				// "file:" looks up "file:".
				int iPointIndex = strSourcePath.indexOf(":");
				if (iPointIndex != -1) {
					strIdentifier = strSourcePath.substring(0, iPointIndex + 1);
					icon = m_hsDocType2Image.get(strIdentifier);
				}
			}
		}
		if (icon == null) {
			icon = m_hsDocType2Image.get("default");
		}
		return icon;
	}

	/**
	 * Returns null when the source is blank, when it does not start with "file:", or when the
	 * document has no thumbnail. Otherwise it returns a framed image node that carries its own
	 * animation listener and is still unscaled; createDocNode applies the scaling.
	 */
	public static PImage getDocThumbnail(GarviVikDocument document2View) throws IOException, URISyntaxException {
		String strSourceURIOrPath = document2View.getAttributeValue("source");
		if (StringUtils.nullOrWhitespace(strSourceURIOrPath)) {
			return null;
		}

		// use thumb nails only for local stored files
		Image thumbNail = null;
		if (!strSourceURIOrPath.startsWith("file:")) {
			return null;
		} else {
			thumbNail = document2View.getThumbNail();
		}

		if (thumbNail == null) {
			return null;
		}

		PImage thumbNailNode = new LowQualityRenderingPImage(thumbNail);
		addBorder(thumbNailNode);

		thumbNailNode.addAttribute("nodeType", "docThumbnail");
		thumbNailNode.addInputEventListener(new ThumbNailNodeInputListener(thumbNailNode));
		return thumbNailNode;
	}

	/**
	 * One listener per row. m_lockedNode is static, so at most one row across all instances is
	 * locked at a time, and hover borders are suppressed on every row while any row is locked.
	 */
	static class DocNodeInputListener extends PBasicInputEventHandler {

		static PNode m_lockedNode;
		PNode m_docNode;

		DocNodeInputListener(PNode docNode) {
			m_docNode = docNode;
		}

		/**
		 * Reuses the child tagged "border", or creates one sized to the node's full bounds divided
		 * by its scale, so that it fits local coordinates. It is created once and not resized
		 * later. Showing and hiding only toggle its transparency. The 2-pixel dashed stroke marks
		 * a locked row and the 1-pixel stroke marks hover. The node's nodeSelected attribute
		 * follows visibility, which isSelected reads.
		 */
		static void setDashedBorder(PNode node, boolean bBorderVisible, boolean bThickLine) {
			if (node == null) {
				return;
			}
			PPath borderNode = null;
			PFixedWidthStroke stroke = new PFixedWidthStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
					new float[] { 5.0f }, 0);
			PFixedWidthStroke stroke1 = new PFixedWidthStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
					10.0f, new float[] { 5.0f }, 0);

			// If several children carry the "border" tag, the last one wins; this method only ever
			// creates one.
			for (Object childNode : node.getChildrenReference()) {
				String strNodeType = (String) ((PNode) childNode).getAttribute("nodeType");
				if (strNodeType != null && strNodeType.equals("border")) {
					borderNode = (PPath) childNode;
				}
			}
			if (borderNode == null) {
				borderNode = PPath.createRectangle(1f, 1f, (float) (node.getFullBoundsReference().width / node
						.getScale()), (float) (node.getFullBoundsReference().height / node.getScale() - 1));
				borderNode.addAttribute("nodeType", "border");
				borderNode.setPaint(null);
				node.addChild(borderNode);
			}
			if (bThickLine) {
				borderNode.setStroke(stroke);
			} else {
				borderNode.setStroke(stroke1);
			}
			if (bBorderVisible) {
				borderNode.setTransparency(1);
				node.addAttribute("nodeSelected", new Boolean(true));
			} else {
				borderNode.setTransparency(0);
				node.addAttribute("nodeSelected", new Boolean(false));
			}
		}

		/**
		 * Returns false only when this row is already the locked one. Otherwise any previously
		 * locked row loses its flag and border before this row takes the static lock. Hiding
		 * before showing resets the border's state before the thick stroke is applied.
		 */
		public boolean lockNode() {
			if (m_lockedNode == null) {
				m_docNode.addAttribute("frameLock4Factory", new Boolean(true));
				setDashedBorder(m_docNode, false, false);
				setDashedBorder(m_docNode, true, true);
				m_lockedNode = m_docNode;
			} else {
				if (m_lockedNode == m_docNode) { // already locked
					return false;
				}
				m_lockedNode.addAttribute("frameLock4Factory", new Boolean(false));
				setDashedBorder(m_lockedNode, false, false);
				// mark current selected node with new border
				m_docNode.addAttribute("frameLock4Factory", new Boolean(true));
				setDashedBorder(m_docNode, true, true);
				m_lockedNode = m_docNode;
			}
			return true;
		}

		/**
		 * Pop-up detection happens before the animation-mode check, but while thumbnails are in
		 * animation mode every click is ignored. A click on an unlocked row locks it. A single
		 * left click on the locked row unlocks it and leaves a thin border. A right click on it
		 * keeps it locked, and a double click on it changes nothing.
		 */
		public void mouseClicked(PInputEvent event) {
			boolean bContextTrigger = false;
			MouseEvent swingEvent = null;
			if (event.getSourceSwingEvent() instanceof MouseEvent) {
				swingEvent = (MouseEvent) event.getSourceSwingEvent();
				if (event.isPopupTrigger() || swingEvent.isPopupTrigger() || event.isRightMouseButton()) {
					bContextTrigger = true;
				}
			}
			if (ThumbNailNodeInputListener.m_bMouseOverAnimationMode) {
				return;
			}
			// lock the search result...
			boolean bWasLocked = lockNode();
			if (!bWasLocked && event.getClickCount() != 2) {
				// node was already locked --> toggle the lock
				Boolean bLock = (Boolean) m_docNode.getAttribute("frameLock4Factory");
				// The flag was set by lockNode, so unboxing it here does not meet null on this
				// path.
				if (bLock && !bContextTrigger) {
					m_docNode.addAttribute("frameLock4Factory", new Boolean(false));
					setDashedBorder(m_docNode, false, false);
					setDashedBorder(m_docNode, true, false);
					m_lockedNode = null;
				} else {
					m_docNode.addAttribute("frameLock4Factory", new Boolean(true));
					setDashedBorder(m_docNode, false, false);
					setDashedBorder(m_docNode, true, true);
					m_lockedNode = m_docNode;
				}
			}
		}

		public void mouseEntered(PInputEvent event) {
			// While any row is locked, hovering neither draws nor removes borders, so the locked
			// frame is the only one that changes.
			if (m_lockedNode != null) { // no mouse over marking while a node is locked
				return;
			}
			setDashedBorder(m_docNode, true, false);
		}

		public void mouseExited(PInputEvent event) {
			if (m_lockedNode != null) {
				return;
			}
			setDashedBorder(m_docNode, false, false);
		}

		/**
		 * Does nothing unless this row holds the static lock. Afterwards the thin hover border
		 * remains visible.
		 */
		public void unlockNode() {
			if (m_lockedNode == null || m_lockedNode != m_docNode) {
				return;
			}
			m_docNode.addAttribute("frameLock4Factory", new Boolean(false));
			setDashedBorder(m_docNode, false, false);
			setDashedBorder(m_docNode, true, false);
			m_lockedNode = null;
		}
	}

	/**
	 * Row container whose lock and selection state lives in node attributes set by the listener.
	 * lockNode and unlockNode need setDocNodeInputListener to have been called first, which
	 * createDocNode does.
	 */
	public static class ResultDocumentPNode extends PNode {
		private static final long serialVersionUID = -3896947022260633298L;
		DocNodeInputListener m_docNodeInputListener;

		public GarviVikDocument getGarviVikDocument() {
			return (GarviVikDocument) getAttribute("scoredGarviVikDoc");
		}

		public boolean isLocked() {
			Boolean bLock = (Boolean) getAttribute("frameLock4Factory");
			if (bLock == null) {
				return false;
			}
			return bLock;
		}

		/**
		 * A row counts as selected when it is locked or when its hover border is currently
		 * visible.
		 */
		public boolean isSelected() {
			if (isLocked()) {
				return true;
			}
			if (getAttribute("nodeSelected") != null && (Boolean) getAttribute("nodeSelected")) {
				return true;
			}
			return false;
		}

		public void lockNode() {
			m_docNodeInputListener.lockNode();
		}

		public void setDocNodeInputListener(DocNodeInputListener docNodeInputListener) {
			addInputEventListener(docNodeInputListener);
			m_docNodeInputListener = docNodeInputListener;
		}

		public void unlockNode() {
			m_docNodeInputListener.unlockNode();
		}

		/**
		 * Returns null while the thumbnail is enlarged, because the animation reparents it to the
		 * canvas layer until it shrinks back.
		 */
		public PImage getThumbNailNode() {
			for (Object oChildNode : this.getChildrenReference()) {
				PNode childNode = (PNode) oChildNode;
				if (childNode.getAttribute("nodeType") != null
						&& childNode.getAttribute("nodeType").equals("docThumbnail")) {
					return (PImage) childNode;
				}
			}
			return null;
		}
	}

	/**
	 * The static state is shared by all thumbnails. Clicking a thumbnail turns on the mouse-over
	 * mode, in which entering or moving over another thumbnail swaps which one is enlarged. The
	 * map holds every thumbnail that is enlarged or still shrinking back. m_lastEventCanvas is set
	 * on mouseEntered and must be set before any animation starts.
	 */
	static class ThumbNailNodeInputListener extends PBasicInputEventHandler {
		static boolean m_bMouseOverAnimationMode = false;
		static HashMap<PNode, List<PActivity>> m_hsAnimatedDocThumbNails2CurrentActivities = new HashMap<PNode, List<PActivity>>();
		static PCanvas m_lastEventCanvas;
		PNode m_thumbNailNode;

		ThumbNailNodeInputListener(PNode thumbNailNode) {
			m_thumbNailNode = thumbNailNode;
		}

		/**
		 * Moves the node to the front of the canvas layer, remembering its old parent, and
		 * animates it to scale 1 in 300 ms and to full opacity in 310 ms. Horizontally it is
		 * centered over its row's text image, or over the visible canvas if there is none;
		 * vertically it is centered in the visible canvas. Dividing the full width and height by
		 * the scale gives the size the node will have at scale 1.
		 */
		static void animateThumbNailNode(PNode node2Animate) {

			if (m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(node2Animate)) {
				return;
			}

			// The null placeholder marks the node as animated immediately, so repeated calls
			// return early before the activities exist.
			m_hsAnimatedDocThumbNails2CurrentActivities.put(node2Animate, null);
			node2Animate.addAttribute("oldParent", node2Animate.getParent());
			node2Animate.reparent(m_lastEventCanvas.getLayer());
			node2Animate.moveToFront();

			Rectangle rectLastEventCanvas = m_lastEventCanvas.getVisibleRect();
			PBounds fullPicked = node2Animate.getFullBoundsReference();

			PNode accordingImage4TextSnippets = (PNode) node2Animate.getAttribute("accordingImage4TextSnippets");
			double dX;
			if (accordingImage4TextSnippets != null) {
				PBounds fullText = accordingImage4TextSnippets.getFullBoundsReference();
				dX = fullText.x + fullText.width / 2.0 - fullPicked.width / node2Animate.getScale() / 2.0
						- node2Animate.getGlobalFullBounds().x;
			} else {
				dX = rectLastEventCanvas.x + rectLastEventCanvas.width / 2 - fullPicked.width / node2Animate.getScale()
						/ 2.0;
			}

			double dY = (rectLastEventCanvas.y + rectLastEventCanvas.height / 2 - fullPicked.height
					/ node2Animate.getScale() / 2);

			// The row position is recorded only on the first enlargement and is never cleared, so
			// every later shrink returns to that first position.
			if (node2Animate.getAttribute("tinyThumbNailY") == null) {
				node2Animate.addAttribute("tinyThumbNailY", node2Animate.getGlobalFullBounds().y);
			}
			if (node2Animate.getAttribute("tinyThumbNailX") == null) {
				node2Animate.addAttribute("tinyThumbNailX", node2Animate.getGlobalFullBounds().x);
			}

			PActivity animationAct = node2Animate.animateToPositionScaleRotation(dX, dY, 1, 0, 300);
			PActivity transpAct = node2Animate.animateToTransparency(1.0f, 310);
			// keep reference to the current animations
			LinkedList<PActivity> llCurrentActs = new LinkedList<PActivity>();
			llCurrentActs.add(transpAct);
			llCurrentActs.add(animationAct);
			m_hsAnimatedDocThumbNails2CurrentActivities.put(node2Animate, llCurrentActs);
		}

		/**
		 * For each animated node not already resetting, a delegate on its transparency activity
		 * starts the shrink-back when it finishes: position and initialScale in 310 ms and
		 * initialTransparency in 300 ms. When the scaling ends, the node returns to its old parent
		 * behind the row content, with the background strip behind it, and only then leaves the
		 * map. Finished or not-yet-running activities are terminated with finish so the delegate
		 * fires right away; running ones fire when they end.
		 */
		static void resetAnimatedThumbNails() {
			for (Map.Entry<PNode, List<PActivity>> entry : m_hsAnimatedDocThumbNails2CurrentActivities.entrySet()) {
				final PNode animatedNode = entry.getKey();
				List<PActivity> llCurrentActs = entry.getValue();
				if (animatedNode.getAttribute("isInReset") != null) {
					continue;
				}
				animatedNode.addAttribute("isInReset", "true");

				llCurrentActs.get(0).setDelegate(new PActivityDelegateAdapter() {
					public void activityFinished(PActivity activity) {
						double dInitialScale = (Double) animatedNode.getAttribute("initialScale");
						Double dTinyThumbNailY = (Double) animatedNode.getAttribute("tinyThumbNailY");
						Double dTinyThumbNailX = (Double) animatedNode.getAttribute("tinyThumbNailX");

						PActivity scaleActivity = animatedNode.animateToPositionScaleRotation(dTinyThumbNailX,
								dTinyThumbNailY, dInitialScale, 0, 310);
						scaleActivity.setDelegate(new PActivityDelegateAdapter() {
							@Override
							public void activityFinished(PActivity activity) {
								animatedNode.moveToFront();
								PNode oldParent = (PNode) animatedNode.getAttribute("oldParent");
								animatedNode.reparent(oldParent);
								animatedNode.addAttribute("oldParent", null);
								animatedNode.moveToBack();
								PNode backgroundNode = (PNode) animatedNode.getAttribute("backgroundNode");
								if (backgroundNode != null) {
									backgroundNode.moveToBack();
								}
								m_hsAnimatedDocThumbNails2CurrentActivities.remove(animatedNode);
								animatedNode.addAttribute("isInReset", null);
							}
						});
						Float iInitialTransparency = (Float) animatedNode.getAttribute("initialTransparency");
						animatedNode.animateToTransparency(iInitialTransparency, 300);
					}
				});
				if (!m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(animatedNode)) {
					continue;
				}

				if (!llCurrentActs.get(0).isStepping()) {
					llCurrentActs.get(0).terminate(PActivity.TERMINATE_AND_FINISH);
				}
			}
		}

		/**
		 * Right clicks are ignored. Clicking the enlarged thumbnail shrinks everything and leaves
		 * the mode. Clicking any other thumbnail turns the mode on, shrinks the others and
		 * enlarges this one.
		 */
		public void mouseClicked(PInputEvent event) {
			boolean bContextTrigger = false;
			if (event.getSourceSwingEvent() instanceof MouseEvent) {
				MouseEvent swingEvent = (MouseEvent) event.getSourceSwingEvent();
				if (event.isPopupTrigger() || swingEvent.isPopupTrigger() || event.isRightMouseButton()) {
					bContextTrigger = true;
				}
			}
			if (bContextTrigger) {
				return;
			}
			if (m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(m_thumbNailNode)) {
				resetAnimatedThumbNails();
				m_bMouseOverAnimationMode = false;
			} else {
				m_bMouseOverAnimationMode = true;
				resetAnimatedThumbNails();
				animateThumbNailNode(m_thumbNailNode);
			}
		}

		public void mouseEntered(PInputEvent event) {
			// The canvas is recorded here because animateThumbNailNode uses its layer and visible
			// rectangle.
			m_lastEventCanvas = (PCanvas) event.getComponent();

			// Brings the hovered thumbnail above its sibling row parts.
			m_thumbNailNode.moveToFront();
			if (m_bMouseOverAnimationMode
					&& !m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(m_thumbNailNode)) {
				resetAnimatedThumbNails();
				animateThumbNailNode(m_thumbNailNode);
			}
		}

		public void mouseExited(PInputEvent event) {
			// Restores paint order when leaving a thumbnail that is not animated, keeping the
			// background strip at the very back.
			if (!m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(m_thumbNailNode)) {
				m_thumbNailNode.moveToBack();
				PNode backgroundNode = (PNode) m_thumbNailNode.getAttribute("backgroundNode");
				if (backgroundNode != null) {
					backgroundNode.moveToBack();
				}
			}
		}

		/**
		 * Acts only on the enlarged thumbnail while in the mode, and only once its scale rounds to
		 * 1, meaning between 0.95 and 1.05. Each move fades it to half opacity and restarts a
		 * timer that brings it back to full opacity 150 ms after the last move, which lets the
		 * rows beneath show through. If a row thumbnail lies under the pointer, it replaces the
		 * enlarged one.
		 */
		public void mouseMoved(PInputEvent event) {
			if (!m_bMouseOverAnimationMode
					|| !m_hsAnimatedDocThumbNails2CurrentActivities.containsKey(m_thumbNailNode)) {
				return; // ignore moves until animation of node is finished
			}

			// only react once the node has reached full scale
			if (Math.round(m_thumbNailNode.getScale() * 10) != 10) {
				return;
			}

			// The fade starts only from full opacity, so a burst of moves starts a single fade.
			if (m_thumbNailNode.getTransparency() == 1.0f) {
				m_thumbNailNode.animateToTransparency(0.5f, 290);
			}

			Object formerTranspBackActivity = m_thumbNailNode.getAttribute("transpBackActivity");
			// A single restore activity exists per thumbnail. Later moves only push its start time
			// forward, and its delegate clears the attribute once it finishes so the next burst
			// creates a new one.
			if (formerTranspBackActivity == null) {
				TransparencyActivity transpBackActivity = new TransparencyActivity(m_thumbNailNode, 1.0f, 145,
						System.currentTimeMillis() + 150);
				transpBackActivity.setDelegate(new PActivityDelegateAdapter() {
					public void activityFinished(PActivity activity) {
						m_thumbNailNode.addAttribute("transpBackActivity", null);
					}
				});
				m_thumbNailNode.addActivity(transpBackActivity);
				m_thumbNailNode.addAttribute("transpBackActivity", transpBackActivity);
			} else {
				((PActivity) formerTranspBackActivity).setStartTime(System.currentTimeMillis() + 150);
			}
			// find a thumbnail under the mouse position
			ArrayList<Object> alNodes = new ArrayList<Object>();
			// A 2 by 2 rectangle at the pointer's canvas position is used for the hit test.
			Rectangle2D mousePosRec = new Rectangle((int) event.getCanvasPosition().getX(), (int) event
					.getCanvasPosition().getY(), 2, 2);
			m_thumbNailNode.getRoot().findIntersectingNodes(mousePosRec, alNodes);
			PNode thumbNodeUnderTopPic = null;
			for (Object pickedNode : alNodes) {
				Object strNodeType = ((PNode) pickedNode).getAttribute("nodeType");
				Object oldParent = ((PNode) pickedNode).getAttribute("oldParent");
				// node was only picked if it is not in animated layer...
				if (oldParent == null && strNodeType != null && strNodeType.equals("docThumbnail")) {
					thumbNodeUnderTopPic = (PNode) pickedNode;
				}
			}
			if (thumbNodeUnderTopPic != null) {
				resetAnimatedThumbNails();
				animateThumbNailNode(thumbNodeUnderTopPic);
			}
		}

	}
}
