package org.garvivik.index.thumbnails;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.net.DelightServerManager;
import de.dfki.inquisitor.processes.TimeOutProcessStarter;
import de.dfki.inquisitor.text.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.artofsolving.jodconverter.OfficeDocumentConverter;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.kafkaRCP.core.KafkaRCPConstants;

/**
 * 
 * Thumbnailer which converts documents to thumbnails.
 * 
 * 
 * Documents are first converted to a pdf representation using LibreOffice and then encoded into thumbnails using GhostScript.
 * <p>
 * Uses open office installation path and ghost script exec file from a config file. By default, these are loaded from
 * config/ThumbNailerServiceConfig.conf below the Kafka base directory.
 * <p>
 * Supports several types of documents including pdf and image files.
 * 
 */
public class ThumbNailer {

	public enum SizeType {
		/**
		 * The size defines the length of the longer edge of the preview picture.
		 */
		MAX_DIMENSION,
		/**
		 * Defines the horizontal width of the preview picture.
		 */
		WIDTH
	}

	public static final String DEFAULT_CONFIG_PATH = KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/ThumbNailerServiceConfig.conf");

	public static final String IMAGE_TYPE = "png";

	static OfficeDocumentConverter m_oofficeDocConverter;

	/**
	 * Shutdown hook instance.
	 */
	protected static Thread m_shutDownHook;

	static MultiValueConfiguration m_thumbNailGenerationConfig = new MultiValueConfiguration();

	static Tika m_tika = new Tika();

	static OfficeManager oofficeManager;

	static DefaultOfficeManagerConfiguration oofficeManagerConfig = new DefaultOfficeManagerConfiguration();

	/**
	 * 
	 * 
	 * Writes the given data as a temporary file.
	 * @param resource
	 * 
	 * @param fileExtension
	 * 
	 * @return File
	 * 
	 * @throws IOException
	 */
	private static File createFile(byte[] resource, String fileExtension)
			throws IOException {
		// The extension is prefixed with a dot here, so callers pass it bare, e.g. "pdf" gives a
		// name like thumbnailerSource123.pdf. The file is not marked for deletion on exit.
		File toReturn = File.createTempFile("thumbnailerSource", "."
				+ fileExtension);
		FileOutputStream outputStream = new FileOutputStream(toReturn);
		outputStream.write(resource);
		outputStream.close();

		return toReturn;
	}

	/**
	 * 
	 * @param file
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream inputStream = new FileInputStream(file);

		long length = file.length();

		// A byte array is indexed by int, so files over Integer.MAX_VALUE bytes cannot be held in
		// one array.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("File is too large");
		}

		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		// A single read may return fewer bytes than asked for, so the loop keeps reading until the
		// array is full or the stream reports end of file (-1).
		while (offset < bytes.length
				&& (numRead = inputStream.read(bytes, offset, bytes.length
						- offset)) >= 0) {
			offset += numRead;
		}

		// The file shrank while being read, or end of file came early; the array would otherwise
		// hold trailing zeros.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		inputStream.close();
		return bytes;
	}

	/**
	 * Give a file extension for the given file.
	 * 
	 * @param data
	 * @param fileName
	 * @return string with file extension, usually three letters.
	 * @throws MimeTypeException
	 */
	public static String getFileExtension(byte[] data, String fileName)
			throws MimeTypeException {
		// Detection uses the content bytes and the name together; the name may be null, in which
		// case only the content decides.
		String strMimeType = m_tika.detect(data, fileName);
		if (strMimeType == null)
			throw new MimeTypeException(
					"Could not get file extension from given data");
		List<String> lExtensions = MimeTypes.getDefaultMimeTypes()
				.forName(strMimeType).getExtensions();
		// we return one of them.
		if (lExtensions == null || lExtensions.size() < 1)
			throw new MimeTypeException(
					"Could not get file extension from given data");
		// A type can map to several extensions; the first listed one is taken without Tika's
		// leading dot, e.g. "pdf" for application/pdf.
		return lExtensions.get(0).replaceFirst("^\\.", "");
	}

	/**
	 * Same as the byte-array variant, but the type is detected from a stream instead of an array.
	 */
	public static String getFileExtension(InputStream data, String fileName)
			throws MimeTypeException, IOException {
		String strMimeType = m_tika.detect(data, fileName);
		if (strMimeType == null)
			throw new MimeTypeException(
					"Could not get file extension from given data");
		List<String> lExtensions = MimeTypes.getDefaultMimeTypes()
				.forName(strMimeType).getExtensions();
		// we return one of them.
		if (lExtensions == null || lExtensions.size() < 1)
			throw new MimeTypeException(
					"Could not get file extension from given data");
		return lExtensions.get(0).replaceFirst("^\\.", "");
	}

