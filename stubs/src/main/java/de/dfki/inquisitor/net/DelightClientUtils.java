/*
 * Stand-in for de.dfki.inquisitor.net (not served): finding Delight services in the local network
 * (multicast DNS through jmdns 3.4.1; DelightServerManager announces every handler of a server that is
 * not only local as a "_delight._tcp.local." service with the properties handler, path and api) and
 * making clients for them. The system property delight.mdns.address chooses the network address jmdns
 * works on (default: jmdns's choice), delight.discoveryTimeout how long a search waits (ms, default 3000).
 */
package de.dfki.inquisitor.net;

import de.dfki.util.xmlrpc.XmlRpc;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DelightClientUtils {

  public static final String SERVICE_TYPE = "_delight._tcp.local.";

  public static final String PROPERTY_HANDLER = "handler";

  public static final String PROPERTY_PATH = "path";

  public static final String PROPERTY_API = "api";

  private static final Logger LOG = Logger.getLogger(DelightClientUtils.class.getName());

  private static JmDNS s_jmdns;

  /** the one jmdns instance of this program, made on first use */
  static synchronized JmDNS jmdns() throws IOException {
    if (s_jmdns == null) {
      String strAddress = System.getProperty("delight.mdns.address");
      s_jmdns = strAddress == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(strAddress));
    }
    return s_jmdns;
  }

  static synchronized void closeJmdns() {
    if (s_jmdns == null)
      return;
    try {
      s_jmdns.close();
    } catch (IOException e) {
      LOG.log(Level.FINE, "closing jmdns", e);
    }
    s_jmdns = null;
  }

  /** @return the services found in the network that serve a handler of this name (empty if none) */
  public static List<ServiceInfo> findNetworkServices(String handlerName) {
    List<ServiceInfo> result = new ArrayList<>();
    try {
      for (ServiceInfo info : jmdns().list(SERVICE_TYPE, Long.getLong("delight.discoveryTimeout", 3000L)))
        if (handlerName.equals(info.getPropertyString(PROPERTY_HANDLER)) && info.getInetAddresses().length > 0)
          result.add(info);
    } catch (IOException e) {
      LOG.log(Level.WARNING, "network service discovery failed", e);
    }
    return result;
  }

  /** a client of the api for the handler the service info announces */
  public static <T> T createClient(Class<T> api, ServiceInfo serviceInfo) {
    return XmlRpc.createClient(api, serviceInfo.getPropertyString(PROPERTY_HANDLER),
        serviceInfo.getInetAddresses()[0].getHostAddress(), serviceInfo.getPort());
  }
}
