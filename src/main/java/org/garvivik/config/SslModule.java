package org.garvivik.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificates an SSL server shows and adds them to a key store file (the trust store of the SSL mail
 * connections).
 */
public class SslModule
{
	private String m_strHost;

	private int m_iPort;

	public SslModule(String strHost, int iPort)
	{
		m_strHost = strHost;
		m_iPort = iPort;
	}

	public String getDestinationString()
	{
		// Host and port joined by a colon, with no brackets around an IPv6 literal host.
		return m_strHost + ":" + m_iPort;
	}

	/** The server's certificate chain, taken without checking it: it is fetched so that the user can trust it. */
	public Certificate[] getCertificates() throws IOException
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// The trust manager accepts every chain, so the handshake also succeeds for a
			// self-signed or unknown certificate; otherwise such a chain could not be fetched at
			// all. With no key managers, no client certificate is offered.
			context.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String strAuthType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String strAuthType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} }, null);
			// The socket is closed after the chain has been read, also when the handshake fails.
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(m_strHost, m_iPort))
			{
				// The handshake runs before the session is read, so the session holds the peer's
				// certificates; a failed handshake ends in an IOException.
				socket.startHandshake();
				return socket.getSession().getPeerCertificates();
			}
		}
		catch (GeneralSecurityException e)
		{
			// Wrapped so that callers only have to handle IOException, the same as for connection
			// failures.
			throw new IOException(e);
		}
	}

	/**
	 * Adds the certificate to the key store file (created if missing), under the alias or, if it is null, under the
	 * certificate's subject.
	 */
	public void addCertificates(File keyStoreFile, char[] password, String strAlias, Certificate certificate)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A missing file gives an empty store, so the first certificate creates the file.
		if (keyStoreFile.exists())
			try (InputStream in = new FileInputStream(keyStoreFile))
			{
				keyStore.load(in, password);
			}
		else
			keyStore.load(null, password);
		// Without an alias, the certificate must be an X.509 certificate or the cast fails. An
		// entry under the same alias is replaced.
		keyStore.setCertificateEntry(strAlias != null ? strAlias : ((X509Certificate) certificate).getSubjectX500Principal().getName(), certificate);
		// The whole store is written back, so earlier entries and the added one end up in the file
		// together.
		try (OutputStream out = new FileOutputStream(keyStoreFile))
		{
			keyStore.store(out, password);
		}
	}
}
