/*
 * Runs index maintenance mains against small Lucene indexes, all built in one temp working dir
 * that every test shares. prepareWorkingDir sets kafkaRCP.baseDir, copies the working-dir
 * resources and reference config, and adds keyword field types to fields.json before any index is
 * written. The tests combine indexFile, annotation and hits to build an index, run a main and read
 * the result back. Each test writes under its own subfolder, so the shared dir does not mix their
 * data.
 */
package org.garvivik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.resources.ResourceUtilz;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.Indexer;
import org.garvivik.index.LuceneIndexSet;
import org.garvivik.index.importer.CSVImporter;
import org.garvivik.project_specific.VWBankTools;
import org.garvivik.project_specific.theseus_medico.RadspeechUtilz;
import org.garvivik.util.administration.BackupUtilz;
import org.garvivik.util.lucene.FieldFactory;
import org.garvivik.util.lucene.basic.IndexAccessor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** The tools that work on an index, each started by its main in a prepared working dir. */
public class IndexToolsTest
{
	/**
	 * Set once per class. The tests use distinct names under it: vw, main, backup, csvIndex and
	 * radIndex.
	 */
	static File s_dir;

	@BeforeClass
	public static void prepareWorkingDir() throws Exception
	{
		s_dir = Files.createTempDirectory("garvivikTools").toFile();
		System.setProperty("kafkaRCP.baseDir", s_dir.getPath());
		ResourceUtilz.copyResources2Disk("/garvivikWorkingDirContent", s_dir.getPath(), false);
		KafkaRCP.copyReferenceConfigFiles(new File(s_dir, "config"));
		// the medico index keeps the patient IDs untokenized
		Path fields = new File(s_dir, "config/fields.json").toPath();
		String strKeyword = "{\"analyzer\": \"org.apache.lucene.analysis.core.KeywordAnalyzer\", "
				+ "\"tokenized\": false, \"storeTermVectors\": false, \"storeTermVectorPositions\": false, \"storeTermVectorOffsets\": false}";
		// Inserts both entries right after the opening brace of fieldName2FieldType, so the
		// trailing comma keeps the existing entries valid JSON. If that key text is absent,
		// replace changes nothing and the fields stay tokenized. Untokenized, a whole id is one
		// term, which the exact TermQuery in hits needs.
		Files.writeString(fields, Files.readString(fields).replace("\"fieldName2FieldType\": {",
				"\"fieldName2FieldType\": {\"patientID\": " + strKeyword + ", \"urn:garvivik:id\": " + strKeyword + ","));
	}

