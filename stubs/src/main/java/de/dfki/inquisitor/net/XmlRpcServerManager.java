/*
 * Stand-in for de.dfki.inquisitor.net (not served): the older form of DelightServerManager, a plain
 * XML-RPC server without web pages; it hands everything on to DelightServerManager.
 */
package de.dfki.inquisitor.net;

import java.net.URI;

public class XmlRpcServerManager {

  /** @return the port the server listens on (0 or below: any free port) */
  public static int startXmlRpcServer(int iPort) throws Exception {
    return DelightServerManager.startServer(iPort, true, null);
  }

  /** @param zeroConfType null: the handler is not announced in the network */
  public static URI addHandler(int iPort, Object handler, String handlerName, String zeroConfType) {
    return DelightServerManager.addHandler(iPort, handler, handlerName, zeroConfType == null);
  }

  public static void shutDownAllServers() {
    DelightServerManager.shutDownAllServers();
  }
}
