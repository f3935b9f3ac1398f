package org.garvivik.ws.xmlrpc;

import de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * This class serves as entry point for the GarviVikService XML-RPC server.
 */
public class XmlRpcServerManager {

	protected static WebServer m_server;

	/**
	 * This is the main method of this class.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// With no arguments the program only prints usage and starts nothing.
		if ((args.length == 0) || args[0].equals("-?") || args[0].equals("-h")
			|| args[0].equals("--help")) {
			System.out.println("Usage: XmlRpcServerManager [-startAsServer <port>] [-startAsServerAsk4Shutdown <port>] [-luceneIndexPath <path>]");
			System.out.println("e.g. XmlRpcServerManager -startAsServer 55555");
			System.out.println("     XmlRpcServerManager -startAsServerAsk4Shutdown 55555");
			System.out.println();
			System.out.println("-startAsServer <port>       starts GarviVikService as XMLRPC Service under a specific port");
			System.out.println("-startAsServerAsk4Shutdown <port>       starts GarviVikService as XMLRPC Service under a specific port. Asks for shutdown");
			System.out.println("-luceneIndexPath <path>       specifies the path to the lucene index that should be used for searching. In the case this parameter is left, the configured index location(s) will be used");
		} else {
			// Internal variables
			int iServerPort = -1;
			boolean bAsk4ShutDown = false;
			
			String strLuceneIndexPath = null;

			// Parse arguments
			for (int i = 0; i < args.length; i++) {
				String strArg = args[i];
				if (strArg.equals("-startAsServer")) {
					// args[++i] consumes the next argument as the port. A missing value throws
					// ArrayIndexOutOfBoundsException, and a non-number throws
					// NumberFormatException. If an option is repeated, the last one wins, and
					// unknown arguments are ignored.
					iServerPort = new Integer(args[++i]);
				} else if (strArg.equals("-startAsServerAsk4Shutdown")) {
					bAsk4ShutDown = true;
					iServerPort = new Integer(args[++i]);
				} else if (strArg.equals("-luceneIndexPath")) {					
					strLuceneIndexPath = args[++i];
				} 
			}

			// Init garviVikService interface
			GarviVikServiceHandler garviVikService;
			// The handler is built even when no port is given. In that case main returns without
			// serving.
			if (strLuceneIndexPath != null) {
				garviVikService = new GarviVikServiceHandler(strLuceneIndexPath);
			} else {
				garviVikService = new GarviVikServiceHandler();
			}

			// Check if we need to startup a webservice
			if (iServerPort != -1) {

				// Startup of GarviVikService as web service
				XmlRpcServerManager.startXmlRpcServer(iServerPort, garviVikService);

				// Register shutdown Hook
				Runtime.getRuntime().addShutdownHook(new Thread() { 
					@Override
					public void run() { 
						XmlRpcServerManager.shutDownXmlRpcServer(); 
					} 
				});

				// If we shall ask for shutdown
				if (bAsk4ShutDown) {
					System.out.print("type <enter> to shutdown server");
					BufferedReader br = new BufferedReader(new InputStreamReader(
							System.in));
					br.readLine();
					// After enter the server is shut down here, and the shutdown hook calls
					// shutDownXmlRpcServer again when the JVM exits.
					XmlRpcServerManager.shutDownXmlRpcServer();
				}

			}
		}

	}

	/**
	 * Shuts down the GarviVikService XML_RPC web service.
	 */
	public static void shutDownXmlRpcServer() {

		// If we have a valid web server
		if (m_server != null) {

			// Shut down in a separate thread
			Thread shutDownThread = new Thread(new Runnable() {
				@Override
				public void run() {
					m_server.shutdown();
					Logger.getLogger(XmlRpcServerManager.class.getName()).info(
					"GarviVikService XmlRpc server shutted down");
				}
			});
			// The caller returns without waiting for the server to stop.
			shutDownThread.start();
		}

	}

	/**
	 * Starts the GarviVikService XML_RPC web service.
	 * 
	 * @param iServerPort
	 *          the server port to use for startup as webservice
	 * @param garviVikServiceHandler
	 *          the initialized garviVikServiceHandler to register
	 * @throws IOException
	 */
	public static void startXmlRpcServer(int iServerPort,
			GarviVikServiceHandler garviVikServiceHandler) throws IOException {
		Logger.getLogger(GarviVikServiceHandler.class.getName()).info(
				"Start GarviVikService XML RPC service under port '" + iServerPort
				+ "'");

		XmlRpcServerManager.m_server = new WebServer(iServerPort);
		XmlRpcHandler h = XmlRpcHandlerFactory.createHandlerFor(garviVikServiceHandler);
		// XML-RPC clients reach the handler's methods with the prefix "GarviVikServiceHandler.".
		XmlRpcServerManager.m_server.addHandler("GarviVikServiceHandler", h);
		Logger.getLogger(XmlRpcServerManager.class.getName()).info("...finished");
	}

}
