package org.garvivik.util.images;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * Simple test class for ThumbNailer testing
 * 
 */
public class ThumbNailerTest
{
	ThumbNailer				m_nailer;
	
	/**
	 * Read logging properties configuration ressource file
	 */
	static {
		try
		{
			// The logging config path is resolved against the base directory. A failure here is
			// only printed, so the tests still run with default logging.
			File fLogProps = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath
										("config/logging.properties"));
			LogManager.getLogManager().
									readConfiguration(new FileInputStream(fLogProps));
			// Also published as a system property, so later readers of
			// java.util.logging.config.file find the same file.
			System.setProperty("java.util.logging.config.file", fLogProps.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a fresh ThumbNailer instance.
		m_nailer = new ThumbNailer();
	}

	@After
	public void tearDown() throws Exception
	{
		// shutDown is static, so it releases class-wide state after every test, not just m_nailer.
		ThumbNailer.shutDown();
	}
	
	/**
	 * Tests rendering of files of type format A file extension has not to be equivalent
	 * to a file format: A PdF file does not always has the extension ".pdf" and vice versa.
	 * @throws Exception if something goes wrong
	 */
	@Test
	public void testFileWithIllegalExtensionFromBufferToImage() throws Exception
	{
		byte[]	bData;
		Image	image = null;
		// The byte array variant must detect the format from content alone. Every file here has a
		// misleading or neutral extension, and a null result fails the test.
		bData = ThumbNailer.getBytesFromFile(
				new File("resource/testFiles/pdfFileButHasnoPdfExtension.tmp"));
		image = m_nailer.generateThumbNail(bData, 300);
		if (image == null)
		{
			Assert.fail("Creating thumbnail Image instance from pdf data with illegal extension failed");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation successfully finished. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
		bData = ThumbNailer.getBytesFromFile(
				new File("resource/testFiles/zuckerumstrv.pdf"));
		image = m_nailer.generateThumbNail(bData, 300);
		if (image == null)
		{
			Assert.fail("Creating thumbnail Image instance from pdf data failed");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation successfully finished. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
		bData = ThumbNailer.getBytesFromFile(
			new File("resource/testFiles/jpegImage.tmp"));
		image = m_nailer.generateThumbNail(bData, 300);
		if (image == null)
		{
			Assert.fail("Creating thumbnail Image instance from jpeg image failed");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation successfully finished. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
		bData = ThumbNailer.getBytesFromFile(
				new File("resource/testFiles/pngImage.tmp"));
		image = m_nailer.generateThumbNail(bData, 300);
		if (image == null)
		{
			Assert.fail("Creating thumbnail Image instance from png image failed");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation successfully finished. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
		bData = ThumbNailer.getBytesFromFile(
				new File("resource/testFiles/docFileButHasNoDocExtension.tmp"));
		image = m_nailer.generateThumbNail(bData, 300);
		if (image == null)
		{
			Assert.fail("Creating thumbnail Image instance from word document " +
				 "data with illegal extension failed");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation successfully finished. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
	}

	/**
	 * Tests rendering of files of type format A file extension has not to be equivalent
	 * to a file format: A PdF file does not always has the extension ".pdf" and vice versa.
	 * @throws IOException if something goes wrong
	 */
	@Test
	public void testFileWithIllegalExtensionToImage() throws IOException
	{
		Image image;
		// The File variant is expected to return null for a pdf without a pdf extension. This is
		// the opposite outcome to the byte array variant above.
		image = m_nailer.generateThumbNail(
			new File("resource/testFiles/pdfFileButHasnoPdfExtension.tmp"), 300);
		if (image != null)
		{
			Assert.fail("Creating thumbnail Image instance from pdf file with illegal " +
				 "extension surprisingly succeeded");
		}
		else
		{
			Logger.getLogger(this.getClass().getName()).
				   info(">>>>>>>>>>>>>>>>> Image generation failed as expected. " +
				   		"<<<<<<<<<<<<<<<<<");
		}
	}
	
	/**
	 * Tests rendering of files of type format A file extension has not to be equivalent
	 * to a file format: A PdF file does not always has the extension ".pdf" and vice versa.
	 * @throws IOException if something goes wrong
	 */
	@Test
	public void testFileWithIllegalExtension() throws IOException
	{
		// The return value is not checked. The output has to be inspected by hand under
		// './resource/generated/'.
		m_nailer.generateThumbNails(
								"resource/testFiles/docFileButHasNoDocExtension.tmp",
								"./resource/generated/docFileButHasNoDocExtension.tmp", 1, 300,
								"png");
		Logger.getLogger(this.getClass().getName()).
				info(">>>>>>>>>>>>>>>>> Thumbnail generation finished. Please " +
				"verify thumbnails inside './resource/generated/' <<<<<<<<<<<<<<<<<");
	}

	@Test
	public void testPdfInput() throws Exception
	{
		m_nailer.generateThumbNails("resource/testFiles/ALOE_Umfrage.pdf",
					   "./resource/generated/ALOE_Umfrage.pdf", 1, 300, "png");
		Logger.getLogger(this.getClass().getName()).
		info(">>>>>>>>>>>>>>>>> Thumbnail generation finished. Please " +
				"verify thumbnails inside './resource/generated/' <<<<<<<<<<<<<<<<<");
	}
	
	@Test
	public void testDocInput() throws Exception
	{
		// The thumbnail path equals the source path, so the pdf copy and thumbnails are written
		// beside the source document.
		m_nailer.generateThumbNails("resource/testFiles/standardDocumentMix/Doc/19693-doc.doc",
				"resource/testFiles/standardDocumentMix/Doc/19693-doc.doc", 1, 300, "png");
		Logger.getLogger(this.getClass().getName()).
		info(">>>>>>>>>>>>>>>>> Thumbnail generation finished. Please " +
				"verify thumbnails inside './resource/generated/' <<<<<<<<<<<<<<<<<");
	}
	
	@Test
	public void testForME()
	{
		Logger.getLogger(this.getClass().getName()).info("start the manual test 4ME :) ");
		String strSourceURIOrPath = "/home/sampleuser/muell/broschuere.pdf";
		String strThumbNailPath = "/home/sampleuser/muell/broschuere.pdf";
		// With stretching off and MAX_DIMENSION, 350 limits only the larger page side. The other
		// side keeps the page ratio.
		m_nailer.
            enableImageStrech(false);

		m_nailer.generateThumbNails(new File(strSourceURIOrPath),
				new File(strThumbNailPath),
				1,
				350,
				ThumbNailer.SizeType.MAX_DIMENSION,
				"jpg");
		Logger.getLogger(this.getClass().getName()).info("finished test 4ME :) ");
	}
	
	@Test
	public void testGenerateThumbNails() throws Exception
	{
		Logger.getLogger(this.getClass().getName()).info("will start recursive thumnnail generation");
		generateThumbRecursive(new File("resource/testFiles"));
		Logger.getLogger(this.getClass().getName()).
			info(">>>>>>>>>>>>>>>>> Thumbnail generation finished. Please " +
				"verify thumbnails inside './resource/generated/' <<<<<<<<<<<<<<<<<");
	}

	@Test
	public void testGeneratePdf() throws IOException
	{
		Logger.getLogger(this.getClass().getName()).info("will start test for creation of pdf files");
		File fResult = m_nailer.generatePdfFile(new File("resource/testFiles/standardDocumentMix/Doc/19693-doc.doc"),
							   new File("resource/generated/19693-doc.doc"));
		Logger.getLogger(this.getClass().getName()).
		info(">>>>>>>>>>>>>>>>> Thumbnail generation finished. Please verify thumbnail " +
			 "is at './resource/generated/" + fResult.getName() + "' <<<<<<<<<<<<<<<<<");
	}

	/**
	 * Depth first search for all image source inside all directories or sub directories of
	 * root directory <code>fRoot</code>.
	 * 
	 * @param fRoot the root directory where recursive thumbnail generation starts
	 * @throws IOException if file could not be accessed
	 */
	private void generateThumbRecursive(File fRoot) throws IOException
	{
		// fRoot must be an existing, readable directory, since listFiles returns null otherwise.
		for (File fFile : fRoot.listFiles())
		{
			if (fFile.isDirectory())
			{
				// Subversion metadata directories are skipped.
				if (! fFile.getName().equals(".svn")) generateThumbRecursive(fFile);
			}
			else
			{
				Logger.getLogger(this.getClass().getName()).
					info("will generate thumbnail for: '" + fFile.getPath() + "'");
				// Output is named by file name only, so files with the same name in different
				// subdirectories overwrite each other's thumbnails.
				m_nailer.generateThumbNails(fFile.getPath(),
											"./resource/generated/" + fFile.getName(), 1, 300, "png");
			}
		}
	}
}
