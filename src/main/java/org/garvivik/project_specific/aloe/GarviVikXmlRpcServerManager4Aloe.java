/*
 * Command-line entry point that starts the search service as an XML-RPC server. On a help flag it
 * prints usage and returns. Otherwise it copies reference configuration files, weaves classes,
 * reads the port and an optional index path from the arguments, and creates the service handler. A
 * shutdown hook stops all servers; in ask mode, main also waits for Enter on the console and then
 * stops them.
 */
package org.garvivik.project_specific.aloe;

import de.dfki.inquisitor.net.DelightServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;

import org.garvivik.core.weaving.GarviVikClassWeaver;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class GarviVikXmlRpcServerManager4Aloe
{
	public static void main(String[] args) throws Exception
	{
		// Help is only recognised as the first argument.
		if (args.length != 0) if (args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help"))
		{
			System.out.println("Usage: GarviVikXmlRpcServerManager4Aloe [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-luceneIndexPath <path>]");
			System.out.println("e.g. GarviVikXmlRpcServerManager4Aloe -startAsServer 55555");
			System.out.println("     GarviVikXmlRpcServerManager4Aloe -startAsServerAsk4Shutdown 55555");
			System.out.println();
			System.out.println("-startAsServer <port>       starts GarviVikService as XMLRPC Service under a specific port");
			System.out.println("-startAsServerAsk4Shutdown <port>       starts GarviVikService as XMLRPC Service under a specific port. Asks for shutdown");
			System.out.println("-luceneIndexPath <path>       specifies the path to the lucene index that should be used for searching. In the case this parameter is left, the configured index location(s) will be used");
			return;
		}

		KafkaRCP.copyReferenceConfigFiles(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config")));
		GarviVikClassWeaver.weaveClasses(); // before the Lucene classes are first used

		// Stays -1 when neither start option is given and is passed to the handler as-is.
		int iServerPort = -1;

		// True unless -startAsServer appears, so with no start option at all the console prompt
		// still runs.
		boolean bAsk4ShutDown = true;
		String strLuceneIndexPath = null;
		// Each option consumes the next argument via ++i, unknown arguments are ignored, and a
		// later option overrides an earlier one. A missing value throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		for (int i = 0; i < args.length; i++)
		{
			String strArg = args[i];
			if (strArg.equals("-startAsServer"))
			{
				bAsk4ShutDown = false;
				// start garvivik xmlrpc server
				iServerPort = new Integer(args[++i]).intValue();
			} else if (strArg.equals("-startAsServerAsk4Shutdown"))
			{
				// start garvivik xmlrpc server + ask for shutdown from the console
				iServerPort = new Integer(args[++i]).intValue();
			} else if (strArg.equals("-luceneIndexPath"))
			{
				strLuceneIndexPath = args[++i];
			}
		}
		// With a path the handler gets a one-element list of index paths; without one it uses the
		// configured index locations.
		if (strLuceneIndexPath != null)
		{
			new GarviVikServiceHandlerAloeEventObserver(Collections.singletonList(strLuceneIndexPath), iServerPort);
		} else
		{
			new GarviVikServiceHandlerAloeEventObserver(iServerPort);
		}

		// The hook stops the servers when the JVM shuts down, e.g. on Ctrl+C, also in
		// -startAsServer mode where main never waits.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				DelightServerManager.shutDownAllServers();
			}
		});

		// readLine blocks until Enter or end of input; either one leads to the shutdown below.
		if (bAsk4ShutDown)
		{
			//ask for shut down on the console (enter)
			System.out.print("type <enter> to shutdown server");
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			reader.readLine();
			DelightServerManager.shutDownAllServers();
		}
	}
}