	/** indexes one text file at docs/strRelativePath into the index strName */
	static String indexFile(String strName, String strRelativePath) throws Exception
	{
		// The file goes under <name>Docs/<relativePath>. For "vw" the chain is
		// vwDocs/vw_docs/Vertrieb/Handbuch/a.txt, and mkdirs creates any missing parents.
		File file = new File(s_dir, strName + "Docs/" + strRelativePath);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "Zinsen und Kredite");
		String strIndexPath = new File(s_dir, strName).getPath();
		Indexer.indexDocument(file, new MultiValueHashMap<String, String>(), new LuceneIndexSet("set", strIndexPath));
		return strIndexPath;
	}

	static String annotation(String strIndexPath, File file) throws Exception
	{
		// Addresses the document by "file:" plus its path, the id it got when indexed from that
		// file.
		return new GarviVikDocument("file:" + file.getPath(), new LuceneIndexSet("set", strIndexPath)).getAttributeValue("userannotation");
	}

	static int hits(String strIndexPath, String strField, String strValue) throws Exception
	{
		// Refreshes the reader first so that writes by the main just run are visible. At most 10
		// hits are fetched, but totalHits counts every match.
		IndexAccessor.refreshIndexReader(strIndexPath, true);
		return IndexAccessor.getIndexSearcher(strIndexPath).search(new TermQuery(new Term(strField, strValue)), 10).totalHits;
	}

	@Test
	public void vwBankToolsTagsDocumentsWithTheirFolders() throws Exception
	{
		String strIndexPath = indexFile("vw", "vw_docs/Vertrieb/Handbuch/a.txt");
		VWBankTools.main(new String[] { strIndexPath });
		String strTags = annotation(strIndexPath, new File(s_dir, "vwDocs/vw_docs/Vertrieb/Handbuch/a.txt"));
		// Expects the tags to end with vwDocs, Vertrieb and Handbuch in path order, without
		// vw_docs.
		assertTrue(strTags, strTags.endsWith(" vwDocs Vertrieb Handbuch"));
	}

	@Test
	public void backupRecoversUserAnnotationsIntoANewIndex() throws Throwable
	{
		String strIndexPath = indexFile("main", "b.txt");
		File file = new File(s_dir, "mainDocs/b.txt");
		new GarviVikDocument("file:" + file.getPath(), new LuceneIndexSet("set", strIndexPath)).setUserAnnotation("wichtig");
		String strBackupPath = new File(s_dir, "backup").getPath();
		BackupUtilz.backupUserTags(strIndexPath, strBackupPath);

		// Drops the cached reader before the directory is deleted, so the rebuilt index at the
		// same path is not read through it. The null annotation then shows that the fresh index
		// has lost the tag.
		IndexAccessor.removeReaderFromCacheWhenPossible(strIndexPath);
		FileUtilz.deleteDirectory(new File(strIndexPath));
		indexFile("main", "b.txt");
		assertEquals(null, annotation(strIndexPath, file));
		BackupUtilz.main(new String[] { strBackupPath, strIndexPath });
		assertEquals("wichtig", annotation(strIndexPath, file));
	}

	@Test
	public void csvImporterWritesOneDocumentPerDataRow() throws Exception
	{
		File csv = new File(s_dir, "rows.csv");
		// Writes a header, a # comment line, a row whose quoted name holds the delimiter, and a
		// plain row. Two documents are expected, so the header and the comment must not become
		// rows, and the quoted semicolon must stay in the value.
		Files.writeString(csv.toPath(), "id;name\n# comment\nc1;\"Apfel; rot\"\nc2;Birne\n");
		Files.writeString(new File(s_dir, "config/csvImporter.conf").toPath(), "csvFile = " + csv.getPath() + " {\n"
				+ "encoding = UTF-8\ndelimiter = ;\nescapeCharacter = \\\\\nencapsulator = \"\ncommentstart = #\n"
				+ "ignoreLeadingWhitespace = true\ntargetLuceneIndexPath = csvIndex\n"
				+ "sourceColumnName = id {\ntargetAttributeName = leechId\n}\nsourceColumnName = name {\ntargetAttributeName = title\n}\n"
				+ "staticAttributeValues {\nsource = csv\n}\n}\n");
		CSVImporter.main(new String[0]);
		String strIndexPath = new File(s_dir, "csvIndex").getPath();
		// source=csv comes from staticAttributeValues and is added to each row, so its hit count
		// equals the number of data rows.
		assertEquals(2, hits(strIndexPath, "source", "csv"));
		assertEquals("Apfel; rot", new GarviVikDocument("c1", new LuceneIndexSet("set", strIndexPath)).getAttributeValue("title"));
	}

	@Test
	public void radspeechAddsTheReadableNameToAPatientsDocuments() throws Exception
	{
		String strIndexPath = new File(s_dir, "radIndex").getPath();
		// Writes the two documents directly with the keyword-typed fields. The commit before
		// release makes them visible to the main.
		IndexWriter writer = IndexAccessor.getIndexWriter(strIndexPath, LuceneIndexSet.getGarviVikAnalyzer());
		for (String strPatient : new String[] { "23000336RR", "99999999XX" })
		{
			Document doc = new Document();
			doc.add(FieldFactory.createField("urn:garvivik:id", "id" + strPatient));
			doc.add(FieldFactory.createField("patientID", strPatient));
			writer.addDocument(doc);
		}
		writer.commit();
		IndexAccessor.releaseIndexWriter(writer);

		RadspeechUtilz.main(new String[] { strIndexPath });
		// After the main, the first patient has one extra patientID term holding a readable name,
		// while its raw id and document id keep one hit each. The second id is unknown to the tool
		// and keeps only its own term.
		assertEquals(1, hits(strIndexPath, "patientID", "Claudia Mueller"));
		assertEquals(1, hits(strIndexPath, "patientID", "23000336RR"));
		assertEquals(1, hits(strIndexPath, "urn:garvivik:id", "id23000336RR"));
		assertEquals(1, hits(strIndexPath, "patientID", "99999999XX"));
	}
}
