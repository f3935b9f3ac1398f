package org.garvivik.index.images;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import org.garvivik.util.lucene.basic.IndexAccessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import mpi.cbg.fly.Feature;
import mpi.cbg.fly.Filter;
import mpi.cbg.fly.FloatArray2D;
import mpi.cbg.fly.FloatArray2DSIFT;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.garvivik.config.AttributeConfig;
import org.garvivik.config.ConfigurationUtils;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.search.image.ImageObjectGarviVikDocument;
import org.kafkaRCP.core.KafkaRCPConstants;

import original.ij.ImagePlus;
import original.ij.process.ByteProcessor;
import original.ij.process.ColorProcessor;
import original.ij.process.FloatProcessor;
import original.ij.process.ImageProcessor;
import original.ij.process.ShortProcessor;

/**
 * 
 * A singleton class that provides image feature calculation, storage and
 * retrieval, as well as query modification. This class uses the Lucene
 * index defined for the documents.
 */
public final class ImageFeatureCalculator
{
	/**
	 * Constant names are used as keys into the configuration file, so renaming a constant changes
	 * which setting it reads.
	 */
	private static enum Config
	{
		MinimumOctaveSize, MaximumOctaveSize, InitialSigma, FilterStepsPerOctave, FeatureDescriptorSize,
		OrientationHistogramBinCount, DiscretizationBinCount;
	}

	private static Logger log = Logger.getLogger(ImageFeatureCalculator.class.getName());

	private static ImageFeatureCalculator instance;

	/**
	 * The lazy creation is not synchronized, so two threads calling this at the same time can each
	 * create an instance.
	 */
	public static ImageFeatureCalculator getInstance()
	{
		if (instance == null)
		{
			instance = new ImageFeatureCalculator();
		}
		return instance;
	}
	
	/**
	 * This fails with a NullPointerException if getInstance has never been called, because
	 * instance is still null.
	 */
	public static void reload()
	{
		instance.init();
	}

	private String m_strConfigPath = "garvivik/imageFeatures.conf";

	private int minimumOctaveSize;
	private int maximumOctaveSize;
	private float initialSigma;
	private int filterStepsPerOctave;
	private int featureDescriptorSize;
	private int orientationHistogramBinCount;
	private int discretizationBinCount;

	private ImageFeatureCalculator()
	{
		init();
	}

	/**
	 * 
	 * Loads the configuration file and sets the default parameters for the
	 * feature calculator.
	 */
	private void init()
	{
		MultiValueConfiguration conf = new MultiValueConfiguration();
		try
		{
			conf.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath(m_strConfigPath));
		}
		catch (IOException e)
		{
			// A missing or unreadable file is not fatal, and the defaults given below are used
			// instead.
			log.warning("Couldn't load config file! Using standard values...");
		}

