// Stand-in for de.dfki.inquisitor (not served): copies a resource folder from the classpath (a dir or a jar) to disk.
package de.dfki.inquisitor.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;

public class ResourceUtilz
{
	/**
	 * Copies the content of a resource folder on the classpath (e.g. "/garvivikWorkingDirContent") into the target dir, with
	 * its sub folders. The folder may lie in a dir or in a jar on the classpath; if several classpath entries have it, all are
	 * copied (for a file that is in several, the first found is taken). An existing file is only replaced if bOverwrite is set.
	 * 
	 * @return the number of files written
	 */
	public static int copyResources2Disk(String strResourceDir, String strTargetDir, boolean bOverwrite) throws IOException
	{
		String strResourcePath = strResourceDir.replaceAll("^/+|/+$", "");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) classLoader = ResourceUtilz.class.getClassLoader();

		File fTargetDir = new File(strTargetDir);
		HashSet<File> hsWritten = new HashSet<File>();
		Enumeration<URL> resourceUrls = classLoader.getResources(strResourcePath);
		while (resourceUrls.hasMoreElements())
		{
			URL resourceUrl = resourceUrls.nextElement();
			URLConnection connection = resourceUrl.openConnection();
			if (connection instanceof JarURLConnection)
			{
				connection.setUseCaches(false);
				JarURLConnection jarConnection = (JarURLConnection) connection;
				String strPrefix = jarConnection.getEntryName() == null ? "" : jarConnection.getEntryName().replaceAll("/+$", "") + "/";
				try (JarFile jarFile = jarConnection.getJarFile())
				{
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements())
					{
						JarEntry entry = entries.nextElement();
						if (!entry.getName().startsWith(strPrefix) || entry.getName().length() == strPrefix.length()) continue;
						File fTarget = new File(fTargetDir, entry.getName().substring(strPrefix.length()));
						if (entry.isDirectory())
							fTarget.mkdirs();
						else if (!hsWritten.contains(fTarget) && (bOverwrite || !fTarget.exists()))
						{
							try (InputStream in = jarFile.getInputStream(entry))
							{
								FileUtils.copyInputStreamToFile(in, fTarget);
							}
							hsWritten.add(fTarget);
						}
					}
				}
			}
			else if ("file".equals(resourceUrl.getProtocol()))
			{
				try
				{
					copyDir(new File(resourceUrl.toURI()), fTargetDir, bOverwrite, hsWritten);
				}
				catch (URISyntaxException e)
				{
					throw new IOException("bad resource URL " + resourceUrl, e);
				}
			}
			else
				throw new IOException("cannot list resource folder " + resourceUrl);
		}
		return hsWritten.size();
	}



	static void copyDir(File fSourceDir, File fTargetDir, boolean bOverwrite, HashSet<File> hsWritten) throws IOException
	{
		File[] faChildren = fSourceDir.listFiles();
		if (faChildren == null) return;
		fTargetDir.mkdirs();
		for (File fChild : faChildren)
		{
			File fTarget = new File(fTargetDir, fChild.getName());
			if (fChild.isDirectory())
				copyDir(fChild, fTarget, bOverwrite, hsWritten);
			else if (!hsWritten.contains(fTarget) && (bOverwrite || !fTarget.exists()))
			{
				FileUtils.copyFile(fChild, fTarget);
				hsWritten.add(fTarget);
			}
		}
	}
}