	/**
	 * 
	 * Builds the command to be run by GhostScript to render a page of a pdf document into a png file.
	 * 
	 * Pages number iPage will be put to a picture file named fDestFile.
	 * 
	 * @param fSourceFile
	 * 
	 * @param fDestFile
	 * 
	 * @param iPage
	 *            <b>starting from zero</b>
	 * 
	 * @return the command line for GhostScript to execute.
	 */
	static String[] getGhostScriptExecCommand(File fSourceFile,
			File fDestFile, int iPage) {
		String strGhostScriptPath = getGhostScriptExecPath();
		// GhostScript counts pages from 1 while iPage counts from 0, so page 0 is passed as
		// -dFirstPage=1 -dLastPage=1 to render exactly one page at 100 dpi as 24-bit png.
		String[] straGhostScriptCommand = { strGhostScriptPath, "-q",
				"-dQUIET", "-dPARANOIDSAFER", "-dBATCH", "-dNOPAUSE",
				"-dNOPROMPT", "-dMaxBitmap=500000000", "-dAlignToPixels=0",
				"-dGridFitTT=0", "-sDEVICE=png16m", "-r100x100",
				"-dFirstPage=" + (iPage + 1), "-dLastPage=" + (iPage + 1),
				"-sOutputFile=" + fDestFile.getPath(), fSourceFile.getPath() };
		StringBuilder strbCommandString4Debug = new StringBuilder();
		for (String strCommandPiece : straGhostScriptCommand) {
			// The pieces are joined with "^^" only for the log line, so arguments containing
			// spaces stay distinguishable; the returned array is used unchanged.
			strbCommandString4Debug.append(strCommandPiece).append("^^");
		}
		// remove last "^^"
		strbCommandString4Debug.replace(
				strbCommandString4Debug.length() - 2,
				strbCommandString4Debug.length(),
				"");
		Logger.getLogger(ThumbNailer.class.getName()).fine(
						"ThumbNailer: will perform exec command '"
								+ strbCommandString4Debug + "'");
		return straGhostScriptCommand;
	}

	/**
	 * Returns the GhostScript exec filepath as configured.
	 * 
	 * @return the complete path of the GhostScript exec file
	 */
	public static String getGhostScriptExecPath() {
		// Both getters read the first value of a multi-value key, so the setters remove old values
		// before adding to keep a single value.
		return m_thumbNailGenerationConfig.getFirstAsString("GhostScriptExecPath",
				new String[] {});
	}

	/**
	 * Returns the OpenOffice home dir as configured.
	 * 
	 * @return the OpenOffice home dir
	 */
	public static String getOOfficeHome() {
		return m_thumbNailGenerationConfig.getFirstAsString("OOfficeHome",
				new String[] {});
	}

