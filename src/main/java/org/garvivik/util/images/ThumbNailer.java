/*
 * Turns images, PDFs and office documents into scaled thumbnail images. generateThumbNails first
 * tries to decode the source with ImageIO and scales it directly. Otherwise it takes a PDF source,
 * or a PDF made by the shared OpenOffice converter, and hands it to pdf2Image, which runs
 * GhostScript once per page and scales each page. The GhostScript path, the OpenOffice home, the
 * office manager and the converter are static, so every instance shares them. Constructors run
 * setOOfficeHome before startOOfficeService, and shutDown stops the XML-RPC server and the office
 * service for all instances.
 */
package org.garvivik.util.images;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.processes.TimeOutProcessStarter;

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

public class ThumbNailer
{

    /**
     * Config file used by the no-argument constructor; it is resolved once, when the class loads.
     */
    public static final String                DEFAULT_CONFIG_PATH     = KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/ThumbNailerServiceConfig.conf");

    /**
     * Default output format, used by generateThumbNail, by the short pdf2Image overload and as the
     * -t default in main.
     */
    public static final String                IMAGE_TYPE              = "png";

    /**
     * Non-null only between a successful startOOfficeService and the next shutDownOOfficeService;
     * generateThumbNails tests it to decide whether office formats can be converted to PDF.
     */
    static OfficeDocumentConverter            m_oofficeDocConverter;

    protected static Thread                   m_shutDownHook          = null;

    /**
     * Key/value store shared by all instances, holding GhostScriptExecPath and OOfficeHome; the
     * getters read it and the setters replace entries in it.
     */
    static MultiValueConfiguration            m_thumbNailGenerationConfig   = new MultiValueConfiguration();

    static Tika                               m_tika                  = new Tika();

    /**
     * Rebuilt by every setOOfficeHome call and null until the first one, so startOOfficeService
     * before that fails inside its try block and reports false.
     */
    static OfficeManager                      oofficeManager;

    /**
     * Shared builder for the office manager. main sets its port while parsing arguments and
     * setOOfficeHome sets its home just before building, so a port set earlier takes effect at the
     * next setOOfficeHome.
     */
    static DefaultOfficeManagerConfiguration  oofficeManagerConfig    = new DefaultOfficeManagerConfiguration();

    /**
     * Writes the bytes to a new temp file whose suffix is the given extension, so the name-based
     * type check in generateThumbNails sees the same type that was detected from the bytes.
     */
    private static File createFile(byte[] resource, String fileExtension) throws IOException
    {
        File toReturn = File.createTempFile("thumbnailerSource", "." + fileExtension);
        FileOutputStream outputStream = new FileOutputStream(toReturn);
        outputStream.write(resource);
        outputStream.close();
        return toReturn;
    }

    /**
     * Reads the whole file into one array sized from File.length. read may deliver fewer bytes
     * than asked, so the loop advances offset until the array is full or read signals end of
     * stream with -1.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Array sizes are ints, so a file longer than Integer.MAX_VALUE bytes cannot be held and
        // is rejected before any allocation.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too large");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * This method tries to return the file extension of the given byte array,
     * without any frontline '.' character.
     * <br>
     * If the array does not represent an object with a file extension, an
     * exception will be thrown.
     * <br>
     * Be aware, that the files content will be parse to determine the file
     * type.
     *
     * @param bytes the byte array to determine the file extension for
     * @param fileName the path/name from which the type may have been given
     * @return the files extension as a string not starting with a '.' char.
     * @throws MimeTypeException if the extension could not be determined, or an
     *         error occurred while parsing the file.
     */
    public static String getFileExtension(byte[] bytes, String fileName) throws MimeTypeException
    {
        // fileName is passed through as Tika's name hint next to the content; the byte-only
        // generateThumbNail passes null here.
        String strMimeType = m_tika.detect(bytes, fileName);
        if (strMimeType == null)
        {
            throw new MimeTypeException("Could not get file extension from given data");
        }
        // Looks the detected type up in Tika's default registry; a type with no registered
        // extensions falls into the check below.
        List<String> lExtensions =
            MimeTypes.getDefaultMimeTypes().forName(strMimeType).getExtensions();

        if (lExtensions == null || lExtensions.size() < 1)
        {
            throw new MimeTypeException("Could not get file extension from given data");
        }

        // take the first element
        String strExtension = lExtensions.get(0);
        // Only the first registered extension is used, without a leading dot; generateThumbNails
        // compares this result against "pdf" to spot PDF sources.
        return strExtension.startsWith(".") ? strExtension.substring(1) : strExtension;
    }

