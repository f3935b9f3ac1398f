/*
 * Writes a German and an English thesaurus file into a temporary working dir and lets
 * ThesaurusTerms load them into its tables. It then checks the related-term groups looked up per
 * word, and per word restricted to one file. After that it deletes the German file, starts again
 * on the same tables and checks that only the English thesaurus remains. groups turns a
 * TermDataSet into strings with sorted terms, so the assertions do not depend on the order of the
 * terms.
 */
package org.garvivik.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.garvivik.db.OOfficeThesaurusParser.TermDataSet;
import org.garvivik.db.OOfficeThesaurusParser.TermGroup;
import org.junit.Test;

/** The thesaurus table filled from the thesaurus files of the working dir. */
public class ThesaurusTermsTest
{
	/**
	 * Each group becomes "partOfSpeech: [terms]", with a description appended to its term in
	 * brackets, e.g. "Substantiv: [Bau [ugs.], Gebäude]".
	 */
	static List<String> groups(TermDataSet termDataSet)
	{
		List<String> lGroups = new ArrayList<String>();
		for (TermGroup group : termDataSet.termGroups)
		{
			List<String> lTerms = new ArrayList<String>();
			for (OOfficeThesaurusParser.Term term : group.terms)
				lTerms.add(term.term + (term.description == null ? "" : " [" + term.description + "]"));
			// sort(null) uses natural String order, so "Bau [ugs.]" comes before "Gebäude".
			lTerms.sort(null);
			lGroups.add(group.partOfSpeech + ": " + lTerms);
		}
		return lGroups;
	}

	@Test
	public void thesaurusFilesAreSynchronizedIntoTheTable() throws Exception
	{
		File dir = Files.createTempDirectory("garvivikThesaurus").toFile();
		// Set before any ThesaurusTerms is created, so each instance works below the temporary
		// dir.
		System.setProperty("kafkaRCP.baseDir", dir.getPath());
		File thesauri = new File(dir, ThesaurusTerms.THESAURUS_DIRECTORY);
		thesauri.mkdirs();
		File german = new File(thesauri, "th_de.dat");
		// The format is a charset line, then word|number of meanings, then one line per meaning:
		// the part of speech in parentheses and the terms separated by bars. The German file is
		// encoded in ISO-8859-1 to match its header, so "Gebäude" only comes back intact if that
		// header is honoured.
		Files.write(german.toPath(), "ISO8859-1\nHaus|2\n(Substantiv)|Gebäude|Bau (ugs.)\n(Substantiv)|Familie\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.writeString(new File(thesauri, "th_en.dat").toPath(), "UTF-8\nhouse|1\n(noun)|building (generic term)\n");

		ThesaurusTerms terms = new ThesaurusTerms(new GarviVikDatabasePlugin("db"));
		terms.prepareTables();
		terms.synchronizeThesauri();
		// A parenthesised part of a term, like "(ugs.)", is returned as the term's description.
		assertEquals(List.of("Substantiv: [Bau [ugs.], Gebäude]", "Substantiv: [Familie]"), groups(terms.getRelatedTerms("Haus")));
		assertEquals(List.of("noun: [building [generic term]]"), groups(terms.getRelatedTerms("house", List.of("th_en.dat"))));
		// When the lookup is limited to th_en.dat, the German word finds no groups.
		assertEquals(List.of(), groups(terms.getRelatedTerms("Haus", List.of("th_en.dat"))));

		// a second start keeps the tables; a file that is gone takes its terms with it
		german.delete();
		// A new instance on the same database name keeps the tables, and synchronizing removes the
		// deleted file's terms, leaving th_en.dat as the only thesaurus.
		terms = new ThesaurusTerms(new GarviVikDatabasePlugin("db"));
		terms.prepareTables();
		terms.synchronizeThesauri();
		assertEquals(List.of(), groups(terms.getRelatedTerms("Haus")));
		assertEquals(1, terms.getDBThesauri().size());
	}
}