		// setting parameter
		minimumOctaveSize = ConfigurationUtils.getIntegerValue(conf, Config.MinimumOctaveSize, 64);
		maximumOctaveSize = ConfigurationUtils.getIntegerValue(conf, Config.MaximumOctaveSize, 1024);
		initialSigma = ConfigurationUtils.getFloatValue(conf, Config.InitialSigma, 1.6f);
		filterStepsPerOctave = ConfigurationUtils.getIntegerValue(conf, Config.FilterStepsPerOctave, 3);
		featureDescriptorSize = ConfigurationUtils.getIntegerValue(conf, Config.FeatureDescriptorSize, 3);
		orientationHistogramBinCount = ConfigurationUtils.getIntegerValue(conf, Config.OrientationHistogramBinCount, 4);
		discretizationBinCount = ConfigurationUtils.getIntegerValue(conf, Config.DiscretizationBinCount, 10);
	}

	/**
	 * 
	 * Calculates all SIFT feature points for a specific image.
	 * 
	 * @param imp
	 *            The image.
	 * @return The feature points or null, if the color model is not recognized.
	 */
	Collection<Feature> computeSIFTFeaturePoints(ImagePlus imp)
	{
		// This picks the factor that fits the longer side into maximumOctaveSize. For a 2048x1024
		// image and the default of 1024, the factor is min(0.5, 1.0) = 0.5.
		float scalingFactor = Math.min((float)maximumOctaveSize / imp.getWidth(), (float)maximumOctaveSize
				/ imp.getHeight());

		// never enlarge the image (only shrink it to defined size)
		scalingFactor = Math.min(scalingFactor, 1.0f);

		// These dimensions must match the processor's pixel count after resize(), or FloatArray2D
		// gets a length that does not fit width times height.
		int scaledWidth = Math.round(imp.getWidth() * scalingFactor);
		int scaledHeight = Math.round(imp.getHeight() * scalingFactor);

		// create ImageProcessor for further processing
		ImageProcessor impProcessor = imp.getProcessor();
		if (impProcessor instanceof ByteProcessor)
		{
			// nothing to do
		}
		else if (impProcessor instanceof ShortProcessor)
		{
			// nothing to do
		}
		else if (impProcessor instanceof ColorProcessor)
		{
			// SIFT runs on one intensity channel, so colour input is converted to 8-bit grey and
			// float input to 16-bit, scaling values into range.
			impProcessor = ((ColorProcessor)impProcessor).convertToByte(true);
		}
		else if (impProcessor instanceof FloatProcessor)
		{
			impProcessor = ((FloatProcessor)impProcessor).convertToShort(true);
		}
		else
		{
			System.err.println("unrecognized image colormodel");
			return null;
		}

		// scale image
		impProcessor = impProcessor.resize(scaledWidth, scaledHeight);

		// extract raw pixel data from ImageProcessor into a float array
		float[] pixelData = new float[impProcessor.getPixelCount()];
		int i = 0;
		// getFloatArray is indexed [x][y], so this flattens the pixels row by row into
		// pixelData.
		float[][] farr = impProcessor.getFloatArray();
		for (int y = 0; y < impProcessor.getHeight(); y++)
		{
			for (int x = 0; x < impProcessor.getWidth(); x++)
			{
				pixelData[i++] = farr[x][y];
			}
		}

		// create FloatArray2DSIFT object with specified param values
		FloatArray2DSIFT sift = new FloatArray2DSIFT(featureDescriptorSize, orientationHistogramBinCount);

		// create FloatArray2D object for input image
		FloatArray2D fa = new FloatArray2D(pixelData, scaledWidth, scaledHeight);

		// smooth image to the initial sigma
		fa = Filter.computeGaussianFastMirror(fa, (float)Math.sqrt(initialSigma * initialSigma - 0.5 * 0.5));

		// initialize FloatArray2DSIFT object with input image
		sift.init(fa, filterStepsPerOctave, initialSigma, minimumOctaveSize, maximumOctaveSize);

		// extract features from input image
		return sift.run(maximumOctaveSize);
	}

	/**
	 * This builds one space-separated string with one term per descriptor component, where the
	 * component index is the SIFT bucket. For example, a value of 0.1 with 10 bins becomes
	 * round(0.1*10/0.2) = 5, which gives a term like "<sift repr>3v5".
	 */
	private String extractSIFTTerms(Feature featurePoint)
	{
		List<ImageFeatureTerm> featureTerms = new ArrayList<ImageFeatureTerm>(featurePoint.descriptor.length);
		List<ImageFeature> termFeatures = Collections.singletonList(ImageFeature.SIFT);
		for (int i = 0; i < featurePoint.descriptor.length; ++i)
		{
			List<Integer> buckets = Collections.singletonList(i);
			int bucketValue;
			// Values are clamped at 0.2 to bucket value 10, which holds only while
			// discretizationBinCount stays at its default of 10.
			if (featurePoint.descriptor[i] >= 0.2)
			{
				bucketValue = 10;
			}
			else if (featurePoint.descriptor[i] <= 0)
			{
				bucketValue = 0;
			}
			else
			{
				// The ImageFeatureTerm constructor rejects indices of 128 or more, so descriptors
				// longer than the SIFT bin count cannot be parsed back.
				bucketValue = Math.round(featurePoint.descriptor[i] * discretizationBinCount / ImageFeature.SIFT.getMaximumValue());
			}
			featureTerms.add(new ImageFeatureTerm(buckets, termFeatures, bucketValue, 1.0f));
		}

		StringBuilder builder = new StringBuilder();
		for (ImageFeatureTerm siftTerm : featureTerms)
		{
			builder.append(siftTerm.toLuceneRepresentation()).append(" ");
		}
		return builder.toString();
	}

	/**
	 * 
	 * Adds the image features for a new document to the index.
	 * 
	 * @param document
	 *            The document to add the features for
	 * @return True, if successful.
	 */
	public boolean addImageFeatures(GarviVikDocument document)
	{
		String documentUri = document.getAttributeValue(AttributeConfig.IndexAttributes.SOURCE_URI);
		if (documentUri == null)
		{
			return false;
		}

		URI uri = null;
		try
		{
			uri = new URI(documentUri);
		}
		catch (URISyntaxException e1)
		{
			return false;
		}

		log.fine("Adding image features to: " + documentUri);

		// Only file: URIs work here, because File(URI) throws for other schemes and that exception
		// is not caught.
		ImagePlus iplus = new ImagePlus(new File(uri).getAbsolutePath());

		IndexWriter writer = null;
		Collection<Feature> featurePoints = computeSIFTFeaturePoints(iplus);
		if (featurePoints == null)
		{
			return false;
		}

		try
		{
			writer = IndexAccessor.getIndexWriter(document.getLuceneServicePlugin().getDefaultIndexPath());

			for (Feature featurePoint : featurePoints)
			{
				try
				{
					Document doc = new Document();
					// ANALYZED splits the string on whitespace, so each descriptor term becomes
					// its own token, which is what the TermQuery per term in getImageFeatureQuery
					// relies on.
					doc.add(new Field("urn:garvivik:siftFeaturePoint", extractSIFTTerms(featurePoint), Field.Store.YES,
							Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS));
					doc.add(new Field("urn:garvivik:associatedDocument", documentUri, Field.Store.YES, Field.Index.ANALYZED));
					doc.add(new Field("urn:garvivik:siftFeaturePointLocationX",
							String.valueOf(Math.round(featurePoint.location[0])), Field.Store.YES, Field.Index.ANALYZED));
					doc.add(new Field("urn:garvivik:siftFeaturePointLocationY",
							String.valueOf(Math.round(featurePoint.location[1])), Field.Store.YES, Field.Index.ANALYZED));
					// Each feature point is stored as its own index document, linked back to the
					// source through the associatedDocument field.
					writer.addDocument(doc);
				}
				catch (Exception e)
				{
					log.severe("Creation of feature point document failed!");
					log.severe(ExceptionUtils.createStackTraceString(e));
				}
			}
			writer.commit();
		}
		catch (Exception e)
		{
			log.severe(ExceptionUtils.createStackTraceString(e));
		}
		finally
		{
			if (writer != null)
			{
				IndexAccessor.releaseIndexWriter(writer);
			}
		}

		// Removing the field first keeps exactly one count field when features are added again for
		// the same document.
		document.getInternalLuceneDocument().removeFields("urn:garvivik:siftFeaturePointCount");
		document.getInternalLuceneDocument().add(
				new Field("urn:garvivik:siftFeaturePointCount", String.valueOf(featurePoints.size()), Field.Store.YES,
						Field.Index.ANALYZED));

		// This returns true even when writing to the index failed, as long as the features were
		// computed.
		return true;
	}

	/**
	 * 
	 * Returns a boolean OR conjunction of Lucene queries.
	 * 
	 * @param document
	 *            The reference image document
	 * @param termCount
	 *            The count of terms (feature points+segment)
	 * @param boost
	 *            The boost for all terms
	 * @return The query over all feature points of the document.
	 */
	public Query getImageFeatureQuery(GarviVikDocument document, int termCount, float boost)
	{
		// all feature points for the document inside the object
		Set<String> featurePoints = getFeaturePoints(document);
		// termCount and boost are not used in building the query.
		BooleanQuery query = new BooleanQuery();

		for (String featurePoint : featurePoints)
		{
			try
			{
				BooleanQuery fpQuery = new BooleanQuery();
				for (String term : featurePoint.split(" "))
				{
					// Within one point, matching terms are OR-ed, so any single shared bucket term
					// makes that point score.
					fpQuery.add(new TermQuery(new Term("urn:garvivik:siftFeaturePoint", term)), BooleanClause.Occur.SHOULD);
				}
				query.add(fpQuery, BooleanClause.Occur.SHOULD);
			}
			catch (Exception e)
			{
				log.severe(ExceptionUtils.createStackTraceString(e));
			}
		}
		return query;
	}

	/**
	 * 
	 * Returns all feature points for a specific document.
	 * 
	 * @param document
	 *            The document to return the features for
	 * @return A set of all feature points.
	 */
	public Set<String> getFeaturePoints(GarviVikDocument document)
	{
		Set<String> points = new HashSet<String>();
		try
		{
			IndexReader reader = IndexAccessor.getIndexReader(document.getLuceneServicePlugin().getDefaultIndexPath());

			// access all images for the document
			TermDocs termDocs = reader.termDocs(new Term("urn:garvivik:associatedDocument",
					document.getAttributeValue(AttributeConfig.IndexAttributes.SOURCE_URI)));

			while (termDocs.next())
			{
				Document featurePointDoc = reader.document(termDocs.doc());
				Rectangle region;
				// For image object documents, only points whose stored rounded location falls
				// inside the object region are kept. Locations are in scaled image coordinates.
				if (document instanceof ImageObjectGarviVikDocument)
				{
					region = ((ImageObjectGarviVikDocument)document).getImageObjectRegion();
					int iX = Integer.parseInt(featurePointDoc.get("urn:garvivik:siftFeaturePointLocationX"));
					int iY = Integer.parseInt(featurePointDoc.get("urn:garvivik:siftFeaturePointLocationY"));
					if (region.contains(iX, iY))
					{
						points.add(featurePointDoc.get("urn:garvivik:siftFeaturePoint"));
					}
				}
				else
				{
					points.add(featurePointDoc.get("urn:garvivik:siftFeaturePoint"));
				}
			}
			return points;
		}
		catch (Exception e)
		{
			log.severe(ExceptionUtils.createStackTraceString(e));
			// Any failure, including unparsable stored coordinates, gives an empty set rather than
			// a partial one.
			return Collections.emptySet();
		}
	}
	
	/**
	 * 
	 * Returns all feature points for a specific image.
	 * 
	 * @param imp
	 *            The image to return the features for
	 * @return A set of all feature points.
	 */
	public Set<String> getFeaturePoints(ImagePlus imp)
	{
		Set<String> points = new HashSet<String>();
		try
		{
			// A null result from an unrecognised colour model throws here and ends up as an empty
			// set.
			for (Feature featurePoint : computeSIFTFeaturePoints(imp))
			{
				points.add(extractSIFTTerms(featurePoint));
			}
			return points;
		}
		catch (Exception e)
		{
			log.severe(ExceptionUtils.createStackTraceString(e));
			return Collections.emptySet();
		}
	}

}
