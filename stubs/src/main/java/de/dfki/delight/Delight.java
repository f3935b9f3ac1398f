/*
 * Stand-in for de.dfki.delight (not served): the client side of Delight, a fluent builder of clients:
 * new Delight(config).connectingTo("http://host:port").usingApi("handlerName", Api.class) gives a proxy
 * of the interface whose calls go over XML-RPC (Apache XML-RPC 3.1.3, see de.dfki.util.xmlrpc.XmlRpc)
 * to the handler of that name at the server, as DelightServerManager.addHandler registered it.
 */
package de.dfki.delight;

import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.common.XmlRpcConnection;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Properties;

public class Delight {

  private final int m_iConnectionTimeout;

  private final int m_iReplyTimeout;

  private final String m_strUri;

  public Delight(Properties config) throws DelightException {
    this(timeout(config, DelightConfigFinder.CONNECTION_TIMEOUT), timeout(config, DelightConfigFinder.REPLY_TIMEOUT), null);
  }

  private Delight(int iConnectionTimeout, int iReplyTimeout, String strUri) {
    m_iConnectionTimeout = iConnectionTimeout;
    m_iReplyTimeout = iReplyTimeout;
    m_strUri = strUri;
  }

  private static int timeout(Properties config, String key) throws DelightException {
    if (config == null)
      throw new DelightException("no Delight configuration");
    String value = config.getProperty(key, "0").trim();
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new DelightException("configuration " + key + " is no number of milliseconds: " + value, e);
    }
  }

  /** @param strUri the server, e.g. http://localhost:8080 */
  public Delight connectingTo(String strUri) {
    return new Delight(m_iConnectionTimeout, m_iReplyTimeout, strUri);
  }

  /** @return a client of the api that calls the handler of that name at the server */
  public <T> T usingApi(String handlerName, Class<T> api) throws DelightException {
    if (m_strUri == null)
      throw new DelightException("no server given, call connectingTo first");
    if (!api.isInterface())
      throw new DelightException(api.getName() + " is no interface");
    try {
      XmlRpcConnection connection = new XmlRpcConnection(URI.create(m_strUri).toURL(), m_iConnectionTimeout, m_iReplyTimeout);
      return XmlRpc.createClient(api, handlerName, connection);
    } catch (MalformedURLException | IllegalArgumentException e) {
      throw new DelightException("bad server URI '" + m_strUri + "': " + e.getMessage(), e);
    }
  }
}