	/**
	 * Main routine.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0 || (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help"))) {
			System.out.println("Usage: ThumbNailer [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-OOfficeHome <path>] [-ghostScriptExecPath <path>] [-t imageType] [-p pageCount] [-w nailWidth] [-cf configFile] sourceFile destFile");
			System.out.println("e.g. ThumbNailer -OOfficeHome /usr/lib/libreoffice -ghostScriptExecPath gs -t png -p 2 -w 300 bla.doc bla");
			System.out.println("     ThumbNailer -OOfficeHome /usr/lib/libreoffice -ghostScriptExecPath gs -startAsServer 8101");
			System.out.println();
			System.out.println("-startAsServer <port>       starts ThumbNailer as XMLRPC Service (handler 'ThumbNailerHandler') under a specific port of this machine");
			System.out.println("-startAsServerAsk4Shutdown <port>       starts ThumbNailer as XMLRPC Service under a specific port. Asks for shutdown");
			System.out.println("-OOfficeHome <path>     defines the location of the OpenOffice/LibreOffice home directory that should be used by ThumbNailer");
			System.out.println("-ghostScriptExecPath <path>     defines the location of the GhostScript executable that should be used by ThumbNailer, e.g. 'gs'");
			System.out.println("-t imageType                the type of the thumbNail that should be generated. All Java ImageIO types are supported. default: 'png'");
			System.out.println("-p pageCount                the number of pages ThumbNailer should generate images for. default: '1'");
			System.out.println("-w nailWidth                width of the generated thumbNail(s). default: 300");
			System.out.println("-cf configFile                a configFile the should be used. There, defaults are specified. default: 'config/ThumbNailerServiceConfig.conf'");
			System.out.println("-h or --help                displays this message.");
			System.out.println("sourceFile                  the file from which thumbNail(s) should be generated");
			System.out.println("-noLoggingConfig     no logging properties will be loaded. GarviVik will start with Java defaults.\n");
			System.out.println("destFile                    destination file - 'imageType' is appended as file suffix, in the case there should be more than one thumbNail generated, the filenames will be counted (e.g. 'bla_1.png')");
			return;
		}
		String strOOfficeHome = "";
		String strGhostScriptExecPath = "";
		int iServerPort = -1;
		boolean bAsk4ShutDown = false;
		String strImageType = IMAGE_TYPE;
		int iPageCount = 1;
		int iNailWidth = 300;
		String strSourceFile = "";
		String strDestFile = "";
		String strConfigFile = "";
		boolean bLogConfig = true;

		for (int i = 0; i < args.length; ++i) {
			String strArg = args[i];
			if (strArg.equals("-noLoggingConfig"))
				bLogConfig = false;
			else if (strArg.equals("-startAsServer"))
				iServerPort = Integer.parseInt(args[++i]);
			else if (strArg.equals("-startAsServerAsk4Shutdown")) {
				bAsk4ShutDown = true;
				iServerPort = Integer.parseInt(args[++i]);
			} else if (strArg.equals("-OOfficeHome"))
				strOOfficeHome = args[++i];
			else if (strArg.equals("-ghostScriptExecPath"))
				strGhostScriptExecPath = args[++i];
			else if (strArg.equals("-t"))
				strImageType = args[++i];
			else if (strArg.equals("-p"))
				iPageCount = Integer.parseInt(args[++i]);
			else if (strArg.equals("-w"))
				iNailWidth = Integer.parseInt(args[++i]);
			else if (strArg.equals("-cf"))
				strConfigFile = args[++i];
			else if (strSourceFile.equals(""))
				strSourceFile = args[i];
			else
				strDestFile = args[i];
		}

		if (bLogConfig)
			System.setProperty("java.util.logging.config.file", KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));

		ThumbNailer extractor;
		if (!strGhostScriptExecPath.trim().equals(""))
			extractor = new ThumbNailer(strOOfficeHome, strGhostScriptExecPath);
		else if (!strConfigFile.equals(""))
			extractor = new ThumbNailer(strConfigFile);
		else
			extractor = new ThumbNailer();

		if (iServerPort != -1) {
			// served as ThumbNailerServiceInterface: the thumbnails are written on this machine, the caller learns whether it worked
			ThumbNailerServiceInterface service = (strSource, strDestination, iPages, iWidth, strType) -> {
				List<Image> llThumbnails = extractor.generateThumbNails(new File(strSource), new File(strDestination), iPages, iWidth, SizeType.WIDTH, strType);
				return llThumbnails != null && !llThumbnails.isEmpty();
			};
			// the server runs on until the program ends (or <enter> is typed)
			iServerPort = DelightServerManager.startServer(iServerPort, true, null);
			Logger.getLogger(ThumbNailer.class.getName()).info("ThumbNailer service: " + DelightServerManager.addHandler(iServerPort, service, "ThumbNailerHandler", true));
			if (bAsk4ShutDown) {
				System.out.print("type <enter> to shutdown server");
				new BufferedReader(new InputStreamReader(System.in)).readLine();
				DelightServerManager.shutDownServer(iServerPort);
				ThumbNailer.shutDown();
			}
			return;
		}

		try {
			if (extractor.generateThumbNails(strSourceFile, strDestFile, iPageCount, iNailWidth, strImageType) != null)
				Logger.getLogger(ThumbNailer.class.getName()).info("thumbNail(s) for '" + strSourceFile + "' generated");
			else
				Logger.getLogger(ThumbNailer.class.getName()).warning("could not generate thumbNail(s) for '" + strSourceFile + "'");
		} finally {
			ThumbNailer.shutDown();
		}
	}

	/**
	 * Set the complete path of the ghostscript exec file.
	 * 
	 * Performs replace.
	 * 
	 * @param strGhostScriptExecPath
	 */
	public static void setGhostScriptExecPath(String strGhostScriptExecPath) {
		m_thumbNailGenerationConfig.remove("GhostScriptExecPath");
		m_thumbNailGenerationConfig.add("GhostScriptExecPath", strGhostScriptExecPath);
	}