    // builds the GhostScript command line that renders a single pdf page to a png file
    static String[] getGhostScriptExecCommand(File fSourceFile, File fDestFile, int iPage)
    {

        String strGhostScriptPath = getGhostScriptExecPath();

        // iPage is zero-based while GhostScript counts from 1, so page 0 becomes -dFirstPage=1
        // -dLastPage=1, and equal bounds render exactly one page. png16m writes 24-bit colour PNG
        // at 100x100 dpi.
        String[] straGhostScriptCommand = {
                                          strGhostScriptPath,
                                          "-q",
                                          "-dQUIET",
                                          "-dPARANOIDSAFER",
                                          "-dBATCH",
                                          "-dNOPAUSE",
                                          "-dNOPROMPT",
                                          "-dMaxBitmap=500000000",
                                          "-dAlignToPixels=0",
                                          "-dGridFitTT=0",
                                          "-sDEVICE=png16m",
                                          "-r100x100",
                                          "-dFirstPage=" + (iPage + 1),
                                          "-dLastPage=" + (iPage + 1),
                                          "-sOutputFile=" + fDestFile.getPath(),
                                          fSourceFile.getPath() };

        // Joins the pieces with '^^' only for the fine-level log, so arguments containing spaces
        // stay distinguishable.
        StringBuilder strbCommandString4Debug = new StringBuilder();
        for (String strCommandPiece : straGhostScriptCommand)
        {
            strbCommandString4Debug.append(strCommandPiece).append("^^");
        }
        // Cuts the two characters of the trailing '^^'; the array always has sixteen pieces, so
        // the builder is never shorter than two characters.
        strbCommandString4Debug.replace(strbCommandString4Debug.length() - 2,
                                        strbCommandString4Debug.length(),
                                        "");
        Logger.getLogger(ThumbNailer.class.getName()).fine("ThumbNailer: will perform exec command '"
                                                           + strbCommandString4Debug + "'");

        return straGhostScriptCommand;
    }

    /**
     * Returns the first value stored under GhostScriptExecPath, whether it came from the loaded
     * config file or from setGhostScriptExecPath.
     */
    public static String getGhostScriptExecPath()
    {
        return m_thumbNailGenerationConfig.getFirstAsString("GhostScriptExecPath");
    }

    /**
     * Returns the first value stored under OOfficeHome; the path constructor feeds it back into
     * setOOfficeHome.
     */
    public static String getOOfficeHome()
    {
        return m_thumbNailGenerationConfig.getFirstAsString("OOfficeHome");
    }

