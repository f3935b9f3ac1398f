/*
 * Maintenance routines for a Lucene index of patient imaging data. injectPatientNames adds a
 * readable name as a second patientID value to each live document whose patientID matches one of a
 * fixed set of IDs, replacing each document by its urn:garvivik:id. createVolumeFindingsIndex
 * empties an index and rebuilds it from a remote XML-RPC interface, one document per listed
 * patient series, combining the patient listing, text annotations, image metadata and annotation
 * labels. The static initializer sets null masking and the XStream converter when the class loads,
 * before any client is created. Each method gets its writer from IndexAccessor and commits and
 * releases it in its finally block.
 */
package org.garvivik.project_specific.theseus_medico;

import org.garvivik.util.lucene.basic.IndexAccessor;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.conversion.ParameterConverterRegistry;
import de.dfki.util.xmlrpc.converters.xstream.XStreamConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.BytesRef;
import org.garvivik.config.AttributeConfig;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.util.lucene.FieldFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadspeechUtilz
{
	/**
	 * Handler name of the remote interface; together with the URL and port below it addresses the
	 * client in createVolumeFindingsIndex.
	 */
	static final String INTERFACE_NAME = "medicoServerRadspeechInterface";
	protected static String m_strServerURL = "localhost";
	protected static int m_iPort = 50000;

	static
	{
		// mask null values in XML-RPC calls
		XmlRpc.useAutomaticNullMasking(true);

		// set XStreamConverter as converter
		ParameterConverterRegistry.setDefaultConverterClass(XStreamConverter.class);
	}

	/**
	 * Errors inside the loop are logged, not rethrown, and the finally block still commits
	 * whatever updates were made before the error.
	 */
	public static void injectPatientNames(String strLuceneIndexPath) throws IOException
	{
		IndexWriter indexWriter = null;
		IndexReader reader = null;
		Logger.getLogger(RadspeechUtilz.class.getName()).info("will inject readable patient names");

		try
		{

			indexWriter = IndexAccessor.getIndexWriter(strLuceneIndexPath, LuceneIndexSet.getGarviVikAnalyzer());
			// A near-real-time reader opened on the writer; it sees the index as it was when
			// opened, not the updates made later in the loop.
			reader = IndexReader.open(indexWriter, true); // Read-only

			// Maps a patientID term to the name added alongside it.
			HashMap<String, String> hsPatientId2AdditionalName = new HashMap<String, String>();
			hsPatientId2AdditionalName.put("23000336RR", "Claudia Mueller");
			hsPatientId2AdditionalName.put("23000PX1LH", "Sara Sittlich");
			hsPatientId2AdditionalName.put("23000XX451", "Erik Muster");
			hsPatientId2AdditionalName.put("23000L5YHX", "Olaf Wunder");
			hsPatientId2AdditionalName.put("23000GGGOG", "Elara Dorne");

			for (Map.Entry<String, String> patientId2Name : hsPatientId2AdditionalName.entrySet())
			{
				// getTermDocsEnum returns null when the term occurs in no document, hence the null
				// check; passing the live docs skips deleted documents. The ID must match the
				// indexed term exactly.
				DocsEnum termDocs = MultiFields.getTermDocsEnum(reader, MultiFields.getLiveDocs(reader), "patientID", new BytesRef(patientId2Name.getKey()));
				while (termDocs != null && termDocs.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)
				{
					int iDocIndex = termDocs.docID();
					Document doc4insertion = reader.document(iDocIndex);

					// A second field with the same name makes patientID multi-valued, so both the
					// ID and the name are searchable.
					doc4insertion.add(FieldFactory.createField("patientID", patientId2Name.getValue()));

					// The document is replaced by its urn:garvivik:id. Only stored fields survive,
					// because the document is rebuilt from what reader.document returns.
					indexWriter.updateDocument(new Term("urn:garvivik:id", doc4insertion.get("urn:garvivik:id")), doc4insertion);
				}
			}

		} catch (Exception e)
		{
			Logger.getLogger(RadspeechUtilz.class.getName()).log(Level.SEVERE, "Error", e);
		} finally
		{
			if (indexWriter != null)
			{
				// The reader is closed before the commit, which makes the updates durable.
				reader.close();
				indexWriter.commit();
				IndexAccessor.releaseIndexWriter(indexWriter);
				Logger.getLogger(RadspeechUtilz.class.getName()).info("finished");
			}
		}
	}

	/**
	 * Each series listed by the remote interface becomes one document with a fresh UUID as
	 * urn:garvivik:id. A failure for one patient is logged and only that patient is skipped.
	 */
	public static void createVolumeFindingsIndex(String strLuceneIndexPath) throws JSONException, CorruptIndexException, LockObtainFailedException, IOException
	{
		// Creates a client proxy; remote calls happen only later, inside the loop.
		RadspeechRemoteInterface remoteInterface = (RadspeechRemoteInterface) XmlRpc.createClient(RadspeechRemoteInterface.class, INTERFACE_NAME, m_strServerURL, m_iPort);
		IndexWriter indexWriter = IndexAccessor.getIndexWriter(strLuceneIndexPath, LuceneIndexSet.getGarviVikAnalyzer());

		try
		{
			Logger.getLogger(RadspeechUtilz.class.getName()).info("will delete all existing documents in index " + strLuceneIndexPath);
			// The deletion is committed before any remote call, so if the listing fails the index
			// stays empty.
			indexWriter.deleteAll();
			indexWriter.commit();

			// get all patients
			String strAllPatients = remoteInterface.getAllPatients();
			JSONObject jsAllPatients = new JSONObject(strAllPatients);

			// The reply follows the SPARQL JSON results layout: results.bindings is an array whose
			// entries map each variable to an object with a "value" string.
			JSONArray jsaAllPatients = jsAllPatients.getJSONObject("results").getJSONArray("bindings");

			for (int i = 0; i < jsaAllPatients.length(); i++)
			{
				try
				{
					JSONObject jsPatient = jsaAllPatients.getJSONObject(i);
					// The patient ID is read from the binding's lastname variable.
					String strPatientID = jsPatient.getJSONObject("lastname").getString("value");
					String strStudyID = jsPatient.getJSONObject("studyID").getString("value");
					String strSeriesID = jsPatient.getJSONObject("seriesID").getString("value");

					Logger.getLogger(RadspeechUtilz.class.getName()).info(i + 1 + "/" + jsaAllPatients.length() + ": will add patientID " + strPatientID + " studyID " + strStudyID + " seriesID " + strSeriesID);

					String strStudyDate = "";
					// studydate is optional; when absent, an empty string is stored.
					if (jsPatient.has("studydate")) strStudyDate = jsPatient.getJSONObject("studydate").getString("value");

					List<String> textAnnotationsAsJson = remoteInterface.getTextAnnotations(strSeriesID, strStudyID, strPatientID);

					Document doc4insertion = new Document();
					doc4insertion.add(FieldFactory.createField("patientID", strPatientID));
					doc4insertion.add(FieldFactory.createField("seriesID", strSeriesID));
					doc4insertion.add(FieldFactory.createField("studyID", strStudyID));
					doc4insertion.add(FieldFactory.createField("studyDate", strStudyDate));

					StringBuilder strbAllFullTexts = new StringBuilder();

					// Each text annotation becomes a field named textAnnotation_ plus its
					// typeValue, e.g. typeValue "finding" gives textAnnotation_finding, and its
					// text is appended with a trailing space to the body.
					for (String textAnnotationAsJson : textAnnotationsAsJson)
					{
						JSONObject jsTextAnnotation = new JSONObject(textAnnotationAsJson);
						String strTypeVal = jsTextAnnotation.getString("typeValue");
						String strText = jsTextAnnotation.getString("text");
						doc4insertion.add(FieldFactory.createField("textAnnotation_" + strTypeVal, strText));

						strbAllFullTexts.append(strText).append(' ');
					}

					String strImageDataAsJson = remoteInterface.getImageDataBySeriesID(strSeriesID);
					JSONObject jsonObject = new JSONObject(strImageDataAsJson);
					// Only the first binding is used; a reply without bindings throws, and that
					// patient is skipped.
					JSONObject bindingFirst = jsonObject.getJSONObject("results").getJSONArray("bindings").getJSONObject(0);
					String strAcquisitionDate = bindingFirst.getJSONObject("acquisitionDate").getString("value");
					doc4insertion.add(FieldFactory.createField("acquisitionDate", strAcquisitionDate));
					String strSeriesDescription = bindingFirst.getJSONObject("seriesDescription").getString("value");
					doc4insertion.add(FieldFactory.createField("seriesDescription", strSeriesDescription));
					String strBodyPartExamined = bindingFirst.getJSONObject("bodyPartExamined").getString("value");
					doc4insertion.add(FieldFactory.createField("bodyPartExamined", strBodyPartExamined));
					String strPatientPosition = bindingFirst.getJSONObject("patientPosition").getString("value");
					doc4insertion.add(FieldFactory.createField("patientPosition", strPatientPosition));

					List<String> llAnnotationsAsJson = remoteInterface.loadAnnotationsAsJSON(strSeriesID);
					for (String strAnnotationAsJson : llAnnotationsAsJson)
					{
						JSONObject jsAnnotation = new JSONObject(strAnnotationAsJson);
						// An annotation may be wrapped in an object keyed by its class name, in
						// which case the inner object is used.
						if (!jsAnnotation.isNull("de.medico.connection.I2Annotation")) jsAnnotation = jsAnnotation.getJSONObject("de.medico.connection.I2Annotation");
						//TODO also add the annotation geometry (3d polyline) if needed

						if (!jsAnnotation.isNull("label")) doc4insertion.add(FieldFactory.createField("annotationLabel", jsAnnotation.getString("label")));
						// The label is written under a second attribute name as well.
						if (!jsAnnotation.isNull("label")) doc4insertion.add(FieldFactory.createField("annotationLabel_untokenized", jsAnnotation.getString("label")));
						if (!jsAnnotation.isNull("certaintyAsUri")) doc4insertion.add(FieldFactory.createField("certaintyAsUri", jsAnnotation.getString("certaintyAsUri")));
						// The spatial relation is added only when it is neither null nor blank.
						if (!jsAnnotation.isNull("spatialRelationAsUri") && !StringUtils.nullOrWhitespace(jsAnnotation.getString("spatialRelationAsUri")))
							doc4insertion.add(FieldFactory.createField("spatialRelationAsUri", jsAnnotation.getString("spatialRelationAsUri")));

						//label: "Pleuraerguss", certaintyAsUri: "FINDING_NEGATIVE", spatialRelationAsUri: "Left"

					}

					doc4insertion.add(FieldFactory.createField("urn:catwiesel:attribute/source_human_readable", "medico findings database"));
					// The body is the concatenated annotation texts, so a series without text
					// annotations gets an empty body.
					doc4insertion.add(FieldFactory.createField(AttributeConfig.IndexAttributes.BODY, strbAllFullTexts.toString()));

					String strTitle;
					// With acquisition date D and patient P the title is "D: Patient P"; a blank
					// date gives "Patient P".
					if (StringUtils.nullOrWhitespace(strAcquisitionDate)) strTitle = "Patient " + strPatientID;
					else
						strTitle = strAcquisitionDate + ": Patient " + strPatientID;
					doc4insertion.add(FieldFactory.createField(AttributeConfig.IndexAttributes.TITLE, strTitle));
					doc4insertion.add(FieldFactory.createField("urn:catwiesel:attribute:garvivik_significant_date", strAcquisitionDate));

					doc4insertion.add(FieldFactory.createField("urn:garvivik:category", "medico findings"));
					// This random ID is the term injectPatientNames uses to replace documents.
					doc4insertion.add(FieldFactory.createField("urn:garvivik:id", UUID.randomUUID().toString()));

					indexWriter.addDocument(doc4insertion);

				} catch (Exception e)
				{
					Logger.getLogger(RadspeechUtilz.class.getName()).log(Level.SEVERE, "Error", e);
				}
			}

		} finally
		{
			if (indexWriter != null)
			{
				// Commits the documents added so far, also when an exception escapes the loop.
				indexWriter.commit();
				IndexAccessor.releaseIndexWriter(indexWriter);
				Logger.getLogger(RadspeechUtilz.class.getName()).info("finished");
			}
		}
	}

	public static void main(String[] args) throws CorruptIndexException, LockObtainFailedException, JSONException, IOException
	{
		// The first argument, if given, is the index path; only injectPatientNames is run.
		injectPatientNames(args.length > 0 ? args[0] : "/home/exampleuser/muell/radspeech/dynaq3/resource/luceneIndex");
	}
}
