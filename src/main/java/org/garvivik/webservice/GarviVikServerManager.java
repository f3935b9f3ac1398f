package org.garvivik.webservice;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.net.DelightServerManager;
import de.dfki.inquisitor.resources.ResourceUtilz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.logging.LogManager;

import org.garvivik.core.weaving.GarviVikClassWeaver;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class GarviVikServerManager {

  
  /**
   * If config/logging.properties is missing, it is first created from the ".reference" file next
   * to it.
   */
  public static void initializeLogging() throws SecurityException, FileNotFoundException, IOException {
    
    File fLogProps = new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("config/logging.properties"));
    
    // does this file exist? if yes, use it,
    // else, create it from the reference one
    if (!fLogProps.exists())
      FileUtilz.copyFile(new File(fLogProps.getAbsolutePath() + ".reference"), fLogProps);
    
    // Applies the configuration now. The system property makes later reinitialisation of the
    // LogManager read the same file.
    LogManager.getLogManager().readConfiguration(new FileInputStream(fLogProps));
    System.setProperty("java.util.logging.config.file",
        fLogProps.getAbsolutePath());
  }
  
  
  
  public static void main(String[] args) throws Exception {
    
    // Only the first argument is checked for help, and the check runs before anything is written
    // to disk.
    if ((args.length != 0 &&      // argument is given and
        (args[0].equals("-?") ||  // argument is: -?
         args[0].equals("-h") ||  // argument is: -h
         args[0].equals("--help"))))
    {
      System.out.println("Usage: GarviVikServerManager [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-luceneIndexPath <path>]");
      System.out.println("e.g. GarviVikServerManager -startAsServer 55555");
      System.out.println("     GarviVikServerManager -startAsServerAsk4Shutdown 55555");
      System.out.println();
      System.out.println("-startAsServer <port>       starts GarviVikService under a specific port");
      System.out.println("-startAsServerAsk4Shutdown <port>       starts GarviVikService under a specific port. Asks for shutdown");
      System.out.println("-luceneIndexPath <path>       specifies the path to the lucene index that should be used for searching. In the case this parameter is left, the configured index location(s) will be used");
      
      return;
    }
    
    /*
     * Working dir initialization and logging activation
     */
    
    // first of all, try to copy the default dyanqWorkingDir from the resources if it is not present
    ResourceUtilz.copyResources2Disk("/garvivikWorkingDirContent", KafkaRCPConstants.addKafkaBaseDir2RelativePath("."), false);
    // all the other files in config are set to their defaults
    KafkaRCP.copyReferenceConfigFiles(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config")));
    // this also initializes the logging properties (we need the dir for that)
    GarviVikServerManager.initializeLogging();
    // before the Lucene classes are first used
    GarviVikClassWeaver.weaveClasses();
    
    // The prompt is the default. Only -startAsServer switches it off.
    boolean 
        bAsk4ShutDown = true;
    
    int 
        iServerPort = -1;
   
    String
        strLuceneIndexPath = null;
    
    for (int i = 0; i < args.length; i++) {
      String strArg = args[i];
      
      if (strArg.equals("-startAsServer")) {
        bAsk4ShutDown = false;
        // Consumes the following argument. A missing value throws ArrayIndexOutOfBoundsException
        // and a non-numeric one throws NumberFormatException. Unknown arguments are ignored.
        iServerPort = new Integer(args[++i]); //next arg
      }
      else if (strArg.equals("-startAsServerAsk4Shutdown")) {
        iServerPort = new Integer(args[++i]); //next arg
      }
      else if (strArg.equals("-luceneIndexPath")) {
        i++;
        strLuceneIndexPath = args[i];
      }

    }
    
    if (strLuceneIndexPath != null) {
      new GarviVikServer(Collections.singletonList(strLuceneIndexPath), iServerPort);
    }
    else {
      new GarviVikServer(iServerPort);
    }
    
    
    // shuts down all servers when the JVM exits
    Runtime.getRuntime().addShutdownHook(new Thread(){
      @Override
      public void run(){
        DelightServerManager.shutDownAllServers();
      }
    });
    
    // With the prompt, <enter> shuts the servers down directly. The hook registered above also
    // runs when the JVM exits.
    if (bAsk4ShutDown) {
      System.out.print("type <enter> to shutdown server");
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
      reader.readLine();
      DelightServerManager.shutDownAllServers();
    }
  }
}
