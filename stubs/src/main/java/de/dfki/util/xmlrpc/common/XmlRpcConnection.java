/*
 * Stand-in for de.dfki.util.xmlrpc.common (not served): a connection to an XML-RPC server URL, handed
 * on to Apache XML-RPC 3.1.3's XmlRpcClient (HTTP POST). Both ends use the XML-RPC extensions (nil,
 * i8, float) but never Java-deserialize a received value (see SafeTypeFactory).
 */
package de.dfki.util.xmlrpc.common;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.NodeSerializer;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;

public class XmlRpcConnection {

  public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 10000;

  private final URL m_url;

  private final XmlRpcClient m_client = new XmlRpcClient();

  /** a connection with the default connection timeout and no reply timeout */
  public static XmlRpcConnection connect(URL url) {
    return new XmlRpcConnection(url, DEFAULT_CONNECTION_TIMEOUT_MILLIS, 0);
  }

  public static XmlRpcConnection create(String url) throws MalformedURLException {
    return connect(new URL(url));
  }

  /** @param replyTimeoutMillis 0: wait for the reply as long as it takes */
  public XmlRpcConnection(URL url, int connectionTimeoutMillis, int replyTimeoutMillis) {
    m_url = url;
    XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    config.setServerURL(url);
    config.setEnabledForExtensions(true);
    config.setConnectionTimeout(connectionTimeoutMillis);
    config.setReplyTimeout(replyTimeoutMillis);
    m_client.setConfig(config);
    m_client.setTypeFactory(new SafeTypeFactory(m_client));
  }

  /** calls the XML-RPC method (e.g. "handler.method") with the XML-RPC values given */
  public Object call(String methodName, Object... params) throws XmlRpcException {
    return m_client.execute(methodName, params);
  }

  @Override
  public String toString() {
    return m_url.toString();
  }

  /** Apache XML-RPC's type factory without the "serializable" (Java serialization) and "dom" parsers. */
  public static class SafeTypeFactory extends TypeFactoryImpl {

    public SafeTypeFactory(XmlRpcController controller) {
      super(controller);
    }

    @Override
    public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri, String localName) {
      if (XmlRpcWriter.EXTENSIONS_URI.equals(uri)
          && (SerializableSerializer.SERIALIZABLE_TAG.equals(localName) || NodeSerializer.DOM_TAG.equals(localName)))
        return null; // unknown type: the parser rejects the message
      return super.getParser(config, context, uri, localName);
    }
  }
}