    /**
     * Scans the arguments left to right. Each option that takes a value consumes the next argument
     * via ++i. The first non-option becomes the source and any later one overwrites the
     * destination. A missing value raises ArrayIndexOutOfBoundsException and a non-numeric port,
     * page count or width raises NumberFormatException.
     */
    public static void main(String[] args) throws Exception
    {
        // No arguments, or a help flag in first position, only prints usage; no ThumbNailer is
        // built and the office service is never started.
        if (args.length == 0
            || (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help")))
        {
            System.out.println("Usage: ThumbNailer [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-OOfficeHome <path>] [-oOfficeServicePort <port>] [-t imageType] [-p pageCount] [-w nailWidth] [-cf configFile] sourceFile destFile");
            System.out.println("e.g. ThumbNailer -OOfficeHome soffice -oOfficeServicePort 8100 -ghostScriptExecPath gs -t png -p 2 -w 300 bla.doc bla.png");
            System.out.println("     ThumbNailer -OOfficeHome soffice -oOfficeServicePort 8100 -ghostScriptExecPath gs -startAsServer 8101");
            System.out.println();
            System.out.println("-startAsServer <port>       starts ThumbNailer as XMLRPC Service under a specific port");
            System.out.println("-startAsServerAsk4Shutdown <port>       starts ThumbNailer as XMLRPC Service under a specific port. Asks for shutdown");
            System.out.println("-OOfficeHome <path>     defines the location of the OpenOffice home directory that should be used by ThumbNailer. The default depends on your operating system");
            System.out.println("-oOfficeServicePort <port>  the port that should be used from the OpenOffice service, default is '8100'");
            System.out.println("-ghostScriptExecPath <path>     defines the location of the GhostScript executable that should be used by ThumbNailer, default: 'gs'");
            System.out.println("-t imageType                the type of the thumbNail that should be generated. All Java ImageIO types are supported. default: 'png'");
            System.out.println("-p pageCount                the number of pages ThumbNailer should generate images for. default: '1'");
            System.out.println("-w nailWidth                width of the generated thumbNail(s). default: 300");
            System.out.println("-cf configFile                a configFile the should be used. There, defaults are specified. default: 'config/ThumbNailGenerationConfig.conf'");
            System.out.println("-h or --help                displays this message.");
            System.out.println("sourceFile                  the file from which thumbNail(s) should be generated");
            System.out.println("-noLoggingConfig     no logging properties will be loaded. GarviVik will start with Java defaults.\n");   
            System.out.println("destFile                    destination file - file suffix will be substituted by 'imageType', in the case there should be more than one thumbNail generated, the filenames will be counted (e.g. 'bla_1.png')");
        }
        else
        {
            // Empty strings mean the option was not given; they decide below which constructor
            // runs.
            String strOOfficeHome = "";
            String strGhostScriptExecPath = "";
            // -1 means server mode is off; any port given switches main to the XML-RPC branch.
            int iServerPort = -1;
            boolean bAsk4ShutDown = false;
            String strImageType = IMAGE_TYPE;
            int iPageCount = 1;
            int iNailWidth = 300;
            String strSourceFile = "";
            String strDestFile = "";
            String strConfigFile = "";
            boolean bLogConfig = true;

            for (int i = 0; i < args.length; ++i)
            {
                String strArg = args[i];
                if (strArg.equals("-noLoggingConfig"))
                {
                    bLogConfig = false;
                }
                else if (strArg.equals("-startAsServer"))
                {
                    iServerPort = new Integer(args[++i]).intValue();
                }
                else if (strArg.equals("-startAsServerAsk4Shutdown"))
                {
                    bAsk4ShutDown = true;
                    iServerPort = new Integer(args[++i]).intValue();
                }
                else if (strArg.equals("-OOfficeHome"))
                {
                    strOOfficeHome = args[++i];
                }
                else if (strArg.equals("-ghostScriptExecPath"))
                {
                    strGhostScriptExecPath = args[++i];
                }
                else if (strArg.equals("-oOfficeServicePort"))
                {
                    // Applied to the shared builder at once, so the constructor's setOOfficeHome
                    // builds the manager with this port.
                    oofficeManagerConfig.setPortNumber(new Integer(args[++i]).intValue());
                }
                else if (strArg.equals("-t"))
                {
                    strImageType = args[++i];
                }
                else if (strArg.equals("-p"))
                {
                    iPageCount = new Integer(args[++i]).intValue();
                }
                else if (strArg.equals("-w"))
                {
                    iNailWidth = new Integer(args[++i]).intValue();
                }
                else if (strArg.equals("-cf"))
                {
                    strConfigFile = args[++i];
                }
                else if (strSourceFile.equals(""))
                {
                    strSourceFile = args[i];
                }
                else
                {
                    strDestFile = args[i];
                }
            }

            // Sets the logging properties path before any ThumbNailer is built, so it is set
            // before the constructor writes its first log lines.
            if (bLogConfig)
                System.setProperty("java.util.logging.config.file", KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
            
            ThumbNailer extractor = null;
            try
            {
                // Chooses by precedence: an explicit GhostScript path wins, paired with
                // -OOfficeHome even if that is empty; otherwise -cf; otherwise the default config
                // file. -cf is ignored when -ghostScriptExecPath is given.
                if (!strGhostScriptExecPath.trim().equals(""))
                    extractor = new ThumbNailer(strOOfficeHome, strGhostScriptExecPath);
                else if (!strConfigFile.equals(""))
                    extractor = new ThumbNailer(strConfigFile);
                else
                    extractor = new ThumbNailer();

                // Server mode hands the instance to XmlRpcServerManager and returns. With
                // -startAsServerAsk4Shutdown, main first blocks until a line is read from standard
                // input; either way the finally block then runs shutDown.
                if (iServerPort != -1)
                {
                    XmlRpcServerManager.startXmlRpcServer(iServerPort, extractor);

                    if (bAsk4ShutDown)
                    {
                        System.out.print("type <enter> to shutdown server");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                        reader.readLine();
                    }
                    return;
                }

                // The String wrapper returns null both for a failure and for an empty list, so
                // either case is logged as a warning.
                if (extractor.generateThumbNails(strSourceFile,
                                                 strDestFile,
                                                 iPageCount,
                                                 iNailWidth,
                                                 strImageType) != null)
                {
                    Logger.getLogger(ThumbNailer.class.getName()).info("thumbNail(s) for '"
                                                                       + strSourceFile
                                                                       + "' generated");
                }
                else
                {
                    Logger.getLogger(ThumbNailer.class.getName()).warning("could not generate thumbNail(s) for '"
                                                                          + strSourceFile
                                                                          + "'");
                }
            }
            finally
            {
                // Runs on every exit from the try, server mode included, and stops the static
                // services that all instances share.
                ThumbNailer.shutDown();
            }
        }
    }

    /**
     * Removing first leaves the new path as the only value under the key, so getFirstAsString
     * returns it.
     */
    public static void setGhostScriptExecPath(String strGhostScriptExecPath)
    {
        m_thumbNailGenerationConfig.remove("GhostScriptExecPath");
        m_thumbNailGenerationConfig.add("GhostScriptExecPath", strGhostScriptExecPath);
    }

    /**
     * Stores the home, stops any running manager and builds a fresh one that is not started;
     * startOOfficeService must follow before conversions work again.
     */
    public static void setOOfficeHome(String strOOfficeHome)
    {
        m_thumbNailGenerationConfig.remove("OOfficeHome");
        m_thumbNailGenerationConfig.add("OOfficeHome", strOOfficeHome);
        // A blank home is still stored in the configuration but not applied, so the builder keeps
        // the home it already had.
        if (strOOfficeHome.trim().length() != 0)
            oofficeManagerConfig.setOfficeHome(strOOfficeHome);
        // (re)set the officeManager
        if (oofficeManager != null)
            oofficeManager.stop();
        oofficeManager = oofficeManagerConfig.buildOfficeManager();
    }

    /**
     * Stops the XML-RPC server, then the office service; both are static, so this affects every
     * ThumbNailer in the JVM.
     */
    public static void shutDown() throws IOException
    {
        XmlRpcServerManager.shutDownXmlRpcServer();
        shutDownOOfficeService();
    }

    /**
     * Clearing the converter makes generateThumbNails skip the OpenOffice branch until
     * startOOfficeService succeeds again.
     */
    public static void shutDownOOfficeService()
    {
        if (oofficeManager != null)
            oofficeManager.stop();
        m_oofficeDocConverter = null;
    }

    /**
     * Starts the manager built by setOOfficeHome and wraps it in a converter. On any exception,
     * including a null manager, it logs the message at info and the stack trace at fine, stops the
     * service and returns false. Callers then handle only image and PDF sources.
     */
    public static boolean startOOfficeService()
    {
        try
        {
            oofficeManager.start();
            m_oofficeDocConverter = new OfficeDocumentConverter(oofficeManager);
            return true;
        }
        catch (Exception e)
        {
            Logger.getLogger(ThumbNailer.class.getName()).info("failed to start OpenOffice service:\n"
                                                               + e.getMessage());
            Logger.getLogger(ThumbNailer.class.getName()).fine("failed to start OpenOffice service:\n"
                                                               + ExceptionUtils.createStackTraceString(e));
            ThumbNailer.shutDownOOfficeService();
            return false;
        }
    }

    /**
     * When false, an image whose fitted side is already no larger than the target size keeps its
     * size instead of being enlarged.
     */
    protected boolean              m_bEnableImageStretch = true;

    /**
     * Starts as the default config file path; the path constructor replaces it with that file's
     * parent directory.
     */
    String                         m_strConfigPath       = DEFAULT_CONFIG_PATH;

    public ThumbNailer()
    {
        this(DEFAULT_CONFIG_PATH);
    }

    /**
     * Loads settings from the file into the shared configuration, builds the office manager from
     * the loaded home and tries to start it. A load failure is rethrown wrapped in
     * ThumbNailerException. A failed office start only logs a warning, so image and PDF
     * thumbnailing stay usable.
     */
    public ThumbNailer(String strConfigFilePath)
    {
        Logger.getLogger(this.getClass().getName())
              .info("ThumbNailer: loading config file defaults from '" + strConfigFilePath + "'");
        try
        {
            // getParent returns null for a bare file name that has no directory part.
            m_strConfigPath = new File(strConfigFilePath).getParent();

            m_thumbNailGenerationConfig.loadFromFile(strConfigFilePath);

            // Feeds the loaded home through the setter so the office manager is built for it;
            // loading the file alone builds no manager.
            setOOfficeHome(getOOfficeHome());
        }
        catch (Exception ex)
        {
            throw new ThumbNailerException(ex);
        }

        Logger.getLogger(this.getClass().getName())
              .info("ThumbNailer: use OpenOffice '" + getOOfficeHome()
                    + " and GhostScript '" + getGhostScriptExecPath() + "'");
        if (!startOOfficeService())
        {
            Logger.getLogger(this.getClass().getName())
                  .warning("failed to start OpenOffice service. Only pdf and image files can be thumbnailed.");
        }
    }

    /**
     * Takes both tool locations directly and reads no config file. setOOfficeHome comes first
     * because it builds the manager that startOOfficeService starts.
     */
    public ThumbNailer(String strOOfficeHome, String strGhostScriptExecPath)
    {
        Logger.getLogger(this.getClass().getName())
              .info("ThumbNailer: use OpenOffice '" + strOOfficeHome
                    + " and GhostScript '" + strGhostScriptExecPath + "'");

        setOOfficeHome(strOOfficeHome);
        setGhostScriptExecPath(strGhostScriptExecPath);
        if (!startOOfficeService())
        {
            Logger.getLogger(this.getClass().getName())
                  .warning("failed to start OpenOffice service. Only pdf and image files can be thumbnailed.");
        }
    }

    /**
     * Fits one side to iSize, keeping the aspect ratio, and flattens the result onto a white RGB
     * canvas. MAX_DIMENSION fits the longer side, and the height for square images; WIDTH always
     * fits the width. Example: a 1000x2000 image at iSize 300 becomes 150x300 with MAX_DIMENSION
     * and 300x600 with WIDTH.
     */
    Image createScaledImage(BufferedImage image2scale, int iSize, SizeType sizeType)
    {
        int iWidth = -666;
        int iHeight = -666;
        boolean bDontScale = false;

        // shall the height be fitted to size? (aspect preserved)
        if (image2scale.getHeight() >= image2scale.getWidth()
            && sizeType != SizeType.WIDTH)
        {
            // shall the image be stretched to fit to size? No? Is the height of
            // the image to small?
            if (!m_bEnableImageStretch && image2scale.getHeight() <= iSize)
            {
                bDontScale = true;
            }
            else
            {
                // make image fit to size
                iHeight = iSize;
                // Multiplies before dividing so the ratio is not lost to integer division. The
                // result is truncated: 333x2000 at 300 gives 99900/2000 = 49.
                iWidth = (int)(image2scale.getWidth() * iHeight / image2scale.getHeight());
            }
        }
        // make sized side fit
        else
        {
            // shall the image be stretched to width size? no? Is the width to
            // small?
            if (!m_bEnableImageStretch && image2scale.getWidth() <= iSize)
            {
                bDontScale = true;
            }
            else
            {
                // make width fit
                iWidth = iSize;
                // Same rule with the width fitted: 1600x900 at 300 gives 900*300/1600 = 168.
                iHeight = (int)(image2scale.getHeight() * iWidth / image2scale.getWidth());
            }
        }

        Image scaled;
        // Unscaled images keep their own dimensions, so the canvas below matches them exactly.
        if (bDontScale)
        {
            scaled = image2scale;
            iWidth = image2scale.getWidth();
            iHeight = image2scale.getHeight();
        }
        else
        {
            // perform the scaling
            scaled = image2scale.getScaledInstance(iWidth, iHeight, Image.SCALE_SMOOTH);
        }

        // make transparent background white
        BufferedImage scaledAndNoAlpha = new BufferedImage(iWidth,
                                                           iHeight,
                                                           BufferedImage.TYPE_INT_RGB);
        Graphics2D g4scaledAndNoAlpha = scaledAndNoAlpha.createGraphics();

        // Filling first matters because the RGB canvas has no alpha channel; pixels the drawn
        // image leaves transparent show this fill.
        g4scaledAndNoAlpha.setColor(Color.WHITE);
        g4scaledAndNoAlpha.fillRect(0, 0, iWidth, iHeight);
        g4scaledAndNoAlpha.drawImage(scaled, 0, 0, null);

        // Releases the graphics context. The returned value is always a BufferedImage, which is
        // why the saving overload can cast it to RenderedImage.
        g4scaledAndNoAlpha.dispose();

        return scaledAndNoAlpha;
    }

    /**
     * Scales like the three-argument version and, when a path is given, also writes the result
     * there in strImageType format; the stream is closed even if writing throws.
     */
    Image createScaledImage(BufferedImage image2scale,
                                   int iSize,
                                   SizeType sizeType,
                                   String strDestinationPath,
                                   String strImageType)
        throws FileNotFoundException, IOException
    {
        Image image2Save = createScaledImage(image2scale, iSize, sizeType);
        if (strDestinationPath != null)
        {
            FileOutputStream outStream = new FileOutputStream(strDestinationPath);
            try
            {
                ImageIO.write((RenderedImage)image2Save,
                              strImageType,
                              outStream);
            }
            finally
            {
                outStream.close();
            }
        }

        return image2Save;
    }

    /**
     * Returns the previous setting, so a caller can restore it later.
     */
    public boolean enableImageStrech(boolean bEnableImageStretch)
    {
        boolean bOld = m_bEnableImageStretch;
        m_bEnableImageStretch = bEnableImageStretch;

        return bOld;
    }

    /**
     * Requests "pdf" output from generateThumbNails; that path returns before any scaling, so the
     * zero size and null size type are never used. The result path is computed up front as the
     * destination plus ".pdf", whatever the conversion outcome.
     */
    public File generatePdfFile(File fSource, File fDestination)
    {
        File fResultPdf = new File(fDestination.getAbsolutePath() + ".pdf");
        this.generateThumbNails(fSource, fDestination, 0, 0, null, "pdf");
        return fResultPdf;
    }

    /**
     * Writes the bytes to a temp file named with the extension detected from the content alone,
     * then thumbnails that file with its longer side fitted to iMaxThumbnailDimension.
     */
    public Image generateThumbNail(byte[] data, int iMaxThumbnailDimension) throws IOException, MimeTypeException{
        if (data == null)
        {
            throw new NullPointerException("The raw data (bytes) given to create a thumbnail were null");
        }
        File dataFile = createFile(data, ThumbNailer.getFileExtension(data, null));
        return generateThumbNail(dataFile, iMaxThumbnailDimension);
    }
    
    /**
     * A null destination makes generateThumbNails render one page through temp files and return
     * the image in memory; a null or empty list becomes null.
     */
    public Image generateThumbNail(File fSource, int iMaxThumbnailDimension) throws IOException
    {
        List<Image> llThumbnail = generateThumbNails(fSource, null, 1, iMaxThumbnailDimension, SizeType.MAX_DIMENSION, IMAGE_TYPE);
        if (llThumbnail == null || llThumbnail.size() <= 0)
        {
            return null;
        }
        return llThumbnail.get(0);
    }
    
    /**
     * Same as the byte-only overload, except Tika may also use fileName when detecting the type.
     */
    public Image generateThumbNail(String fileName, byte[] data, int iMaxThumbnailDimension) throws MimeTypeException, IOException {
        if (data == null)
        {
            throw new NullPointerException("The raw data (bytes) given to create a thumbnail were null");
        }
        File dataFile = createFile(data, ThumbNailer.getFileExtension(data, fileName));
        return generateThumbNail(dataFile, iMaxThumbnailDimension);
    }

    // if fDestination is null, the pictures will be generated as temp files,
    // that will be deleted afterwards
    public List<Image> generateThumbNails(File fSource,
                                 File fDestination,
                                 int iPages2Create,
                                 int iSize,
                                 SizeType sizeType,
                                 String strImageType)
    {
        // Creates missing parent directories so the later writes to paths derived from the
        // destination can succeed.
        if (fDestination != null)
        {
            if (!fDestination.getAbsoluteFile().getParentFile().exists())
            {
                fDestination.getAbsoluteFile().getParentFile().mkdirs();
            }
        }

        // Declared outside the try because the finally block reads them to decide whether a
        // generated PDF must be deleted.
        File fPdfFile = null;
        boolean sourceIsPdf = false;
        BufferedImage buffImage = null;

        List<Image> llImages = new LinkedList<Image>();
        try
        {
            // ImageIO.read returns null, rather than throwing, for data no installed reader
            // understands; that null routes the source to the PDF and OpenOffice branches.
            buffImage = ImageIO.read(fSource);
            if (buffImage != null)
            {
                // is the source already a supported image - convert it to the
                // image type and/or resize it
                if (fDestination != null)
                {
                    // The image type becomes the file suffix, so destination "out" with "png"
                    // writes out.png.
                    String strDestPathSuffix = fDestination.getAbsolutePath()
                                               + "." + strImageType;
                    llImages.add(this.createScaledImage(buffImage,
                                                        iSize,
                                                        sizeType,
                                                        strDestPathSuffix,
                                                        strImageType));
                } else {
                    llImages.add(this.createScaledImage(buffImage,
                                                        iSize,
                                                        sizeType));
                }
                return llImages;
            }
            else if (getFileExtension(getBytesFromFile(fSource), fSource.getName()).equals("pdf"))
            {
                // sourceIsPdf keeps the caller's own file out of the deletion in the finally
                // block.
                fPdfFile = fSource;
                sourceIsPdf = true;
            }
            // fallback: OpenOffice
            else if (m_oofficeDocConverter != null)
            {
                if (fDestination != null)
                {
                    fPdfFile = new File(fDestination.getCanonicalPath() + ".pdf");
                }
                else
                {
                    if (strImageType.equals("pdf")) {    
                        fPdfFile = new File(fSource.getCanonicalPath() + ".pdf");
                    }
                    else {
                        fPdfFile = File.createTempFile("thumbnailerSource",
                        ".pdf");
                    }
                } 
                m_oofficeDocConverter.convert(fSource, fPdfFile);
                // From here on the converted PDF is the source, so later log messages name it.
                fSource = fPdfFile;
            } else {
                // With no converter fPdfFile stays null, so the method ends with a null result
                // below.
                Logger.getLogger(this.getClass().getName()).warning("OpenOffice service not up and running. Only pdf and image files can be thumbnailed.");
            }

            // PDF output never returns images. A given PDF is copied to the destination plus
            // ".pdf"; a converted one already lies at that path or next to the source.
            if (strImageType.equals("pdf")) {
                if (sourceIsPdf && fDestination != null)
                {
                    byte[] pdfBytes = getBytesFromFile(fPdfFile);
                    FileOutputStream pdfOut = new FileOutputStream(fDestination.getCanonicalPath() + ".pdf");
                    try
                    {
                        pdfOut.write(pdfBytes);
                    }
                    finally
                    {
                        pdfOut.close();
                    }
                }
                fDestination = fPdfFile;
                return null;
            }
            // With a destination, pages are written next to it; without one, pdf2Image works
            // through temp files and only returns the images.
            if (fPdfFile != null)
            {
                if (fDestination != null)
                    return pdf2Image(fPdfFile,
                                     fDestination,
                                     iPages2Create,
                                     iSize,
                                     sizeType,
                                     strImageType);
                else
                    return pdf2Image(fPdfFile, iPages2Create, iSize, sizeType);
            } else {
                return null;
            }

        }
        catch (OutOfMemoryError o)
        {
            if (buffImage != null)
                buffImage = null;

            System.gc();
            System.gc();

            Logger.getLogger(this.getClass().getName()).fine("Could not generate thumbnail for '"
                                                             + fSource.getPath()
                                                             + "' because of : "
                                                             + ExceptionUtils.createStackTraceString(o));
            fDestination = null;
            return null;
        }
        catch (Throwable e)
        {
            Logger.getLogger(this.getClass().getName()).fine("Could not generate thumbnail for '"
                                                             + fSource.getPath()
                                                             + "' because of : "
                                                             + ExceptionUtils.createStackTraceString(e));
            fDestination = null;
            return null;
        }
        finally
        {
            

            // Also runs after every early return and after a caught error, so a PDF converted from
            // an office document is removed even when rendering failed.
            if (!sourceIsPdf                // source was not a given pdf
                && fPdfFile != null         // there was a pdf generated
                && !strImageType.equals("pdf"))         // the user don't want to have a pdf as a result

            {
                // then delete the generated pdf if it's not the given pdf itself !!!!
                fPdfFile.delete();
            }
        }
    }

    /**
     * Convenience form used by main. It fits the width to iThumbNailWidth and turns an empty
     * result into null, so callers need test only for null.
     */
    public List<Image> generateThumbNails(String strSourcePath,
                                 String strDestinationPath,
                                 int iPages2Create,
                                 int iThumbNailWidth,
                                 String strImageType) throws IOException
    {
        List<Image> llThumbnail = generateThumbNails(new File(strSourcePath),
                                                    new File(strDestinationPath),
                                                    iPages2Create,
                                                    iThumbNailWidth,
                                                    SizeType.WIDTH,
                                                    strImageType);
        if (llThumbnail == null || llThumbnail.size() <= 0)
        {
            return null;
        }
        return llThumbnail;
    }

    public boolean isImageStretchAllowed()
    {
        return m_bEnableImageStretch;
    }

    /**
     * Renders pages 0 to iPages2Create-1 with one GhostScript run each and scales every page that
     * rendered. Several pages get an index in the name: destination "out", png, 3 pages gives
     * out_0.png, out_1.png and out_2.png, while a single page gives out.png. A page whose run
     * exits non-zero is skipped, so the list may hold fewer images than pages.
     */
    List<Image>  pdf2Image(File fPdfSource, File fDestination, int iPages2Create, int iSize, SizeType sizeType, String strImageType) throws Exception
    {
        LinkedList<Image> llImages = new LinkedList<Image>();
        BufferedImage image2scale = null;
        String strDestPath = null;
        String strThumbFileName = null;

        try
        {
            if (fDestination != null)
                strDestPath = fDestination.getCanonicalPath();
            else
            {
                // Without a destination, the temp file only reserves a unique base name. Its
                // suffix has no dot, and pages are written to that name plus "." and the type, so
                // the reserved file itself is deleted in the finally block.
                File tmpFile = File.createTempFile("thumbnailerTmpPic", strImageType);
                strDestPath = tmpFile.getCanonicalPath();
            }

            for (int i = 0; i < iPages2Create; ++i)
            {
                if (iPages2Create > 1)
                    strThumbFileName = strDestPath + "_" + i + "." + strImageType;
                else
                    strThumbFileName = strDestPath + "." + strImageType;
                File fThumb = new File(strThumbFileName);
                Logger.getLogger(this.getClass().getName()).fine("Create thumbNail '"
                                                                 + strThumbFileName
                                                                 + "'");
                // Use Ghostscript to Create the thumbnail from the document and
                // save it to the thumbNail destination
                String[] straCommand = getGhostScriptExecCommand(fPdfSource, fThumb, i);
                TimeOutProcessStarter starter = new TimeOutProcessStarter();
                // The time limit grows with the page count: 20000 + iPages2Create*500, so three
                // pages give 21500 for each run.
                starter.exec(20000 + iPages2Create * 500, false, true, straCommand);
                Logger.getLogger(this.getClass().getName()).fine(starter.getOutput());
                int iExitVal = starter.getProcess().exitValue();

                // Only a page rendered with exit status zero is read back and scaled; with a
                // destination, the scaled image replaces GhostScript's file under the same name.
                if (iExitVal == 0)
                {
                    image2scale = ImageIO.read(fThumb);
                    
                    Image scaledImage;
                    if (fDestination != null) {
                         scaledImage = this.createScaledImage(image2scale,
                                                              iSize,
                                                              sizeType,
                                                              strThumbFileName,
                                                              strImageType);
                    } else {
                        scaledImage = this.createScaledImage(image2scale,
                                                             iSize,
                                                             sizeType);
                    }
                    llImages.add(scaledImage);
                }

                // take care of the disk usage - images are quite hefty!
                if (fDestination == null || iExitVal != 0)
                    fThumb.delete();
            }
            
        }
        catch (Exception e)
        {
            // Removes the partly written file of the current page before the exception goes back
            // to generateThumbNails, which logs it and returns null.
            File thumbFile = new File(strThumbFileName);
            if (thumbFile.exists())
                thumbFile.delete();
            throw e;
        }
        finally
        {
            // delete the temp file, it is not needed anymore
            if (fDestination == null)
            {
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
     * No destination and the default image type, so results exist only in memory.
     */
    List<Image> pdf2Image(File fPdfSource, int iPages2Create, int iSize, SizeType sizeType) throws Exception {
        return pdf2Image(fPdfSource, null, iPages2Create, iSize, sizeType, IMAGE_TYPE);
    }

    /**
     * Selects the side createScaledImage fits to the requested size.
     */
    public enum SizeType
    {
        MAX_DIMENSION, WIDTH
    }

}
