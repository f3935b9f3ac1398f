// Stand-in for de.dfki.inquisitor (not served): helpers for files (also the older de.dfki.inquisition.file.FileUtils).
package de.dfki.inquisitor.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

public class FileUtilz
{
	/** Writes whole object graphs with their classes, so that file2ObjectJsonIO gives back objects of the same classes. */
	static final XStream XSTREAM = new XStream();
	static
	{
		XSTREAM.addPermission(AnyTypePermission.ANY);
		XSTREAM.registerConverter(new JdkInternalCollectionConverter(XSTREAM.getMapper()));
		XSTREAM.registerConverter(new JdkInternalMapConverter(XSTREAM.getMapper()));
	}



	/** True for the JDK's non-public collection classes (Arrays.asList, List.of, Collections.unmodifiable..., ...), which are closed to reflection. */
	static boolean isJdkInternal(Class<?> type)
	{
		return type != null && type.getName().startsWith("java.util.") && !Modifier.isPublic(type.getModifiers());
	}



	/** Writes a JDK-internal list or set as a collection; reads it back as ArrayList or LinkedHashSet. */
	static class JdkInternalCollectionConverter extends CollectionConverter
	{
		JdkInternalCollectionConverter(Mapper mapper)
		{
			super(mapper);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type)
		{
			return isJdkInternal(type) && Collection.class.isAssignableFrom(type);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected Object createCollection(Class type)
		{
			return Set.class.isAssignableFrom(type) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
		}
	}



	/** Writes a JDK-internal map as a map; reads it back as LinkedHashMap. */
	static class JdkInternalMapConverter extends MapConverter
	{
		JdkInternalMapConverter(Mapper mapper)
		{
			super(mapper);
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type)
		{
			return isJdkInternal(type) && Map.class.isAssignableFrom(type);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected Object createCollection(Class type)
		{
			return new LinkedHashMap<Object, Object>();
		}
	}



	/** Copies the file, replacing the target; the target's dir is created if needed. */
	public static void copyFile(File fSource, File fTarget) throws IOException
	{
		FileUtils.copyFile(fSource, fTarget);
	}



	/** Deletes the dir with all its content (or the single file); true if nothing of it is left (also when it did not exist). */
	public static boolean deleteDirectory(File fDir)
	{
		FileUtils.deleteQuietly(fDir);
		return !fDir.exists();
	}



	/** All dirs and files below the dir, recursively (not the dir itself); an empty list if it is no dir. */
	public static ArrayList<File> getAllDirsAndFiles(File fDir)
	{
		ArrayList<File> alDirsAndFiles = new ArrayList<File>();
		File[] faChildren = fDir.listFiles();
		if (faChildren == null) return alDirsAndFiles;
		for (File fChild : faChildren)
		{
			alDirsAndFiles.add(fChild);
			if (fChild.isDirectory()) alDirsAndFiles.addAll(getAllDirsAndFiles(fChild));
		}
		return alDirsAndFiles;
	}



	/** The content of the file, read as UTF-8. */
	public static String file2String(String strFilePath) throws IOException
	{
		return FileUtils.readFileToString(new File(strFilePath), StandardCharsets.UTF_8);
	}



	/** Writes the string to the file as UTF-8, replacing it; the file's dir is created if needed. */
	public static void string2File(String strContent, String strFilePath) throws IOException
	{
		string2File(strContent, strFilePath, "UTF-8");
	}



	/** Writes the string to the file in the given encoding, replacing it; the file's dir is created if needed. */
	public static void string2File(String strContent, String strFilePath, String strEncoding) throws IOException
	{
		FileUtils.writeStringToFile(new File(strFilePath), strContent, strEncoding);
	}



	/** Writes the object graph (with the objects' classes) to the file, replacing it; read it back with {@link #file2ObjectJsonIO(String)}. */
	public static void object2FileJsonIO(Object object, String strFilePath) throws IOException
	{
		File file = new File(strFilePath);
		FileUtils.forceMkdirParent(file);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			XSTREAM.toXML(object, writer);
		}
		catch (XStreamException e)
		{
			throw new IOException("cannot write " + strFilePath + ": " + e.getMessage(), e);
		}
	}



	/** The object graph written to the file by {@link #object2FileJsonIO(Object, String)}; FileNotFoundException if there is no such file. */
	public static Object file2ObjectJsonIO(String strFilePath) throws IOException
	{
		File file = new File(strFilePath);
		if (!file.isFile()) throw new FileNotFoundException(strFilePath);
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			return XSTREAM.fromXML(reader);
		}
		catch (XStreamException e)
		{
			throw new IOException("cannot read " + strFilePath + ": " + e.getMessage(), e);
		}
	}



	/** Writes the (Serializable) object graph to the file with Java serialization, replacing it. */
	public static void object2File(Object object, String strFilePath) throws IOException
	{
		File file = new File(strFilePath);
		FileUtils.forceMkdirParent(file);
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			out.writeObject(object);
		}
	}



	/** The object graph written to the file by {@link #object2File(Object, String)}. */
	public static Object file2Object(String strFilePath) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(strFilePath))))
		{
			return in.readObject();
		}
	}
}
