/*
 * The constructor does the whole run: it computes SIFT features for every readable image in one
 * directory, then for each keypoint of the query image keeps the closest keypoints over all
 * images, credits each image for the leading matches, and prints images ranked by total credit.
 * Ratings, featureDB and matchDB are filled in that order within the single constructor call; main
 * only creates the object.
 */
package org.garvivik.index.images;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import ij.ImagePlus;

import mpi.cbg.fly.Feature;

public class SIFTLoop {
	/**
	 * A match adds MaxDistance minus its distance to its image's rating, so closer matches add
	 * more and a match farther than this value subtracts.
	 */
	private static final double MaxDistance = Math.sqrt(5.120000000000001);
	/**
	 * Cap on how many candidate matches are kept per query keypoint.
	 */
	private static final int MaxBestMatchSize = 20;

	private static final String crawlDir = "/export/sampleuser/private/photos/eigene_pix_2005_und_2006/kamera_backup_irland11.juli";
	private static final String queryImage = "p1010470.jpg";

	/**
	 * File name to SIFT features; files that throw while loading or return null features get no
	 * entry.
	 */
	private Map<String, Collection<Feature>> featureDB;

	/**
	 * File name to every keypoint of that image that was counted as a match for some query
	 * keypoint.
	 */
	private Map<String, Set<Feature>> matchDB;

	public SIFTLoop() {
		try {
			Map<String, Double> ratings = new HashMap<String, Double>();

			// feature and match stores
			featureDB = new HashMap<String, Collection<Feature>>();
			matchDB = new HashMap<String, Set<Feature>>();
			System.out.println("Crawling...");
			for (File crawlFile : new File(crawlDir).listFiles()) {

				// load sample image
				BufferedImage image = null;
				// Any exception from reading or feature computation skips just that file and the
				// crawl goes on.
				try {
					image = ImageIO.read(crawlFile);
					// the SIFT features of the image (none for a file that is no image)
					Collection<Feature> features = ImageFeatureCalculator.getInstance().computeSIFTFeaturePoints(new ImagePlus(crawlFile.getName(), image));
					if (features != null)
						featureDB.put(crawlFile.getName(), features);
				} catch (Exception e) {
					continue;
				}
			}

			System.out.println("Scoring...");
			// compare
			for (Feature queryKeyPoint : featureDB.get(queryImage)) {
				System.out.println("\n\nquery keypoint:"
						+ Math.round(queryKeyPoint.location[0]) + "/"
						+ Math.round(queryKeyPoint.location[1]));

				// matching and calculating distance (map of only the best
				// small matching sized)
				SortedSet<Match> bestScores = new TreeSet<Match>();
				for (Map.Entry<String, Collection<Feature>> entry : featureDB
						.entrySet()) {
					String name = entry.getKey();

					// calc distances to keypoint
					for (Feature keyPoint : entry.getValue()) {
						double distance = queryKeyPoint
								.descriptorDistance(keyPoint);
						// Add while below the cap, otherwise only when closer than the current
						// worst; since Match compares by distance alone, a candidate at a distance
						// already in the set is not added.
						if (bestScores.size() < MaxBestMatchSize
								|| distance < bestScores.last().distance) {
							bestScores
									.add(new Match(name, keyPoint, distance));

							// delete last element if max count is reached
							if (bestScores.size() > MaxBestMatchSize) {
								bestScores.remove(bestScores.last());
							}
						}
					}
				}

				// when the ratings distances do differ too few the "best match"
				// keypoints concept does not work - dont use it
				List<Match> lMatches = new ArrayList<Match>(bestScores);
				// Ratio test: index 0 is always counted; from index 1 on, counting stops at the
				// first match whose distance over the next one's exceeds 0.9, e.g. 0.2, 0.5, 0.52
				// counts only 0.2 because 0.5/0.52 is about 0.96; the last entry never triggers a
				// stop.
				for (int i = 0; i < lMatches.size(); i++) {
					Match match = lMatches.get(i);
					if (i > 0 && i < lMatches.size() - 1) {
						if (match.distance / lMatches.get(i + 1).distance > 0.9) {
							break;
						}
					}
					Double rating = ratings.get(match.name);
					ratings.put(match.name, (rating == null ? 0.0 : rating)
							+ MaxDistance - match.distance);
					System.out.println("matching keypoint:"
							+ Math.round(match.keyPoint.location[0]) + "/"
							+ Math.round(match.keyPoint.location[1])
							+ " distance: " + match.distance + " ("
							+ match.name + ")");
					// Creates the image's set on its first counted match.
					if (!matchDB.containsKey(match.name)) {
						matchDB.put(match.name, new HashSet<Feature>());
					}
					matchDB.get(match.name).add(match.keyPoint);
				}
			}

			List<Map.Entry<String, Double>> scoreList = new ArrayList<Map.Entry<String, Double>>(
					ratings.entrySet());

			// sort them (higher rating is better)
			Collections.sort(scoreList,
					new Comparator<Map.Entry<String, Double>>() {

						@Override
						public int compare(Map.Entry<String, Double> o1,
								Map.Entry<String, Double> o2) {
							// Reversed comparison puts the highest rating first.
							if (o2.getValue() > o1.getValue())
								return 1;
							if (o1.getValue() > o2.getValue())
								return -1;
							return 0;
						}
					});

			// display
			int position = 1;
			for (Map.Entry<String, Double> scoredDocument : scoreList) {
				// Only positive totals are shown, and position advances only for shown entries.
				if (scoredDocument.getValue() > 0) {
					System.out.println(position++ + ") "
							+ scoredDocument.getKey() + ": "
							+ scoredDocument.getValue());
				}
			}

		}

		catch (Exception Ex) {
			// Any exception outside the per-file loop ends the whole run here.
			Ex.printStackTrace();
		}
	}

	/**
	 * Entry point
	 */
	public static void main(String[] args) {
		new SIFTLoop();
	}

	/**
	 * Orders by distance only, so the TreeSet keeps its first element as the closest and last() as
	 * the farthest.
	 */
	private class Match implements Comparable<Match> {
		public String name;
		public Feature keyPoint;
		public double distance;

		public Match(String name, Feature keyPoint, double distance) {
			this.name = name;
			this.keyPoint = keyPoint;
			this.distance = distance;
		}

		@Override
		public String toString() {
			return name + ": " + distance;
		}

		@Override
		public int compareTo(Match o) {
			if (distance < o.distance)
				return -1;
			if (distance > o.distance)
				return 1;
			else
				return 0;
		}
	}
}
