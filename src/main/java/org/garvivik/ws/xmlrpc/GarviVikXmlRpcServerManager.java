package org.garvivik.ws.xmlrpc;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisition.net.XmlRpcServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.logging.LogManager;

import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * Starts the GarviVik service as XMLRPC server.
 * 
 */
public class GarviVikXmlRpcServerManager {
    
  /**
   * Initializes the logging by setting the system property for 
   * "java.util.logging.config.file" to the location of the file 
   * "./config/logging.properties".
   * 
   * @throws SecurityException
   * @throws FileNotFoundException
   * @throws IOException
   */
  protected static void initializeLogging() throws SecurityException, FileNotFoundException, IOException {
    // init logging system
    final File fLogProps = new File ( KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties") );
    // On first start the logging config is created from the ".reference" file next to it, so the
    // read below has a file to open.
    if ( ! fLogProps.exists() ) {
      FileUtilz.copyFile ( new File ( fLogProps.getAbsolutePath () + ".reference" ), fLogProps );
    }
    LogManager.getLogManager().readConfiguration( new FileInputStream ( fLogProps ) );
    // This is set after the configuration has been read, so it does not affect the read above;
    // later LogManager.readConfiguration() calls without arguments load the same file.
    System.setProperty("java.util.logging.config.file", fLogProps.getAbsolutePath());
  }
  
  /**
   * Entry point.
   * 
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // Only the first argument is checked for a help flag; help anywhere else is ignored by the
    // parser below.
    if (args.length != 0) {
      if (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help")) {
        System.out.println ( "Usage: GarviVikXmlRpcServerManager [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-luceneIndexPath <path>]");
        System.out.println ( "e.g. GarviVikXmlRpcServerManager -startAsServer 55555");
        System.out.println ( "     GarviVikXmlRpcServerManager -startAsServerAsk4Shutdown 55555");
        System.out.println ( );
        System.out.println ( "-startAsServer <port>       starts GarviVikService as XMLRPC Service under a specific port");
        System.out.println ( "-startAsServerAsk4Shutdown <port>       starts GarviVikService as XMLRPC Service under a specific port. Asks for shutdown");
        System.out.println ( "-luceneIndexPath <path>       specifies the path to the lucene index that should be used for searching. In the case this parameter is left, the configured index location(s) will be used");
        return;
      }
    }
    
    {
      // 1. create config files if non are available
      KafkaRCP.copyReferenceConfigFiles ( new File ( KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config") ) );
      
      // 2. init an instance of garvivik and start xml rpc sever
      int iServerPort = -1;
      // Defaults to prompting. Once -startAsServer has cleared it, a later
      // -startAsServerAsk4Shutdown does not set it again.
      boolean bAsk4ShutDown = true;
      String strLuceneIndexPath = null;
      String strServiceRDBMSPath = null;
      // Each flag takes its value from the next argument via ++i. A flag given as the last
      // argument throws ArrayIndexOutOfBoundsException, a non-numeric port throws
      // NumberFormatException, and unknown arguments are skipped.
      for (int i = 0; i < args.length; i++) {
        final String strArg = args[i];
        if (strArg.equals ( "-startAsServer" ))
        {
          bAsk4ShutDown = false;
          iServerPort = new Integer ( args [ ++i ] );
        } 
        else if (strArg.equals ( "-startAsServerAsk4Shutdown" ))
        {
          iServerPort = new Integer ( args [ ++i ] );
        } 
        else if (strArg.equals ( "-luceneIndexPath" ))
        {
          strLuceneIndexPath = args [ ++i ];
        } 
      }
      
      // iServerPort is still -1 when no port flag was given. Without -luceneIndexPath the
      // configured index locations apply, and without a port flag the configured port.
      if ( strLuceneIndexPath != null ) {
        new GarviVikServiceHandler( Collections.singletonList(strLuceneIndexPath), iServerPort );
      } else {
        new GarviVikServiceHandler( iServerPort == -1 ? Integer.MIN_VALUE : iServerPort );
      }
      // Stops the servers when the JVM exits (normal end, Ctrl-C, SIGTERM), including in
      // -startAsServer mode where main returns without prompting.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          XmlRpcServerManager.shutDownAllServers();
        }        
      });
      
      if ( bAsk4ShutDown ) {
        System.out.print ( "type <enter> to shutdown server" );
        final BufferedReader reader = new BufferedReader ( new InputStreamReader ( System.in ) );
        // Blocks until a line is entered; on end of input readLine returns null at once, so the
        // server shuts down immediately.
        reader.readLine ();
        XmlRpcServerManager.shutDownAllServers();
      }    
    }
  }

}