	/**
	 * Sets the OpenOffice home dir and builds a new office manager for it.
	 * 
	 * Performs replace.
	 * 
	 * @param strOOfficeHome
	 */
	public static void setOOfficeHome(String strOOfficeHome) {
		// All state here is static, so changing the office home affects every ThumbNailer
		// instance.
		m_thumbNailGenerationConfig.remove("OOfficeHome");
		m_thumbNailGenerationConfig.add("OOfficeHome", strOOfficeHome);
		// no override during startup
		if (strOOfficeHome.trim().length() != 0)
			oofficeManagerConfig.setOfficeHome(strOOfficeHome);
		// we have to stop the running manager with the old office home. A new manager will have to be started.
		if (oofficeManager != null)
			oofficeManager.stop();
		// create a new manager to be started.
		oofficeManager = oofficeManagerConfig.buildOfficeManager();
	}

	/**
	 * After calling this method, the LibreOffice service will be shutdown.
	 * 
	 * @throws IOException
	 */
	public static void shutDown() throws IOException {
		shutDownOOfficeService();
	}

	public static void shutDownOOfficeService() {
		if (oofficeManager != null)
			oofficeManager.stop();
		// Clearing the converter makes generateThumbNails fall back to pdf and image files only.
		m_oofficeDocConverter = null;
	}

	/**
	 * Starts the office manager and creates the document converter.
	 * 
	 * @return true if the service was started.
	 */
	public static boolean startOOfficeService() {
		try {
			// If no manager was ever built, this throws NullPointerException, which is caught
			// below and reported as a failed start.
			oofficeManager.start();
			m_oofficeDocConverter = new OfficeDocumentConverter(oofficeManager);
			return true;
		} catch (Exception e) {
			Logger.getLogger(ThumbNailer.class.getName()).info(
					"failed to start OpenOffice service:\n" + e.getMessage());
			Logger.getLogger(ThumbNailer.class.getName()).fine(
					"failed to start OpenOffice service:\n"
							+ ExceptionUtils.createStackTraceString(e));
			// Stopping after a failed start leaves the converter null, so later calls see a
			// consistent "not running" state.
			shutDownOOfficeService();
			return false;
		}
	}

	/**
	 * can be set if documents should not be stretched in size to match thumbnail size.
	 */
	protected boolean m_bEnableImageStretch = true;

	/**
	 * logs warning to logger if OpenOffice is not running but PDF file was tried to be thumb-nailed (only once).
	 */
	protected boolean m_bOOfficeWarningShowed = false;

	/**
	 * Directory where the configuration file lies.
	 */
	String m_strConfigPath = DEFAULT_CONFIG_PATH;

	/**
	 * Standard constructor which loads the default LibreOffice/OpenOffice and GhostScript paths from the installation
	 * directory configuration.
	 * 
	 */
	public ThumbNailer() {
		this(DEFAULT_CONFIG_PATH);
	}

	/**
	 * Directly set the path of the configuration file to start the {@link ThumbNailer}.
	 * 
	 * @param strConfigFilePath
	 *            is the location of the ThumbNail configuration file.
	 */
	public ThumbNailer(String strConfigFilePath) {
		Logger.getLogger(getClass().getName())
				.info("ThumbNailer: loading config file defaults from '"
						+ strConfigFilePath
						+ "'");
		try {
			// The parent directory is kept, not the file path itself; a bare file name yields
			// null.
			m_strConfigPath = new File(strConfigFilePath).getParent();
			m_thumbNailGenerationConfig.loadFromFile(strConfigFilePath);
			String strOOfficeHomePath = getOOfficeHome();
			// Without an office home no manager is built, so the following start attempt fails and
			// only pdf and image files are handled.
			if (StringUtils.nullOrWhitespace(strOOfficeHomePath)) {
				Logger.getLogger(getClass().getName()).warning(
						"OpenOffice/LibreOffice path is not specified. Thumbnails can not be generated.");
			} else {
				setOOfficeHome(strOOfficeHomePath);
			}
		} catch (Exception ex) {
			// Any load or setup failure is rethrown unchecked, so construction fails rather than
			// yielding a half-configured instance.
			throw new ThumbNailerException(ex);
		}

		Logger.getLogger(getClass().getName()).info(
				"ThumbNailer: use OpenOffice '" + getOOfficeHome()
						+ "' and GhostScript '" + getGhostScriptExecPath() + "'");
		if (!startOOfficeService()) {

			Logger.getLogger(getClass().getName()).warning(
					"failed to start OpenOffice service. Only pdf and image files can be thumbnailed.");
		}

	}

