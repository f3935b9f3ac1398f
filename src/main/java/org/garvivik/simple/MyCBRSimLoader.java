/*
 * Loads a table of topic similarities from an XML file by SAX-parsing it inside the constructor,
 * with this object as its own content handler. While the parser walks the file, startElement fills
 * simMap. Inside an SMFunction whose model_instname is Topics, each QuerySymbol selects or creates
 * the row for its symbol, and each later CBSymbol adds a symbol-to-similarity entry to that row.
 * endElement closes the Topics section. Once the constructor returns, getSimilarValues only reads
 * the finished table.
 */
package org.garvivik.simple;

import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MyCBRSimLoader implements ContentHandler {
	private static final long serialVersionUID = 1L;
	// XML SMF Tags and attributes
	private static final String XML_TAG_QUERYSYMBOL = "QuerySymbol";
	private static final String XML_TAG_CBSYMBOL = "CBSymbol";
	private static final String XML_ATT_SIMILARITY = "sim";
	private static final String XML_ATT_SYMBOL = "symbol";

	private static final String XML_TAG_SMFUNCTION = "SMFunction";
	private static final String XML_ATT_INSTNAME = "model_instname";
	private static final String INSTNAME = "Topics";
	private XMLReader parser;
	/**
	 * True only between the start and end tags of the Topics SMFunction, so symbol tags in any
	 * other SMFunction are not recorded.
	 */
	private boolean isTopic = false;

	/**
	 * Maps each query symbol to its row, where each row maps a case-base symbol to its similarity.
	 */
	HashMap<String, HashMap<String, Double>> simMap = new HashMap<String, HashMap<String, Double>>();
	private String currentSymbol = "";
	/**
	 * The row that CBSymbol entries are written into; it is reassigned by each QuerySymbol.
	 */
	private HashMap<String, Double> currentMap;

	public MyCBRSimLoader(String smfFilename) throws SAXException, IOException {
		parser = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The handler must be registered before parse(), because the callbacks fill simMap during
		// that call.
		parser.setContentHandler(this);
		// walk through the file ...
		parser.parse(smfFilename);

	}

	/**
	 * Returns the similarities of the given topic symbol to other symbols. Unknown
	 * symbols are only similar to themselves (similarity 1.0).
	 * 
	 * @param query the topic symbol
	 * @return map from symbol to similarity value
	 */
	public HashMap<String, Double> getSimilarValues(String query) {
		HashMap<String, Double> similarValues = new HashMap<String, Double>();
		double sim;
		// For an unknown query "x" the result is a new map {"x"=1.0}.
		if (!simMap.keySet().contains(query)) {
			sim = 1.0d;
			similarValues.put(query, sim);
		} else {
			// A known query returns the stored row itself, so changes made by the caller also
			// change the loaded table.
			similarValues = simMap.get(query);
		}

		return similarValues;
	}

	public void startElement(String namespaceURI, String lName, // local name
			String qName, // qualified name
			Attributes atts) throws SAXException {

		// SMFunction?
		if ((XML_TAG_SMFUNCTION.equals(qName)
				&& INSTNAME.equals(atts.getValue(XML_ATT_INSTNAME)))) {
			isTopic = true;
		} else if (XML_TAG_QUERYSYMBOL.equals(qName) && isTopic) {
			currentSymbol = atts.getValue(XML_ATT_SYMBOL);
			// A repeated QuerySymbol reuses its existing row, so its entries merge; a repeated
			// CBSymbol overwrites the earlier value.
			currentMap = simMap.get(currentSymbol);
			if (currentMap == null) {
				currentMap = new HashMap<String, Double>();
				simMap.put(currentSymbol, currentMap);
			}
		} else if (XML_TAG_CBSYMBOL.equals(qName) && isTopic) {
			String symbolCb = atts.getValue(XML_ATT_SYMBOL);
			// A missing or non-numeric sim attribute throws here rather than being skipped.
			double sim = Double.parseDouble(atts.getValue(XML_ATT_SIMILARITY));
			currentMap.put(symbolCb, sim);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void endElement(String namespaceURI, String sName, // simple name
			String qName) throws SAXException {
		if (XML_TAG_SMFUNCTION.equals(qName) && isTopic) {
			isTopic = false;
		}
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {

	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Nothing to do here.
	}

	/**
	 * {@inheritDoc}
	 */
	public void endDocument() throws SAXException {
		// nothing to do here
	}

	@Override
	public void endPrefixMapping(String arg0) throws SAXException {

	}

	@Override
	public void skippedEntity(String arg0) throws SAXException {

	}

	@Override
	public void setDocumentLocator(Locator arg0) {

	}

	@Override
	public void processingInstruction(String arg0, String arg1)
			throws SAXException {

	}

	@Override
	public void startPrefixMapping(String arg0, String arg1)
			throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {

	}
}
