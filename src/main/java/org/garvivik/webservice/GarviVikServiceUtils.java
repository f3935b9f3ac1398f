package org.garvivik.webservice;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;
import de.dfki.inquisitor.net.DelightClientUtils;
import de.dfki.inquisitor.net.DelightServerManager;
import de.dfki.inquisitor.net.DispatcherServlet;

import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.ServiceInfo;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

public class GarviVikServiceUtils {

  /** name of the GarviVikService handler */
  public static final String garviVikServiceHandlerName = "service";
  
  /**
   * Dispatcher servlet, loaded on startup of the webapp context.
   */
  @WebServlet(urlPatterns = "web/*", loadOnStartup = 1, initParams={
      @WebInitParam(name="microMvnGroupId", value="org.garvivik"),
      @WebInitParam(name="microMvnArtifactId", value="webservice"),
      @WebInitParam(name="microMvnVersion", value="2.4-SNAPSHOT"),
      @WebInitParam(name="microMvnDelightVersion", value="3.0-fluent-SNAPSHOT")})
  @MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10) // 10 MB
  public static class GarviVikDispatcherServlet extends DispatcherServlet {
  
    private static final long serialVersionUID = -890723024720795729L;

  }

  
  /**
   * Port of the single server started by this class, or null when none runs. It allows at most one
   * server at a time.
   */
  protected static Integer
      m_iServerPort = null;
  
  /**
   * Creates a GarviVikService client
   * 
   * @param hostUri a GarviVikService server URI
   * 
   * @return a garviVikServer client
   */
  public static GarviVikService getGarviVikService(URI hostUri) {
    
    String strHostUri = hostUri.toString();
    
    Delight delight;
    try {
      delight = new Delight(DelightConfigFinder.getDefaultConfig());
      GarviVikService client = delight
          .connectingTo(strHostUri)
          .usingApi(garviVikServiceHandlerName, GarviVikService.class);
      return client;
    } catch (DelightException e) {
      Logger.getLogger(GarviVikServiceUtils.class.getName()).log(Level.SEVERE, "Error", e);
      // On a connection setup error, the caller gets null instead of an exception.
      return null;
    }
  }
  
  /**
   * Creates GarviVikService clients for the services found in the network
   * 
   * @return map of host urls to the GarviVikService client objects
   */
  public static Map<URL, GarviVikService> getGarviVikServices() {
    
    try {
      
      Map<URL, GarviVikService> hsPublishURI2GarviVikService = new HashMap<URL, GarviVikService>();
      
      // An empty result gives an empty map. If any URL is malformed, the whole call returns null.
      List<ServiceInfo> services = DelightClientUtils.findNetworkServices(garviVikServiceHandlerName);
      for (ServiceInfo serviceInfo : services) {
      
        String strURL = serviceInfo.getURLs()[0].replace(serviceInfo.getInetAddresses()[0].getHostAddress(), serviceInfo.getInetAddresses()[0] instanceof Inet4Address ? serviceInfo.getInetAddresses()[0].getHostAddress() : "[" + serviceInfo.getInetAddresses()[0].getHostAddress() + "]"); 
        // Services with the same URL overwrite each other.
        hsPublishURI2GarviVikService.put(new URL(strURL), 
            (GarviVikService) DelightClientUtils.createClient(GarviVikService.class, serviceInfo));
      }
      
      return hsPublishURI2GarviVikService;
      
      
    } catch (MalformedURLException e) {
      
      Logger.getLogger(GarviVikServiceUtils.class.getName()).log(Level.SEVERE, "Malformed URL", e);
      return null;
    }
  }

  /**
   * Creates GarviVikService clients for the given hostUris. If none is given, the services found in the network are used.
   * 
   * @return map of host urls to the GarviVikService client objects
   */
  public static Map<URL, GarviVikService> getGarviVikServices(URI... hostUris) {
    
    try {
    
      // No arguments means network discovery instead of an empty map.
      if (hostUris.length == 0) {
        return getGarviVikServices();
      }
      else {
  
        Map<URL, GarviVikService> hsPublishURI2GarviVikService = new HashMap<URL, GarviVikService>();
        
        for (URI uri : hostUris) {
          // A value is null if getGarviVikService failed for that host.
          hsPublishURI2GarviVikService.put(uri.toURL(), getGarviVikService(uri));
        }
        
        return hsPublishURI2GarviVikService;
      }
    
    } catch (MalformedURLException e) {
      
      Logger.getLogger(GarviVikServiceUtils.class.getName()).log(Level.SEVERE, "Malformed URL", e);
      return null;
    }
  }
  
  /**
   * Starts a server and registers the given handler under the name "service".
   * 
   * @param iServerPort the server port
   * @param serviceHandler a garviVikServer instance
   * @param bOnlyLocalhost whether only requests from this host are accepted
   * 
   * @return the URI of the registered handler, or null in case of an error
   */
  public static URI startGarviVikServiceServer(int iServerPort, GarviVikServer serviceHandler, boolean bOnlyLocalhost) {
    
    try {
      
      if (m_iServerPort != null) {
        // Thrown inside the try, so a second start is logged and returns null.
        throw new IllegalStateException("there is already a garvivik service up and running, under port " + m_iServerPort);
      }
      
      // The field is set before the handler is added. If adding the handler fails, it stays set
      // until stopGarviVikServiceServer is called.
      m_iServerPort = DelightServerManager.startServer(
          iServerPort, 
          bOnlyLocalhost,         // only accept requests from this host
          GarviVikDispatcherServlet.class.getName()     // the dispatcher servlet
          );
      
      
      return DelightServerManager.addHandler(
          m_iServerPort, 
          serviceHandler,
          garviVikServiceHandlerName,
          false);
      
    } catch (Exception e) {
      
      Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
          Level.SEVERE, "", e);
      return null;
    }
  }
  
  /**
   * Shuts down the running GarviVikService server, if any
   */
  public static void stopGarviVikServiceServer() {
    
    if (m_iServerPort == null)
      // OK, no server running
      return;
    
    DelightServerManager.shutDownServer(m_iServerPort);
    m_iServerPort = null;
  }
  
}
