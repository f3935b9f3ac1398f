package org.garvivik.ws.xmlrpc;

import de.dfki.inquisition.net.XmlRpcClientUtils;
import de.dfki.inquisition.net.XmlRpcServerManager;
import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.common.XmlRpcConnection;
import de.dfki.util.xmlrpc.conversion.ParameterConverterRegistry;
import de.dfki.util.xmlrpc.converters.xstream.XStreamConverter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.ServiceInfo;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Searcher;

/**
 * All-in-one helper class for using the XmlRpc-Webservices of GarviVik. All it's
 * methods are static, so there's no need to instantiate this class. Instead use
 * the contained Utils to easily access all the GarviVik services. The
 * {@linkplain de.dfki.util.xmlrpc.converters.xstream.XStreamConverter} is
 * registered as default parameter converter.
 */

public class GarviVikServiceUtils {
	/** The Constant GarviVikServiceName. */
	public static final String GarviVikServiceName = "garviVikService";

	/** The Constant GarviVikServiceZeroConfType. */
	public static final String GarviVikServiceZeroConfType = GarviVikService.class
			.getName();

	/** The i server port. */
	protected static Integer m_iServerPort = null;

	static {
		try {
			ParameterConverterRegistry
					.setDefaultConverterClass(XStreamConverter.class);
			XmlRpc.useAutomaticNullMasking(true);
		} catch (Exception e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "", e);
		}
	}

	/**
	 * Gets the single GarviVikService running from the provided URI. The last
	 * path segment of the URI is used as handler name.
	 * 
	 * @param hostUri
	 *            the host uri
	 * 
	 * @return the garviVik service, {@code null} on a malformed URL
	 */
	public static GarviVikService getGarviVikService(URI hostUri) {
		try {
			String strHostUri = hostUri.toString();
			String strHandlerName = strHostUri
					.substring(strHostUri.lastIndexOf('/') + 1);

			return XmlRpc.createClient(GarviVikService.class, strHandlerName,
					XmlRpcConnection.connect(hostUri.toURL()));
		} catch (MalformedURLException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "Malformed URL", e);
		}

		return null;
	}

	/**
	 * Tries to discover all running GarviVik Service by using zeroconf/bonjour
	 * locator service
	 * {@link XmlRpcClientUtils#findNetworkServices(int, String, String[])}.
	 * 
	 * @param iTimeOutMillis
	 *            the maximal number of milliseconds to wait for responding
	 *            XmlRPC service.
	 * @return a HashMap of all found GarviVik Service with mapping URI to
	 *         {@link GarviVikService}. Can be empty if nothing was found or
	 *         {@code null} on a malformed service URL.
	 */
	public static Map<URL, GarviVikService> getGarviVikServices(int iTimeOutMillis) {
		try {

			HashMap<URL, GarviVikService> hsPublishURI2GarviVikService = new HashMap<URL, GarviVikService>();

			List<ServiceInfo> services = XmlRpcClientUtils.findNetworkServices(
					iTimeOutMillis, GarviVikServiceZeroConfType,
					new String[] {});
			for (ServiceInfo serviceInfo : services) {
				hsPublishURI2GarviVikService
						.put(new URL(serviceInfo.getURL()),
								XmlRpcClientUtils.createClient(
										GarviVikService.class, serviceInfo));
			}

			return hsPublishURI2GarviVikService;
		} catch (MalformedURLException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "Malformed URL", e);
		}

		return null;
	}

	/**
	 * Tries to discover the given GarviVik Service by trying to connect to the
	 * provided URIs. Without URIs, network discovery with a timeout of 2000
	 * milliseconds is used.
	 * 
	 * @param hostUris
	 *            provided URIs. They are of the from:
	 *            {@code http://localhost:2000/garviVikService}.
	 * @return a HashMap of all found GarviVik Service with mapping URI to
	 *         {@link GarviVikService}. Can be empty if nothing was found or
	 *         {@code null} on a malformed URL.
	 */
	public static Map<URL, GarviVikService> getGarviVikServices(URI... hostUris) {
		try {
			if (hostUris.length == 0) {
				return getGarviVikServices(2000);
			} else {
				HashMap<URL, GarviVikService> hsPublishURI2GarviVikService = new HashMap<URL, GarviVikService>();

				for (URI uri : hostUris) {
					hsPublishURI2GarviVikService.put(uri.toURL(),
							getGarviVikService(uri));
				}

				return hsPublishURI2GarviVikService;
			}

		} catch (MalformedURLException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "Malformed URL", e);
		}

		return null;
	}

	/**
	 * Gets the index set reader from a GarviVik Service.
	 * 
	 * @param garviVikService
	 *            an instance of the GarviVikService that holds a indexSet with the
	 *            provided id.
	 * @param strIndexSetID
	 *            the str index set id for which to get the IndexReader.
	 * @return the {@link IndexReader} if found, {@code null} otherwise.
	 */
	public static IndexReader getIndexSetReader(GarviVikService garviVikService,
			String strIndexSetID) {
		try {
			String strReaderUri = garviVikService
					.getIndexSetReaderURI(strIndexSetID);
			return getIndexSetReader(new URI(strReaderUri));
		} catch (URISyntaxException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "", e);
		}

		return null;
	}

	/**
	 * Gets the index set reader from the provided URI. The last path segment
	 * of the URI is used as handler name.
	 * 
	 * @param indexSetReaderHostUri
	 *            the index set reader host uri.
	 * @return the {@link IndexReader} if found, {@code null} otherwise.
	 */
	public static IndexReader getIndexSetReader(URI indexSetReaderHostUri) {
		try {
			String strHostUri = indexSetReaderHostUri.toString();
			String strHandlerName = strHostUri
					.substring(strHostUri.lastIndexOf('/') + 1);

			IndexReader remoteIndexReader = (IndexReader) XmlRpc
					.createClientForClass(IndexReader.class, strHandlerName,
							XmlRpcConnection.connect(indexSetReaderHostUri
									.toURL()));
			return remoteIndexReader;
		} catch (MalformedURLException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "Malformed URL", e);
		}

		return null;
	}

	/**
	 * Gets the index set searcher from a GarviVik Service.
	 * 
	 * @param garviVikService
	 *            an instance of the GarviVikService that holds a indexSet with the
	 *            provided id.
	 * @param strIndexSetID
	 *            the str index set id for which to get the IndexSearcher.
	 * 
	 * @return the {@link Searcher} if found, {@code null} otherwise.
	 */
	public static Searcher getIndexSetSearcher(GarviVikService garviVikService,
			String strIndexSetID) {
		try {
			String strSearcherUri = garviVikService
					.getIndexSetSearcherURI(strIndexSetID);
			return getIndexSetSearcher(new URI(strSearcherUri));
		} catch (URISyntaxException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "", e);
		}

		return null;
	}

	/**
	 * Gets the index set searcher from the provided URI. The last path segment
	 * of the URI is used as handler name.
	 * 
	 * @param indexSetSearcherHostUri
	 *            the index set searcher host uri.
	 * @return the {@link Searcher} if found, {@code null} otherwise.
	 */
	public static Searcher getIndexSetSearcher(URI indexSetSearcherHostUri) {
		try {
			String strHostUri = indexSetSearcherHostUri.toString();
			String strHandlerName = strHostUri
					.substring(strHostUri.lastIndexOf('/') + 1);

			Searcher remoteIndexSearcher = (Searcher) XmlRpc
					.createClientForClass(Searcher.class, strHandlerName,
							XmlRpcConnection.connect(indexSetSearcherHostUri
									.toURL()));
			return remoteIndexSearcher;
		} catch (MalformedURLException e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "Malformed URL", e);
		}

		return null;
	}

	/**
	 * Start plain dyna Q service server given just a port under which it should
	 * serve and the provided {@link GarviVikServiceHandler}.
	 * 
	 * @param iServerPort
	 *            the i server port
	 * @param serviceHandler
	 *            the service handler that should be register at the server.
	 * 
	 * @return the uri, {@code null} on error
	 */
	public static URI startGarviVikServiceServer(int iServerPort,
			GarviVikServiceHandler serviceHandler) {
		try {
			if (m_iServerPort != null) {
				throw new IllegalStateException(
						"there is already a garvivik service up and running under port "
								+ m_iServerPort);
			}

			XmlRpcServerManager.startXmlRpcServer(iServerPort);
			m_iServerPort = iServerPort;
			return XmlRpcServerManager.addHandler(iServerPort, serviceHandler,
					GarviVikServiceName, GarviVikServiceZeroConfType);
		} catch (Exception e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "", e);
		}

		return null;
	}

	/**
	 * Start a dyna Q service server with a {@link GarviVikServiceHandler} created
	 * from the default configuration, serving under the port of that handler.
	 * 
	 * @return the uri, {@code null} on error
	 */
	public static URI startGarviVikServiceServer() {
		try {
			if (m_iServerPort != null) {
				throw new IllegalStateException(
						"there is already a garvivik service up and running under port "
								+ m_iServerPort);
			}
			GarviVikServiceHandler serviceHandler = new GarviVikServiceHandler();
			XmlRpcServerManager.startXmlRpcServer(serviceHandler.m_servicePort);
			m_iServerPort = serviceHandler.m_servicePort;
			return XmlRpcServerManager.addHandler(
					serviceHandler.m_servicePort, serviceHandler,
					GarviVikServiceName, GarviVikServiceZeroConfType);
		} catch (Exception e) {
			Logger.getLogger(GarviVikServiceUtils.class.getName()).log(
					Level.SEVERE, "", e);
		}

		return null;
	}

	/**
	 * Stop dyna Q service server started by this class, if there is one.
	 */
	public static void stopGarviVikServiceServer() {
		if (m_iServerPort == null) {
			return;
		}

		XmlRpcServerManager.shutDownServer(m_iServerPort);
		m_iServerPort = null;
	}
}
