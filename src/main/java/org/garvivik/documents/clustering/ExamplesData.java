/*
 * Turns a fixed table of twenty German example documents (title and body) into a stream of
 * ClusterDocuments, so clustering can be tried without an index. documentStream walks the table by
 * row position and builds one GarviVikDocument per row, wrapped as a ClusterDocument.
 */
package org.garvivik.documents.clustering;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.garvivik.core.GarviVikDocument;

/**
 * A small set of German example documents (title and body) to try the clustering without an index.
 */
class ExamplesData
{
	/**
	 * Each row is { title, body }. Several rows share title words such as "Maschinelles Lernen",
	 * "Klimawandel", "Fußball Bundesliga" or "Brot backen", which gives the clustering groups to
	 * find.
	 */
	protected static final String[][] EXAMPLES = {
			{ "Maschinelles Lernen in der Medizin", "Neuronale Netze erkennen Tumore auf Röntgenbildern." },
			{ "Maschinelles Lernen für Einsteiger", "Eine Einführung in Entscheidungsbäume und neuronale Netze." },
			{ "Neuronale Netze verstehen", "Wie tiefe neuronale Netze aus Beispielen lernen." },
			{ "Neuronale Netze übersetzen Texte", "Maschinelle Übersetzung mit neuronalen Netzen." },
			{ "Maschinelles Lernen im Onlinehandel", "Empfehlungen durch maschinelles Lernen." },
			{ "Klimawandel lässt Gletscher schmelzen", "Die Alpengletscher verlieren jedes Jahr an Masse." },
			{ "Klimawandel und steigender Meeresspiegel", "Küstenstädte bereiten sich auf Hochwasser vor." },
			{ "Erneuerbare Energien gegen den Klimawandel", "Wind und Sonne ersetzen Kohlekraftwerke." },
			{ "Erneuerbare Energien im Ausbau", "Neue Windparks in der Nordsee." },
			{ "Steigender Meeresspiegel bedroht Inseln", "Inselstaaten fordern mehr Klimaschutz." },
			{ "Fußball Bundesliga Spieltag", "Der Tabellenführer gewinnt das Spitzenspiel." },
			{ "Fußball Bundesliga Transfermarkt", "Der Verein verpflichtet einen neuen Stürmer." },
			{ "Champions League Halbfinale", "Zwei deutsche Vereine im Halbfinale der Champions League." },
			{ "Champions League Auslosung", "Die Gegner der Achtelfinale stehen fest." },
			{ "Fußball Nationalmannschaft vor der Weltmeisterschaft", "Der Bundestrainer nominiert den Kader." },
			{ "Rezepte für den Sommer", "Leichte Salate und kalte Suppen." },
			{ "Vegetarische Rezepte für jeden Tag", "Gemüse, Linsen und Nudeln." },
			{ "Brot backen mit Sauerteig", "Sauerteig ansetzen und Brot im Ofen backen." },
			{ "Brot backen für Anfänger", "Einfaches Brot ohne Sauerteig." },
			{ "Vegetarische Rezepte aus Italien", "Pasta mit Tomaten und Basilikum." } };

	/**
	 * @return the example documents, each with its position as document id
	 */
	public static Stream<ClusterDocument> documentStream()
	{
		// The row index picks the row and also forms the id, so each call yields a new stream of
		// the same twenty documents in table order.
		return IntStream.range(0, EXAMPLES.length).mapToObj(i -> {
			// Every attribute maps to a collection of values; here each gets a single-element
			// list.
			Map<String, Collection<String>> hsDoc = new HashMap<>();
			// The id is "example" plus the row index, e.g. row 3 gets "example3".
			hsDoc.put("leechId", Arrays.asList("example" + i));
			hsDoc.put("title", Arrays.asList(EXAMPLES[i][0]));
			hsDoc.put("body", Arrays.asList(EXAMPLES[i][1]));
			return new ClusterDocument(new GarviVikDocument(hsDoc));
		});
	}
}