	/**
	 * Constructor for using pre-set paths to OpenOffice and GhostScript.
	 * 
	 * @param strOOfficeHome
	 *            is the directory where the OpenOffice program is located.
	 * @param strGhostScriptExecPath
	 *            is the complete file-path the the GhostScript exec command.
	 */
	public ThumbNailer(String strOOfficeHome, String strGhostScriptExecPath) {
		Logger.getLogger(getClass().getName()).info(
				"ThumbNailer: use OpenOffice '" + strOOfficeHome
						+ "' and GhostScript '" + strGhostScriptExecPath + "'");
		setOOfficeHome(strOOfficeHome);
		setGhostScriptExecPath(strGhostScriptExecPath);
		// check OpenOffice service.
		if (!startOOfficeService()) {
			Logger.getLogger(getClass().getName()).warning(
					"failed to start OpenOffice service. Only pdf and image files can be thumbnailed.");
		}

	}

	/**
	 * Converts the given source image to a smaller size which can be used as a thumb nail.
	 * 
	 * @param image2scale
	 * @param iSize
	 * @param sizeType
	 * 
	 * @return an image which is scaled down to a suitable thumbnail dimension.
	 */
	Image createScaledImage(BufferedImage image2scale, int iSize,
			SizeType sizeType) {
		// get proportions for resize at height resp. width.
		int iWidth = -666, iHeight = -666;
		// use the larger dimension
		boolean bDontScale = false;
		// Portrait or square images are fitted by height unless WIDTH is requested; every other
		// case is fitted by width.
		if (image2scale.getHeight() >= image2scale.getWidth()
				&& sizeType != SizeType.WIDTH) {
			// no need to stretch small images unless stretching is enabled
			if (m_bEnableImageStretch || image2scale.getHeight() > iSize) {
				iHeight = iSize;
				// Integer arithmetic keeps the aspect ratio, e.g. a 300 wide by 600 high image
				// with iSize 100 becomes 50 by 100. A very thin image can round a side down to 0,
				// which BufferedImage rejects.
				iWidth = image2scale.getWidth() * iHeight
						/ image2scale.getHeight();
			} else
				bDontScale = true;
		} else {
			if (m_bEnableImageStretch || image2scale.getWidth() > iSize) {
				iWidth = iSize;
				iHeight = image2scale.getHeight() * iWidth
						/ image2scale.getWidth();
			} else
				bDontScale = true;
		}

		Image scaled;
		if (bDontScale) {
			scaled = image2scale;
			iWidth = image2scale.getWidth();
			iHeight = image2scale.getHeight();
		} else
			scaled = image2scale.getScaledInstance(iWidth, iHeight,
					java.awt.Image.SCALE_SMOOTH);
		// The RGB target has no alpha channel, so the white fill below becomes the background
		// behind transparent pixels.
		BufferedImage scaledAndNoAlpha = new BufferedImage(iWidth, iHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g4scaledAndNoAlpha = scaledAndNoAlpha.createGraphics();

		// to remove transparent backgrounds.
		g4scaledAndNoAlpha.setColor(Color.WHITE);
		g4scaledAndNoAlpha.fillRect(0, 0, iWidth, iHeight);

		g4scaledAndNoAlpha.drawImage(scaled, 0, 0, null);
		g4scaledAndNoAlpha.dispose();

		return scaledAndNoAlpha;
	}

	/**
	 * Converts the given source image to a smaller size which can be used as a thumb nail. Creates a new image file from a source
	 * image with the new params.
	 * 
	 * @param image2scale
	 * @param iSize
	 * @param sizeType
	 * @param strDestinationPath
	 *            where the new image will lie.
	 * @param strImageType
	 *            is one of the formats supported by ImageIO.
	 * @return the scaled image
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	Image createScaledImage(BufferedImage image2scale, int iSize,
			SizeType sizeType, String strDestinationPath, String strImageType)
			throws FileNotFoundException, IOException {
		Image image2Save = createScaledImage(image2scale, iSize, sizeType);
		if (strDestinationPath != null)
			try (FileOutputStream fosImage = new FileOutputStream(strDestinationPath)) {
				// The cast holds because the single-size overload always returns a BufferedImage.
				ImageIO.write((RenderedImage) image2Save, strImageType,
						fosImage);
			}
		return image2Save;
	}

	/**
	 * Set whether or not an image which is smaller than requested for a thumbnail shall be stretched up.
	 * 
	 * @param bEnableImageStretch
	 * @return the previous setting
	 */
	public boolean enableImageStrech(boolean bEnableImageStretch) {
		boolean bOld = m_bEnableImageStretch;
		this.m_bEnableImageStretch = bEnableImageStretch;
		return bOld;
	}

	/**
	 * Call the generateThumbNails() method with an image type of pdf. Then let this file lie after it is generated.
	 * <p>
	 * The converted pdf is written to the destination path with ".pdf" appended.
	 * 
	 * @param fSource
	 * @param fDestination
	 * @return the pdf file
	 */
	public File generatePdfFile(File fSource, File fDestination) {
		File fResultPdf = new File(fDestination.getAbsolutePath() + ".pdf");
		// Page count and size are unused when the type is "pdf".
		generateThumbNails(fSource, fDestination, 0, 0, null, "pdf");

		return fResultPdf;
	}

	/**
	 * Generate a thumbnail of an input byte array (as can be obtained from kafka client code.)
	 * 
	 * The input file can be of any format which can be converted to PDF.
	 * 
	 * @param data
	 * @param iMaxThumbnailDimension
	 * @return an {@link Image} preprocessed with one of the <code>createScaledImage</code> methods. To get the pdf version as a
	 *         {@link File}, use {@link #generatePdfFile(File, File)}.
	 * @throws IOException
	 * @throws MimeTypeException
	 * @throws NullPointerException
	 *             in case the given data is null
	 */
	public Image generateThumbNail(byte[] data, int iMaxThumbnailDimension)
			throws IOException, MimeTypeException {
		if (data == null)
			throw new NullPointerException("The raw data (bytes) given to create a thumbnail were null");

		// The temporary file is removed once the thumbnail has been generated.
		File dataFile = createFile(data, getFileExtension(data, null));

		Image image;
		try {
			image = generateThumbNail(dataFile, iMaxThumbnailDimension);
		} finally {
			dataFile.delete();
		}

		return image;
	}

	public Image generateThumbNail(File fSource, int iMaxThumbnailDimension)
			throws IOException {

		// Exactly one page is rendered and kept in memory, with no destination file.
		List<Image> llThumbnail = generateThumbNails(fSource, null, 1,
				iMaxThumbnailDimension,
				SizeType.MAX_DIMENSION, IMAGE_TYPE);
		if (llThumbnail != null && llThumbnail.size() > 0)
			return llThumbnail.get(0);
		return null;
	}

	/**
	 * Generate a thumbnail of an input byte array (as can be obtained from kafka client code.)
	 * 
	 * The input file can be of any format which can be converted to PDF.
	 * 
	 * @param fileName
	 * @param data
	 * @param iMaxThumbnailDimension
	 * @return an {@link Image} preprocessed with one of the <code>createScaledImage</code> methods.
	 * @throws MimeTypeException
	 * @throws IOException
	 */
	public Image generateThumbNail(String fileName, byte[] data,
			int iMaxThumbnailDimension) throws MimeTypeException, IOException {
		if (data == null)
			throw new NullPointerException("The raw data (bytes) given to create a thumbnail were null");

		File dataFile = createFile(data, getFileExtension(data, fileName));

		Image image;
		try {
			image = generateThumbNail(dataFile, iMaxThumbnailDimension);
		} finally {
			dataFile.delete();
		}

		return image;
	}

	/**
	 * Creates thumbnails of an image file or of the pages of a document.
	 * 
	 * @param fSource
	 *            - source file
	 * @param fDestination
	 *            - destination file
	 * @param iPages2Create
	 *            - number of pages
	 * @param iSize
	 *            - size (parameter used in Combination with {@link SizeType}).
	 * @param sizeType
	 *            - how to interpret iSize
	 * @param strImageType
	 *            - image file type; "pdf" only creates the pdf version of the document.
	 * @return the generated images, or null if none could be generated
	 */
	public List<Image> generateThumbNails(File fSource, File fDestination,
			int iPages2Create, int iSize, SizeType sizeType,
			String strImageType) {

		// check if we have to create the target directory
		if (fDestination != null && !fDestination.getAbsoluteFile().getParentFile().exists())
			fDestination.getAbsoluteFile().getParentFile().mkdirs();

		File fPdfFile = null;
		boolean sourceIsPdf = false;
		BufferedImage buffImage = null;
		LinkedList<Image> llImages = new LinkedList<Image>();
		try {
			// check if we have an image

			buffImage = ImageIO.read(fSource);
			// Anything ImageIO can decode is scaled directly, skipping conversion and GhostScript.
			if (buffImage != null) {
				if (fDestination != null) {
					String strDestPathSuffix = fDestination.getAbsolutePath()
							+ "." + strImageType;
					llImages.add(createScaledImage(
							buffImage,
							iSize,
							sizeType,
							strDestPathSuffix,
							strImageType));
					return llImages;
				} else {
					llImages.add(createScaledImage(buffImage, iSize, sizeType));
					return llImages;
				}
			} else {
				// Do we have a PDF?
				if (getFileExtension(getBytesFromFile(fSource),
						fSource.getName()).equals("pdf")) {
					fPdfFile = fSource;
					sourceIsPdf = true;
				} else {
					// use OpenOffice to convert non pdfs to pdf.
					if (m_oofficeDocConverter != null) {
						if (fDestination != null)
							fPdfFile = new File(
									fDestination.getCanonicalPath() + ".pdf");
						else if (strImageType.equals("pdf")) {
							// the pdf is put next to the source file.
							fPdfFile = new File(fSource.getCanonicalPath()
									+ ".pdf");
						} else
							fPdfFile = File.createTempFile(
									"thumbnailerSource",
									".pdf");
						m_oofficeDocConverter.convert(fSource, fPdfFile);
						// From here on fSource points at the converted pdf, which also changes the
						// path in the log messages below.
						fSource = fPdfFile;
					} else {
						if (!m_bOOfficeWarningShowed) {
							Logger.getLogger(getClass().getName())
									.
									warning(
											"OpenOffice service not up and running. Only pdf and image files can be thumbnailed.");
							m_bOOfficeWarningShowed = true;
						}
					}
				}
				// For "pdf" the converted file is the result, so null is returned even on success;
				// assigning fDestination has no effect outside this method.
				if (strImageType.equals("pdf")) {
					if (sourceIsPdf && fDestination != null)
						Files.copy(fPdfFile.toPath(), new File(fDestination.getCanonicalPath() + ".pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
					fDestination = fPdfFile;
					return null;
				}
				// Reached when the source is neither pdf nor image and no office service is
				// running.
				if (fPdfFile == null)
					return null;

				if (fDestination != null)
					return pdf2Image(fPdfFile, fDestination, iPages2Create,
							iSize, sizeType, strImageType);
				else
					return pdf2Image(fPdfFile, iPages2Create, iSize, sizeType);
			}
		} catch (OutOfMemoryError o) {
			// reaping of internal buffer to get memory back.
			if (buffImage != null)
				buffImage = null;
			// Dropping the image reference before requesting collection lets the decoded pixels be
			// freed after an OutOfMemoryError.
			System.gc();
			System.gc();

			Logger.getLogger(getClass().getName()).fine(
							"Could not generate thumbnail for '"
									+ fSource.getPath()
									+ "' because of : "
									+ ExceptionUtils.createStackTraceString(o));
			fDestination = null;
			return null;
		} catch (Throwable e) {
			Logger.getLogger(getClass().getName()).fine(
							"Could not generate thumbnail for '"
									+ fSource.getPath()
									+ "' because of : "
									+ ExceptionUtils.createStackTraceString(e));
			// All failures are logged at fine level only and end as a null result, never as an
			// exception.
			fDestination = null;
			return null;
		} finally {
			// remove created PDF to clean up space.
			if (!sourceIsPdf && fPdfFile != null && !strImageType.equals("pdf"))
				fPdfFile.delete();
		}
	}

	/**
	 * See {@link #generateThumbNails(File, File, int, int, SizeType, String)}.
	 * 
	 * @param strSourcePath
	 * @param strDestinationPath
	 * @param iPages2Create
	 * @param iThumbNailWidth
	 * @param strImageType
	 * @return the generated images, or null if none were generated.
	 * @throws IOException
	 */
	public List<Image> generateThumbNails(String strSourcePath,
			String strDestinationPath, int iPages2Create, int iThumbNailWidth,
			String strImageType) throws IOException {
		// This overload always interprets the size as width and turns an empty list into null.
		List<Image> llThumbnail = generateThumbNails(new File(strSourcePath),
				new File(strDestinationPath), iPages2Create, iThumbNailWidth,
				SizeType.WIDTH,
				strImageType);
		if (llThumbnail != null && llThumbnail.size() > 0)
			return llThumbnail;
		return null;
	}

	/**
	 * @return the allowed image stretch status as set by calling {@link #enableImageStrech(boolean)}.
	 */
	public boolean isImageStretchAllowed() {
		return m_bEnableImageStretch;
	}

	/**
	 * Renders the first pages of the given pdf with GhostScript and scales them to thumbnails.
	 * 
	 * Note that this is the primary generation method utilized by the ThumbNailer.
	 * 
	 * @param fPdfSource
	 * @param fDestination
	 * @param iPages2Create
	 * @param iSize
	 * @param sizeType
	 * @param strImageType
	 * @return the scaled page images.
	 * @throws Exception
	 */
	List<Image> pdf2Image(File fPdfSource, File fDestination,
			int iPages2Create,
			int iSize, SizeType sizeType, String strImageType)
			throws Exception {
		LinkedList<Image> llImages = new LinkedList<Image>();
		BufferedImage image2scale = null;
		String strDestPath = null;
		String strThumbFileName = null;
		try {
			if (fDestination != null)
				strDestPath = fDestination.getCanonicalPath();
			else {
				File tmpFile = File
						.createTempFile("thumbnailerTmpPic", strImageType);
				strDestPath = tmpFile.getCanonicalPath();
			}
			for (int i = 0; i < iPages2Create; i++) {
				// With several pages each gets an index, e.g. thumb_0.png, thumb_1.png; a single
				// page is thumb.png.
				if (iPages2Create > 1)
					strThumbFileName = strDestPath + "_" + i + "."
							+ strImageType;
				else
					strThumbFileName = strDestPath + "." + strImageType;
				File fThumb = new File(strThumbFileName);
				Logger.getLogger(this.getClass().getName()).
						fine(
								"Create thumbNail '"
										+ strThumbFileName
										+ "'");
				String[] straCommand = getGhostScriptExecCommand(fPdfSource,
						fThumb, i);
				TimeOutProcessStarter starter = new TimeOutProcessStarter();
				// The timeout is in milliseconds and grows with the page count, e.g. 3 pages give
				// 21500 per GhostScript run.
				starter.exec(20000 + iPages2Create * 500, false, true,
						straCommand);
				Logger.getLogger(getClass().getName()).fine(
						starter.getOutput());
				int iExitVal = starter.getProcess().exitValue();
				// A page that fails to render is skipped, so the list can hold fewer images than
				// requested.
				if (iExitVal == 0) {
					image2scale = ImageIO.read(fThumb);
					Image scaledImage;
					if (fDestination != null) {
						scaledImage = createScaledImage(image2scale,
								iSize,
								sizeType,
								strThumbFileName,
								strImageType);
					} else
						scaledImage = createScaledImage(image2scale,
								iSize,
								sizeType);
					llImages.add(
							scaledImage);
				}

				// Without a destination the rendered page is only needed in memory, so the file is
				// removed.
				if (fDestination == null || iExitVal != 0) {
					fThumb.delete();
				}
			}
		} catch (Exception e) {
			// Only the page being processed when the error occurred is removed; earlier pages stay
			// on disk.
			File thumbFile = new File(strThumbFileName);
			if (thumbFile.exists())
				thumbFile.delete();
			throw e;
		} finally {
			// Only the temporary base name file is removed here; with a destination nothing is
			// cleaned up.
			if (fDestination == null) {
				File tmpFile = new File(strDestPath);
				if (tmpFile.exists())
					tmpFile.delete();
				if (image2scale != null)
					image2scale = null;
			}
		}
		return llImages;
	}

	/**
	 * Use this method for in memory processing, without keeping any thumbnail files.
	 * 
	 * See {@link #pdf2Image(File, File, int, int, SizeType, String)}.
	 * 
	 * @param fPdfSource
	 * @param iPages2Create
	 * @param iSize
	 * @param sizeType
	 * @return the scaled page images.
	 * @throws Exception
	 */
	List<Image> pdf2Image(File fPdfSource, int iPages2Create, int iSize,
			SizeType sizeType) throws Exception {
		return pdf2Image(fPdfSource, null, iPages2Create, iSize, sizeType,
				IMAGE_TYPE);
	}

}
