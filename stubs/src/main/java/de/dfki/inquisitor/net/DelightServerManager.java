/*
 * Stand-in for de.dfki.inquisitor.net (not served): runs Delight servers. A server is an embedded Jetty
 * 9.4 on one port: the XML-RPC endpoint (Apache XML-RPC 3.1.3's XmlRpcServlet with a handler mapping
 * onto the registered handler objects) answers POSTs on every path, a dispatcher servlet (the class
 * named at the start, mapped by its @WebServlet) serves the web pages. addHandler registers an object
 * under a name (methods are called as "name.method") and announces it in the network via jmdns, unless
 * the server only listens on the loopback address or bHideInNetwork is set.
 */
package de.dfki.inquisitor.net;

import de.dfki.util.xmlrpc.common.XmlRpcConnection;
import de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.ServiceInfo;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class DelightServerManager {

  /** servlet context attribute: the Map<String, Object> of handler names to handler objects */
  public static final String HANDLERS_ATTRIBUTE = DelightServerManager.class.getName() + ".handlers";

  private static final Logger LOG = Logger.getLogger(DelightServerManager.class.getName());

  private static final Map<Integer, RunningServer> s_port2Server = new ConcurrentHashMap<>();

  /** registers and unregisters network announcements one after the other, without blocking the caller */
  private static final ExecutorService s_announcer = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "Delight network announcer");
    thread.setDaemon(true);
    return thread;
  });

  private static class RunningServer {

    Server jetty;

    int port;

    String host;

    boolean onlyLocalhost;

    final Map<String, Object> handlers = new ConcurrentSkipListMap<>();

    final Map<String, XmlRpcHandler> rpcHandlers = new ConcurrentHashMap<>();

    final Map<String, ServiceInfo> announced = new ConcurrentHashMap<>();

    URI uri(String path) {
      return URI.create("http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + "/" + path);
    }
  }

  /**
   * Starts a server.
   *
   * @param iPort the port; 0 or below: any free port
   * @param bOnlyLocalhost true: the server only listens on the loopback address
   * @param dispatcherServletClassName the class of the servlet for the web pages (a DispatcherServlet),
   *          or null
   * @return the port the server listens on (if a server runs under the port already, that port)
   */
  public static synchronized int startServer(int iPort, boolean bOnlyLocalhost, String dispatcherServletClassName)
      throws Exception {
    if (iPort > 0 && s_port2Server.containsKey(iPort))
      return iPort;
    RunningServer server = new RunningServer();
    server.onlyLocalhost = bOnlyLocalhost;
    server.jetty = new Server();
    ServerConnector connector = new ServerConnector(server.jetty);
    connector.setPort(Math.max(iPort, 0));
    if (bOnlyLocalhost)
      connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
    server.jetty.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/");
    context.setAttribute(HANDLERS_ATTRIBUTE, server.handlers);
    String strWebPath = null;
    if (dispatcherServletClassName != null)
      strWebPath = addDispatcherServlet(context, dispatcherServletClassName);
    context.addServlet(new ServletHolder(new RpcServlet(server.rpcHandlers, strWebPath)), "/*");
    server.jetty.setHandler(context);
    try {
      server.jetty.start();
    } catch (Exception e) {
      server.jetty.stop();
      throw e;
    }
    server.port = connector.getLocalPort();
    server.host = bOnlyLocalhost ? InetAddress.getLoopbackAddress().getHostAddress() : networkAddress();
    s_port2Server.put(server.port, server);
    LOG.info("Delight server up under " + server.uri("") + (bOnlyLocalhost ? " (only local requests)" : ""));
    return server.port;
  }

  /** adds the servlet under the paths of its @WebServlet (default /web/*); @return its web path */
  private static String addDispatcherServlet(ServletContextHandler context, String className) throws ClassNotFoundException {
    Class<? extends Servlet> servletClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader())
        .asSubclass(Servlet.class);
    ServletHolder holder = new ServletHolder(servletClass);
    WebServlet webServlet = servletClass.getAnnotation(WebServlet.class);
    Set<String> paths = new LinkedHashSet<>();
    if (webServlet != null) {
      for (String pattern : webServlet.urlPatterns().length > 0 ? webServlet.urlPatterns() : webServlet.value())
        paths.add(pattern.startsWith("/") ? pattern : "/" + pattern);
      for (WebInitParam param : webServlet.initParams())
        holder.setInitParameter(param.name(), param.value());
      if (webServlet.loadOnStartup() >= 0)
        holder.setInitOrder(webServlet.loadOnStartup());
    }
    if (paths.isEmpty())
      paths.add("/web/*");
    MultipartConfig multipart = servletClass.getAnnotation(MultipartConfig.class);
    if (multipart != null)
      holder.getRegistration().setMultipartConfig(new MultipartConfigElement(multipart));
    for (String path : paths)
      context.addServlet(holder, path);
    String first = paths.iterator().next();
    return first.endsWith("/*") ? first.substring(0, first.length() - 1) : first;
  }

  /** this host's address in the network (the loopback address if there is none) */
  private static String networkAddress() {
    try {
      InetAddress local = InetAddress.getLocalHost();
      if (!local.isLoopbackAddress())
        return local.getHostAddress();
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
            if (address instanceof Inet4Address)
              return address.getHostAddress();
    } catch (IOException e) {
      // take the loopback address
    }
    return InetAddress.getLoopbackAddress().getHostAddress();
  }

  /**
   * Registers an object under a name at the server of the port; its public methods are then called as
   * "handlerName.method". An object registered under the name before is replaced.
   *
   * @param bHideInNetwork true: the handler is not announced in the network
   * @return the URI of the handler: http://host:port/handlerName
   */
  public static URI addHandler(int iPort, Object handler, String handlerName, boolean bHideInNetwork) {
    RunningServer server = s_port2Server.get(iPort);
    if (server == null)
      throw new IllegalStateException("no Delight server runs under port " + iPort);
    if (handlerName.isEmpty() || handlerName.contains(".") || handlerName.contains("/") || handlerName.contains(":"))
      throw new IllegalArgumentException("a handler name contains no '.', '/' or ':': " + handlerName);
    unannounce(server, handlerName);
    server.rpcHandlers.put(handlerName, XmlRpcHandlerFactory.createHandlerFor(handler));
    server.handlers.put(handlerName, handler);
    if (!bHideInNetwork && !server.onlyLocalhost)
      announce(server, handlerName, handler);
    LOG.fine("handler '" + handlerName + "' (" + handler.getClass().getName() + ") added under " + server.uri(handlerName));
    return server.uri(handlerName);
  }

  /** removes the object from every server it is registered at (null: nothing happens) */
  public static void removeHandler(Object handler) {
    if (handler == null)
      return;
    for (RunningServer server : s_port2Server.values())
      for (String name : new ArrayList<>(server.handlers.keySet()))
        if (server.handlers.get(name) == handler) {
          server.rpcHandlers.remove(name);
          server.handlers.remove(name);
          unannounce(server, name);
        }
  }

  public static synchronized void shutDownServer(int iPort) {
    RunningServer server = s_port2Server.remove(iPort);
    if (server == null)
      return;
    for (String name : server.handlers.keySet())
      unannounce(server, name);
    try {
      server.jetty.stop();
      LOG.info("Delight server under port " + iPort + " shut down");
    } catch (Exception e) {
      LOG.log(Level.WARNING, "shutting down the server under port " + iPort, e);
    }
  }

  /** shuts down all servers of this program and ends the network announcements */
  public static synchronized void shutDownAllServers() {
    for (Integer port : new ArrayList<>(s_port2Server.keySet()))
      shutDownServer(port);
    try {
      s_announcer.submit(DelightClientUtils::closeJmdns).get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      LOG.log(Level.FINE, "closing the network announcements", e);
    }
  }

  private static void announce(RunningServer server, String handlerName, Object handler) {
    Set<String> apis = new LinkedHashSet<>();
    for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass())
      for (Class<?> api : c.getInterfaces())
        apis.add(api.getName());
    Map<String, String> properties = Map.of(DelightClientUtils.PROPERTY_HANDLER, handlerName,
        DelightClientUtils.PROPERTY_PATH, "/" + handlerName, DelightClientUtils.PROPERTY_API, String.join(",", apis));
    ServiceInfo info = ServiceInfo.create(DelightClientUtils.SERVICE_TYPE, handlerName, server.port, 0, 0, properties);
    server.announced.put(handlerName, info);
    s_announcer.execute(() -> {
      try {
        DelightClientUtils.jmdns().registerService(info);
      } catch (IOException | RuntimeException e) {
        LOG.log(Level.WARNING, "cannot announce '" + handlerName + "' in the network", e);
      }
    });
  }

  private static void unannounce(RunningServer server, String handlerName) {
    ServiceInfo info = server.announced.remove(handlerName);
    if (info != null)
      s_announcer.execute(() -> {
        try {
          DelightClientUtils.jmdns().unregisterService(info);
        } catch (IOException | RuntimeException e) {
          LOG.log(Level.FINE, "cannot withdraw '" + handlerName + "' from the network", e);
        }
      });
  }

  /** the XML-RPC endpoint of a server: finds the handler by the part of the method name before the first '.' */
  private static class RpcServlet extends XmlRpcServlet {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, XmlRpcHandler> m_handlers;

    private final String m_strWebPath;

    RpcServlet(Map<String, XmlRpcHandler> handlers, String strWebPath) {
      m_handlers = handlers;
      m_strWebPath = strWebPath;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
      super.init(config);
      XmlRpcServletServer server = getXmlRpcServletServer();
      ((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(true);
      server.setTypeFactory(new XmlRpcConnection.SafeTypeFactory(server));
      server.setErrorLogger(new XmlRpcErrorLogger() {
        @Override
        public void log(String message, Throwable t) {
          LOG.log(Level.FINE, message, t);
        }

        @Override
        public void log(String message) {
          LOG.fine(message);
        }
      });
    }

    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() {
      return methodName -> {
        int iDot = methodName.indexOf('.');
        XmlRpcHandler handler = iDot < 0 ? null : m_handlers.get(methodName.substring(0, iDot));
        if (handler == null)
          throw new XmlRpcNoSuchHandlerException("No such handler: " + methodName);
        return handler;
      };
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      if (m_strWebPath != null)
        response.sendRedirect(m_strWebPath);
      else
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "XML-RPC endpoint: use POST");
    }
  }
}
