package org.garvivik.util.images;

import de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

public class XmlRpcServerManager
{
    protected static WebServer          m_server;

	/**
	 * Shutdown the XmlRpc server (if existant) in an extra thread
	 */
	public static void shutDownXmlRpcServer()
	{
		if (m_server != null)
		{
				// Shutdown runs on its own thread so the caller does not block. This method
				// returns before the server has stopped.
				Thread shutDownThread = new Thread(new Runnable() {
					public void run()
					{
						m_server.shutdown();
						Logger.getLogger(XmlRpcServerManager.class.getName()).
										info("ThumbNailer XmlRpc server shutted down");
					}});
				shutDownThread.start();
		}
	}

	/**
	 * Start the XML RPC Server on the given port, serving the given ThumbNailer
	 * under the handler name 'ThumbNailerHandler'
	 * 
	 * @throws IOException when the server could not be created
	 */
	public static void startXmlRpcServer(int iServerPort, ThumbNailer thumbNailerHandler)
									throws IOException
	{
        Logger.getLogger(ThumbNailer.class.getName()).
        		info("Start ThumbNailer XML RPC service under port '" + iServerPort + "'");
		// This replaces m_server, so shutDownXmlRpcServer afterwards reaches only the most
		// recently started server.
		m_server = new WebServer(iServerPort);
		
		XmlRpcHandler handler = XmlRpcHandlerFactory.createHandlerFor(thumbNailerHandler);
			
		// Clients address methods as 'ThumbNailerHandler.<method>'.
		m_server.addHandler("ThumbNailerHandler", handler);

		Logger.getLogger(XmlRpcServerManager.class.getName()).info("...finished");
	}
}
