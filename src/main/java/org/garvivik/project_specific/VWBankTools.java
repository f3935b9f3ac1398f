/*
 * Derives tags for each document in an index's default index from the directory names in its
 * "source" attribute and stores them as that document's user annotation. Terms already present in
 * four metadata fields, plus a few fixed words, are gathered first so that directory names
 * duplicating them are left out. main only supplies the index path.
 */
package org.garvivik.project_specific;

import java.util.HashSet;
import java.util.LinkedList;

import org.garvivik.core.GarviVikDocument;
import org.garvivik.index.LuceneIndexSet;
import org.kafkaRCP.core.KafkaRCPConstants;

public class VWBankTools {

    public static void main(String[] args) throws Exception {
        // With no argument, a fixed default index path is used.
        createTags(args.length > 0 ? args[0] : "/home/jdoe/muell/garvivik_vw/resource/luceneIndex");

    }

    /**
     * extract tags from the directory structure given in the source paths of the indexed documents
     * 
     * @throws Exception
     */
    public static void createTags(String strIndexPath) throws Exception {
        LuceneIndexSet indexSet = new LuceneIndexSet("egal", KafkaRCPConstants
                .addKafkaBaseDir2RelativePath(strIndexPath));
        LinkedList<String> indexUris4DefaultIndex = indexSet.getIndexUris4DefaultIndex();

        // Set of terms a directory name must not repeat; the lookup below lowercases the tag, so
        // only lower-case entries can match.
        HashSet<String> hsAlreadyUsedTags = new HashSet<String>();
        hsAlreadyUsedTags.addAll(indexSet.getAllFieldTerms("urn:garvivik:vwfs:Organisationseinheit"));
        hsAlreadyUsedTags.addAll(indexSet.getAllFieldTerms("urn:garvivik:vwfs:Wissenslevel"));
        hsAlreadyUsedTags.addAll(indexSet.getAllFieldTerms("urn:garvivik:vwfs:Dokumentart"));
        hsAlreadyUsedTags.addAll(indexSet.getAllFieldTerms("urn:garvivik:vwfs:Prozess"));
        hsAlreadyUsedTags.add("speziwissen");
        hsAlreadyUsedTags.add("");
        hsAlreadyUsedTags.add("");
        hsAlreadyUsedTags.add("");

        // Prints the excluded terms once before any document is processed.
        System.out.println(hsAlreadyUsedTags);

        for (String strIndexUri : indexUris4DefaultIndex) {
            GarviVikDocument document = new GarviVikDocument(strIndexUri, indexSet);
            String strSource = document.getAttributeValue("source");
            System.out.println("source: " + strSource);
            String strAnnotations = null;
            if (strAnnotations == null)
                strAnnotations = "";
            // E.g. "./vw_docs/Finanzen/Vertrag/a.pdf" splits into ".", "vw_docs", "Finanzen",
            // "Vertrag", "a.pdf"; the first two and the last are skipped, giving " Finanzen
            // Vertrag" unless either name is in the excluded set.
            String[] straTags = strSource.split("/");
            for (int i = 0; i < straTags.length; i++) {
                String strTag = straTags[i].trim();
                // ignore some tags 
                if (strTag.equals(".") || strTag.equals("vw_docs"))
                    continue;
                // ignore last tag (usually, the file name)
                if (i >= straTags.length - 1)
                    continue;
                // some tags were already used
                if (strAnnotations.indexOf(strTag) != -1)
                    continue;
                // dont use tag if it was already used
                if (hsAlreadyUsedTags.contains(strTag.toLowerCase()))
                    System.out.println("ignore tag > " + strTag);
                else
                    strAnnotations += " " + strTag;
            }
            // Replaces the document's user annotation with the tags built here; each tag carries a
            // leading space.
            document.setUserAnnotation(strAnnotations);
        }
    }
}
