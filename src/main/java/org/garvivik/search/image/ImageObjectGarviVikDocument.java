package org.garvivik.search.image;

import java.awt.Rectangle;

import org.apache.lucene.document.Document;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.LuceneServicePlugin;

/**
 * A specialized GarviVikDocument that simply holds and returns an assoziated
 * Rectangle matching the document itself.
 * 
 * 
 */
public class ImageObjectGarviVikDocument extends GarviVikDocument {
	@SuppressWarnings("javadoc")
	private static final long serialVersionUID = -7431291982803185744L;

	/**
	 *The rectangular region the document is assoziated with.
	 */
	Rectangle m_imageObjectRegion;

	public ImageObjectGarviVikDocument(Document luceneDocument,
			LuceneServicePlugin luceneServicePlugin, Rectangle imageObjectRegion) {
		super(luceneDocument, luceneServicePlugin);

		m_imageObjectRegion = imageObjectRegion;
	}

	public ImageObjectGarviVikDocument(Document luceneDocument, Rectangle imageObjectRegion) {
		super(luceneDocument);

		m_imageObjectRegion = imageObjectRegion;
	}

	/**
	 * Same as {@link GarviVikDocument#GarviVikDocument(String, LuceneServicePlugin)},
	 * plus region.
	 */
	public ImageObjectGarviVikDocument(String strLuceneIndexURI,
			LuceneServicePlugin luceneServicePlugin, Rectangle imageObjectRegion)
			throws Exception {
		super(strLuceneIndexURI, luceneServicePlugin);

		m_imageObjectRegion = imageObjectRegion;
	}

	/**
	 * Same as {@link GarviVikDocument#GarviVikDocument(String)}, plus region.
	 */
	public ImageObjectGarviVikDocument(String strLuceneIndexURI, Rectangle imageObjectRegion)
			throws Exception {
		super(strLuceneIndexURI);

		m_imageObjectRegion = imageObjectRegion;
	}

	/**
	 * Creates an ImageObjectGarviVikDocument from a base GarviVikDocument and adds a
	 * selected sub-region.
	 * 
	 * @param document
	 *            GarviVikDocument baseline
	 * @param imageObjectRegion
	 *            The selected sub-rectangle to assoziate with the document
	 */
	public ImageObjectGarviVikDocument(GarviVikDocument document, Rectangle imageObjectRegion) {
		// Reuses the base document's Lucene document and plugin, so both documents share that
		// state.
		this(document.getInternalLuceneDocument(), document.getLuceneServicePlugin(),
				imageObjectRegion);
	}

	/**
	 * Returns the rectangular region being assoziated with this document.
	 * 
	 * @return The assoziated rectangular value
	 */
	public Rectangle getImageObjectRegion() {
		// Returned as stored, so changes to the rectangle show through this document.
		return m_imageObjectRegion;
	}

	/**
	 * Sets the rectangular region being assoziated with this document.
	 * 
	 * @param imageObjectRegion
	 *            The rectangle value that will be assoziated with this document
	 */
	public void setImageObjectRegion(Rectangle imageObjectRegion) {
		m_imageObjectRegion = imageObjectRegion;
	}
}
