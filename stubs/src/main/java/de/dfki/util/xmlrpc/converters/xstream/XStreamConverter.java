/*
 * Stand-in for de.dfki.util.xmlrpc.converters.xstream (not served): the default ParameterConverter. It
 * carries an object that XML-RPC cannot carry natively as an XStream XML string that names the
 * object's class (so subclasses survive). XStream only reads classes of the java.lang/util/awt/text/...
 * packages and of the package trees of the API types announced by permit(); AttributedString, Font and
 * text attributes get converters of their own, since Java 17 closes their fields to XStream.
 */
package de.dfki.util.xmlrpc.converters.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.core.util.HierarchicalStreams;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import de.dfki.util.xmlrpc.conversion.ParameterConverter;
import de.dfki.util.xmlrpc.conversion.TypeConversionException;

import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XStreamConverter implements ParameterConverter {

  private final XStream m_xstream = new XStream();

  private final Set<Class<?>> m_permittedTypes = ConcurrentHashMap.newKeySet();

  private final Set<String> m_permittedRoots = ConcurrentHashMap.newKeySet();

  /** XStream may not read or write while its permissions change */
  private final ReadWriteLock m_lock = new ReentrantReadWriteLock();

  public XStreamConverter() {
    m_xstream.allowTypesByWildcard(new String[] {"java.lang.*", "java.util.**", "java.awt.*", "java.awt.font.*",
        "java.text.*", "java.net.*", "java.math.*", "java.sql.*", "java.time.**"});
    Mapper mapper = m_xstream.getMapper();
    m_xstream.registerConverter(new AttributeConverter(), XStream.PRIORITY_VERY_HIGH);
    m_xstream.registerConverter(new FontConverter(), XStream.PRIORITY_VERY_HIGH);
    m_xstream.registerConverter(new AttributedStringConverter(mapper), XStream.PRIORITY_VERY_HIGH);
    // XStream's own converters of JDK collections need reflection into java.base (closed since Java 17)
    // for the hidden classes (List.of, unmodifiable views, key sets ...), sorted and enum collections:
    // all JDK collections and maps go as their elements and come back as the same public class, or as
    // a standard class of the same kind (ArrayList, LinkedHashSet, TreeSet, ArrayDeque, LinkedHashMap,
    // TreeMap); comparators are not kept
    m_xstream.registerConverter(new CollectionConverter(mapper) {
      @Override
      public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return type != null && Collection.class.isAssignableFrom(type) && type.getName().startsWith("java.");
      }

      @Override
      protected Object createCollection(@SuppressWarnings("rawtypes") Class type) {
        Object result = newPublicInstance(type);
        return result != null ? result : SortedSet.class.isAssignableFrom(type) ? new TreeSet<>()
            : Set.class.isAssignableFrom(type) ? new LinkedHashSet<>()
            : Queue.class.isAssignableFrom(type) && !List.class.isAssignableFrom(type) ? new ArrayDeque<>() : new ArrayList<>();
      }
    });
    m_xstream.registerConverter(new MapConverter(mapper) {
      @Override
      public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return type != null && Map.class.isAssignableFrom(type) && type.getName().startsWith("java.");
      }

      @Override
      protected Object createCollection(@SuppressWarnings("rawtypes") Class type) {
        Object result = newPublicInstance(type);
        return result != null ? result : SortedMap.class.isAssignableFrom(type) ? new TreeMap<>() : new LinkedHashMap<>();
      }
    });
  }

  private static Object newPublicInstance(Class<?> type) {
    if (Modifier.isPublic(type.getModifiers()) && !Modifier.isAbstract(type.getModifiers()))
      try {
        return type.getConstructor().newInstance();
      } catch (ReflectiveOperationException | RuntimeException e) {
        // no public default constructor
      }
    return null;
  }

  @Override
  public Object toXmlRpc(Object value) throws TypeConversionException {
    m_lock.readLock().lock();
    try {
      return m_xstream.toXML(value);
    } catch (LinkageError | RuntimeException e) { // XStreamException, and Java 17 refusing reflection
      throw new TypeConversionException("cannot convert " + value.getClass().getName() + " to XML: " + e.getMessage(), e);
    } finally {
      m_lock.readLock().unlock();
    }
  }

  @Override
  public Object fromXmlRpc(Object xmlRpcValue, Class<?> expectedType) throws TypeConversionException {
    if (!(xmlRpcValue instanceof String))
      throw new TypeConversionException("expected an XStream XML string for " + expectedType.getName() + ", got "
          + xmlRpcValue.getClass().getName());
    Object result;
    m_lock.readLock().lock();
    try {
      result = m_xstream.fromXML((String) xmlRpcValue);
    } catch (LinkageError | RuntimeException e) { // XStreamException, and Java 17 refusing reflection
      throw new TypeConversionException("cannot read " + expectedType.getName() + " from XML: " + e.getMessage(), e);
    } finally {
      m_lock.readLock().unlock();
    }
    Class<?> boxed = expectedType.isPrimitive() ? java.lang.invoke.MethodType.methodType(expectedType).wrap().returnType()
        : expectedType;
    if (result != null && !boxed.isInstance(result))
      throw new TypeConversionException(result.getClass().getName() + " is no " + expectedType.getName());
    return result;
  }

  /**
   * Lets XStream read the package tree (first three package name segments) of the type and of the
   * types of its fields, recursively.
   */
  @Override
  public void permit(Class<?> type) {
    while (type.isArray())
      type = type.getComponentType();
    if (type.isPrimitive() || type.getName().startsWith("java.") || type.getName().startsWith("javax.") || !m_permittedTypes.add(type))
      return;
    String[] segments = type.getPackageName().split("\\.");
    String root = segments[0].isEmpty() ? null
        : String.join(".", java.util.Arrays.copyOf(segments, Math.min(3, segments.length))) + ".**";
    if (root == null || m_permittedRoots.add(root)) {
      m_lock.writeLock().lock();
      try {
        if (root != null)
          m_xstream.allowTypesByWildcard(new String[] {root});
        else
          m_xstream.allowTypes(new Class<?>[] {type});
      } finally {
        m_lock.writeLock().unlock();
      }
    }
    try {
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
        for (Field field : c.getDeclaredFields())
          if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
            permitAll(field.getGenericType());
    } catch (LinkageError | RuntimeException e) {
      // a field type is not on the class path: it cannot arrive either
    }
  }

  private void permitAll(Type type) {
    if (type instanceof Class)
      permit((Class<?>) type);
    else if (type instanceof ParameterizedType) {
      permitAll(((ParameterizedType) type).getRawType());
      for (Type arg : ((ParameterizedType) type).getActualTypeArguments())
        permitAll(arg);
    } else if (type instanceof GenericArrayType)
      permitAll(((GenericArrayType) type).getGenericComponentType());
    else if (type instanceof WildcardType)
      for (Type bound : ((WildcardType) type).getUpperBounds())
        permitAll(bound);
  }

  /** a text attribute key (e.g. TextAttribute.FOREGROUND) as the name of its constant */
  static class AttributeConverter implements SingleValueConverter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
      return type != null && Attribute.class.isAssignableFrom(type);
    }

    @Override
    public String toString(Object obj) {
      for (Field field : obj.getClass().getFields())
        try {
          if (Modifier.isStatic(field.getModifiers()) && field.get(null) == obj)
            return field.getDeclaringClass().getName() + "#" + field.getName();
        } catch (IllegalAccessException e) {
          // not a readable constant, go on
        }
      throw new XStreamException("attribute " + obj + " is no public constant");
    }

    @Override
    public Object fromString(String str) {
      int iHash = str.indexOf('#');
      try {
        Field field = Class.forName(str.substring(0, iHash)).getField(str.substring(iHash + 1));
        if (!Attribute.class.isAssignableFrom(field.getType()) || !Modifier.isStatic(field.getModifiers()))
          throw new XStreamException("no attribute constant: " + str);
        return field.get(null);
      } catch (ReflectiveOperationException | RuntimeException e) {
        throw new XStreamException("unknown attribute " + str, e);
      }
    }
  }

  /** a font as family name, style and size */
  static class FontConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
      return type == Font.class;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
      Font font = (Font) source;
      writer.addAttribute("name", font.getName());
      writer.addAttribute("style", String.valueOf(font.getStyle()));
      writer.addAttribute("size", String.valueOf(font.getSize2D()));
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      return new Font(reader.getAttribute("name"), Integer.parseInt(reader.getAttribute("style")), 1)
          .deriveFont(Float.parseFloat(reader.getAttribute("size")));
    }
  }

  /** an attributed string as its text and its runs of attributes */
  static class AttributedStringConverter implements Converter {

    private final Mapper m_mapper;

    AttributedStringConverter(Mapper mapper) {
      m_mapper = mapper;
    }

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
      return type == AttributedString.class;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
      AttributedCharacterIterator it = ((AttributedString) source).getIterator();
      StringBuilder text = new StringBuilder();
      for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
        text.append(c);
      writer.startNode("text");
      writer.setValue(text.toString());
      writer.endNode();
      for (int i = it.getBeginIndex(); i < it.getEndIndex();) {
        it.setIndex(i);
        int iLimit = it.getRunLimit();
        Map<Attribute, Object> attributes = it.getAttributes();
        if (!attributes.isEmpty()) {
          writer.startNode("run");
          writer.addAttribute("start", String.valueOf(i));
          writer.addAttribute("end", String.valueOf(iLimit));
          for (Map.Entry<Attribute, Object> entry : attributes.entrySet()) {
            writer.startNode("attribute");
            writeItem(entry.getKey(), writer, context);
            writeItem(entry.getValue(), writer, context);
            writer.endNode();
          }
          writer.endNode();
        }
        i = iLimit;
      }
    }

    private void writeItem(Object item, HierarchicalStreamWriter writer, MarshallingContext context) {
      writer.startNode(item == null ? "null" : m_mapper.serializedClass(item.getClass()));
      if (item != null)
        context.convertAnother(item);
      writer.endNode();
    }

    private Object readItem(HierarchicalStreamReader reader, UnmarshallingContext context) {
      reader.moveDown();
      Object item = "null".equals(reader.getNodeName()) ? null
          : context.convertAnother(null, HierarchicalStreams.readClassType(reader, m_mapper));
      reader.moveUp();
      return item;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      AttributedString result = null;
      while (reader.hasMoreChildren()) {
        reader.moveDown();
        if ("text".equals(reader.getNodeName())) {
          result = new AttributedString(reader.getValue());
        } else if ("run".equals(reader.getNodeName()) && result != null) {
          int iStart = Integer.parseInt(reader.getAttribute("start"));
          int iEnd = Integer.parseInt(reader.getAttribute("end"));
          while (reader.hasMoreChildren()) {
            reader.moveDown();
            Attribute key = (Attribute) readItem(reader, context);
            Object value = readItem(reader, context);
            result.addAttribute(key, value, iStart, iEnd);
            reader.moveUp();
          }
        }
        reader.moveUp();
      }
      return result;
    }
  }
}
