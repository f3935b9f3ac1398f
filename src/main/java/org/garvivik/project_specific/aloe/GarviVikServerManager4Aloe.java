/*
 * Command-line launcher that, unless the first argument asks for help, copies working-directory
 * resources and reference config files to disk, initializes logging and weaves classes, then
 * parses options and starts a service handler on the given port. If an index path is passed, the
 * handler gets just that one path; otherwise it is built from the port alone. A shutdown hook
 * stops all servers when the JVM exits, and in ask-for-shutdown mode the program also waits for
 * enter on standard input and then stops them.
 */
package org.garvivik.project_specific.aloe;

import de.dfki.inquisitor.net.DelightServerManager;
import de.dfki.inquisitor.resources.ResourceUtilz;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;

import org.garvivik.core.weaving.GarviVikClassWeaver;
import org.garvivik.webservice.GarviVikServerManager;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class GarviVikServerManager4Aloe {

    public static void main(String[] args) throws Exception {
        // print help?
        if (args.length == 0 || (!args[0].equals("-?") && !args[0].equals("-h") && !args[0].equals("--help"))) {
            ResourceUtilz.copyResources2Disk("/garvivikWorkingDirContent", KafkaRCPConstants
                    .addKafkaBaseDir2RelativePath("."), false);

            KafkaRCP.copyReferenceConfigFiles(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config")));
            GarviVikServerManager.initializeLogging();
            // Weaving must therefore stay before the handler is created below.
            GarviVikClassWeaver.weaveClasses(); // before the Lucene classes are first used
        }
        else {
            System.out.println("Usage: GarviVikServerManager4Aloe [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-luceneIndexPath <path>]");
            System.out.println("e.g. GarviVikServerManager4Aloe -startAsServer 55555");
            System.out.println("     GarviVikServerManager4Aloe -startAsServerAsk4Shutdown 55555");
            System.out.println();
            System.out.println("-startAsServer <port>       starts GarviVikService under a specific port");
            System.out.println("-startAsServerAsk4Shutdown <port>       starts GarviVikService under a specific port. Asks for shutdown");
            System.out.println("-luceneIndexPath <path>       specifies the path to the lucene index that should be used for searching. In the case this parameter is left, the configured index location(s) will be used");
            return;
        }
        
        // Stays -1 if neither start option is given, and is then passed on unchanged.
        int iServerPort = -1;
        // Only -startAsServer clears this, so calling with no options or with
        // -startAsServerAsk4Shutdown waits for enter.
        boolean bAsk4ShutDown = true;
        String strLuceneIndexPath = null;
        for (int i = 0; i < args.length; i++) {
            String strArg = args[i];
            if (strArg.equals("-startAsServer")) {
                bAsk4ShutDown = false;
                // args[++i] consumes the following argument as the value; a missing value throws
                // ArrayIndexOutOfBoundsException, a non-number NumberFormatException, and a
                // repeated option keeps its last value.
                iServerPort = new Integer(args[++i]);
            } else if (strArg.equals("-startAsServerAsk4Shutdown")) {
                iServerPort = new Integer(args[++i]);
            } else if (strArg.equals("-luceneIndexPath")) {
                strLuceneIndexPath = args[++i];
            }
        }

        if (strLuceneIndexPath != null)
            new GarviVikServiceHandlerAloeEventObserver(Collections.singletonList(strLuceneIndexPath), iServerPort);

        else
            new GarviVikServiceHandlerAloeEventObserver(iServerPort);
        
        
        // Registered after the handler exists, so servers are stopped even when the process ends
        // without the enter prompt.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                DelightServerManager.shutDownAllServers();
            }
        });
        if (bAsk4ShutDown) {
            System.out.print("type <enter> to shutdown server");
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            // Blocks until a line or end of input arrives on standard input.
            reader.readLine();
            DelightServerManager.shutDownAllServers();
        }
        
        
    }
}
