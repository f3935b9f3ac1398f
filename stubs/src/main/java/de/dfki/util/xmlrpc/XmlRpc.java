/*
 * Stand-in for de.dfki.util.xmlrpc (not served): the conversion between Java values and XML-RPC values,
 * and client proxies (java.lang.reflect.Proxy over Apache XML-RPC's XmlRpcClient) for an interface
 * served under a handler name.
 *
 * Conversion follows the declared (generic) type of a parameter or return value, the same on both ends:
 * String, primitives, their wrappers, Date and byte[] go as they are (float as double, short and byte as
 * int, char as a one-character string, long as the i8 extension, null as nil); InputStream as its bytes
 * (base64); arrays and collections as XML-RPC arrays; maps with String keys as structs, or, when the map
 * has an order (LinkedHashMap, SortedMap), as an array of [key, value] pairs; Convertible classes as
 * their own representation; declared Object as a native value or a one-entry struct {"__converted": xml};
 * everything else, and every @Polymorph value, through the default ParameterConverter (XStream XML).
 * Overloads of the same name and arity are told apart by the method name
 * "handler.method:ParamType1:ParamType2..."; other calls use "handler.method".
 * A server exception comes back as a fault "<exception class>: <message>", which the client turns into
 * that exception again when it can, else it throws the XmlRpcException with that text.
 */
package de.dfki.util.xmlrpc;

import de.dfki.delight.common.Polymorph;
import de.dfki.util.xmlrpc.common.XmlRpcConnection;
import de.dfki.util.xmlrpc.conversion.Convertible;
import de.dfki.util.xmlrpc.conversion.ParameterConverter;
import de.dfki.util.xmlrpc.conversion.ParameterConverterRegistry;
import de.dfki.util.xmlrpc.conversion.TypeConversionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.UndeclaredThrowableException;
import java.lang.reflect.WildcardType;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpcException;

public class XmlRpc {

  /** the XML-RPC shape of a Convertible's representation */
  public enum Type {
    ARRAY, STRUCT
  }

  /** fault code of an exception thrown by the called method itself */
  public static final int APPLICATION_ERROR_CODE = 1;

  static final String CONVERTED_KEY = "__converted";

  private static final Set<Class<?>> SCALARS = Set.of(String.class, Boolean.class, Integer.class, Long.class,
      Double.class, Float.class, Short.class, Byte.class, Character.class, Date.class, byte[].class);

  private static final Pattern FAULT = Pattern.compile("(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*"
      + "(?:\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)+)(?:: (.*))?", Pattern.DOTALL);

  private static volatile boolean s_bNullMasking = true;

  /** true (the default): null values are sent (as XML-RPC nil); false: a null value is an error */
  public static void useAutomaticNullMasking(boolean bMask) {
    s_bNullMasking = bMask;
  }

  // ------------------------------------------------------------------ conversion

  public static Object getXmlRpcRepresentation(Object value) throws TypeConversionException {
    return toXmlRpc(value, value == null ? Object.class : value.getClass(), false);
  }

  @SuppressWarnings("unchecked")
  public static <T> T getUserRepresentation(Class<T> type, Object xmlRpcValue) throws TypeConversionException {
    return (T) fromXmlRpc(xmlRpcValue, type, false);
  }

  /** the XML-RPC value for a value of the declared type */
  public static Object toXmlRpc(Object value, java.lang.reflect.Type type, boolean bPolymorph)
      throws TypeConversionException {
    if (value == null) {
      if (!s_bNullMasking)
        throw new TypeConversionException("null value, and automatic null masking is off");
      return null;
    }
    Class<?> raw = rawClass(type);
    ParameterConverter registered = ParameterConverterRegistry.getConverter(raw);
    if (registered != null)
      return registered.toXmlRpc(value);
    ParameterConverter converter = ParameterConverterRegistry.getDefaultConverter();
    if (bPolymorph)
      return converter.toXmlRpc(value);
    if (Convertible.class.isAssignableFrom(raw)) {
      Object wire = toXmlRpc(((Convertible<?>) value).toXmlRpc(), convertibleArg(value.getClass()), false);
      de.dfki.util.xmlrpc.annotation.XmlRpc shape = value.getClass().getAnnotation(de.dfki.util.xmlrpc.annotation.XmlRpc.class);
      if (shape != null && (shape.type() == Type.ARRAY) != wire instanceof Object[])
        throw new TypeConversionException(value.getClass().getName() + " is declared as XML-RPC " + shape.type());
      return wire;
    }
    if (raw == Object.class) {
      Class<?> c = value.getClass();
      if (SCALARS.contains(c) && c != Character.class)
        return standard(value);
      if (value instanceof Object[] || value instanceof Collection) {
        List<Object> result = new ArrayList<>();
        for (Object element : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value)
          result.add(toXmlRpc(element, Object.class, false));
        return result.toArray();
      }
      if (value instanceof Map && ((Map<?, ?>) value).keySet().stream().allMatch(k -> k instanceof String)) {
        HashMap<Object, Object> struct = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
          struct.put(entry.getKey(), toXmlRpc(entry.getValue(), Object.class, false));
        return struct;
      }
      HashMap<String, Object> wrapped = new HashMap<>();
      wrapped.put(CONVERTED_KEY, converter.toXmlRpc(value));
      return wrapped;
    }
    if (isScalar(raw))
      return standard(value);
    if (InputStream.class.isAssignableFrom(raw)) {
      try {
        return ((InputStream) value).readAllBytes();
      } catch (IOException e) {
        throw new TypeConversionException("cannot read stream: " + e.getMessage(), e);
      }
    }
    if (raw.isArray()) {
      Object[] result = new Object[Array.getLength(value)];
      for (int i = 0; i < result.length; i++)
        result[i] = toXmlRpc(Array.get(value, i), componentType(type), false);
      return result;
    }
    if (Collection.class.isAssignableFrom(raw)) {
      List<Object> result = new ArrayList<>();
      for (Object element : (Collection<?>) value)
        result.add(toXmlRpc(element, typeArg(type, 0), false));
      return result.toArray();
    }
    if (Map.class.isAssignableFrom(raw) && rawClass(typeArg(type, 0)) == String.class) {
      Map<?, ?> map = (Map<?, ?>) value;
      boolean bOrdered = map instanceof LinkedHashMap || map instanceof SortedMap;
      List<Object> pairs = new ArrayList<>();
      HashMap<Object, Object> struct = new HashMap<>();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        Object wireValue = toXmlRpc(entry.getValue(), typeArg(type, 1), false);
        if (bOrdered)
          pairs.add(new Object[] {entry.getKey(), wireValue});
        else
          struct.put(entry.getKey(), wireValue);
      }
      return bOrdered ? pairs.toArray() : struct;
    }
    return converter.toXmlRpc(value);
  }

  /** the value of the declared type for an XML-RPC value made by toXmlRpc */
  public static Object fromXmlRpc(Object wire, java.lang.reflect.Type type, boolean bPolymorph)
      throws TypeConversionException {
    Class<?> raw = rawClass(type);
    if (wire == null) {
      if (raw.isPrimitive())
        throw new TypeConversionException("null value for primitive type " + raw);
      return null;
    }
    ParameterConverter registered = ParameterConverterRegistry.getConverter(raw);
    if (registered != null)
      return registered.fromXmlRpc(wire, raw);
    ParameterConverter converter = ParameterConverterRegistry.getDefaultConverter();
    if (bPolymorph)
      return converter.fromXmlRpc(wire, raw);
    if (Convertible.class.isAssignableFrom(raw)) {
      Object representation = fromXmlRpc(wire, convertibleArg(raw), false);
      for (Constructor<?> constructor : raw.getConstructors())
        if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(representation))
          try {
            return constructor.newInstance(representation);
          } catch (ReflectiveOperationException e) {
            throw new TypeConversionException("cannot rebuild " + raw.getName() + ": " + e.getCause(), e);
          }
      throw new TypeConversionException(raw.getName() + " has no public constructor for its XML-RPC representation");
    }
    if (raw == Object.class) {
      if (wire instanceof Map && ((Map<?, ?>) wire).size() == 1 && ((Map<?, ?>) wire).containsKey(CONVERTED_KEY))
        return converter.fromXmlRpc(((Map<?, ?>) wire).get(CONVERTED_KEY), Object.class);
      if (wire instanceof Object[]) {
        List<Object> result = new ArrayList<>();
        for (Object element : (Object[]) wire)
          result.add(fromXmlRpc(element, Object.class, false));
        return result;
      }
      if (wire instanceof Map) {
        Map<Object, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) wire).entrySet())
          result.put(entry.getKey(), fromXmlRpc(entry.getValue(), Object.class, false));
        return result;
      }
      return wire;
    }
    if (isScalar(raw))
      return scalar(wire, raw);
    if (InputStream.class.isAssignableFrom(raw)) {
      if (wire instanceof byte[])
        return new ByteArrayInputStream((byte[]) wire);
      throw new TypeConversionException("expected the bytes of a stream, got " + wire.getClass().getName());
    }
    if (raw.isArray()) {
      Object[] elements = asArray(wire);
      Object result = Array.newInstance(raw.getComponentType(), elements.length);
      for (int i = 0; i < elements.length; i++)
        Array.set(result, i, fromXmlRpc(elements[i], componentType(type), false));
      return result;
    }
    if (Collection.class.isAssignableFrom(raw)) {
      Collection<Object> result = newCollection(raw);
      for (Object element : asArray(wire))
        result.add(fromXmlRpc(element, typeArg(type, 0), false));
      return result;
    }
    if (Map.class.isAssignableFrom(raw) && rawClass(typeArg(type, 0)) == String.class) {
      Map<Object, Object> result = newMap(raw);
      if (wire instanceof Map)
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) wire).entrySet())
          result.put(entry.getKey(), fromXmlRpc(entry.getValue(), typeArg(type, 1), false));
      else
        for (Object pair : asArray(wire)) {
          Object[] keyValue = asArray(pair);
          result.put(keyValue[0], fromXmlRpc(keyValue[1], typeArg(type, 1), false));
        }
      return result;
    }
    return converter.fromXmlRpc(wire, raw);
  }

  /** float, short, byte and char as the standard XML-RPC double, int and string */
  private static Object standard(Object value) {
    if (value instanceof Float)
      return ((Float) value).doubleValue();
    if (value instanceof Short || value instanceof Byte)
      return ((Number) value).intValue();
    return value instanceof Character ? value.toString() : value;
  }

  private static boolean isScalar(Class<?> c) {
    return c.isPrimitive() || SCALARS.contains(c);
  }

  private static Object scalar(Object wire, Class<?> type) throws TypeConversionException {
    Class<?> boxed = MethodType.methodType(type).wrap().returnType();
    if (boxed.isInstance(wire))
      return wire;
    if (wire instanceof Number) {
      Number n = (Number) wire;
      if (boxed == Integer.class)
        return n.intValue();
      if (boxed == Long.class)
        return n.longValue();
      if (boxed == Double.class)
        return n.doubleValue();
      if (boxed == Float.class)
        return n.floatValue();
      if (boxed == Short.class)
        return n.shortValue();
      if (boxed == Byte.class)
        return n.byteValue();
    }
    if (boxed == Character.class && wire instanceof String && ((String) wire).length() == 1)
      return ((String) wire).charAt(0);
    throw new TypeConversionException("cannot convert XML-RPC " + wire.getClass().getSimpleName() + " to " + type.getName());
  }

  private static Object[] asArray(Object wire) throws TypeConversionException {
    if (wire instanceof Object[])
      return (Object[]) wire;
    if (wire instanceof List)
      return ((List<?>) wire).toArray();
    throw new TypeConversionException("expected an XML-RPC array, got " + wire.getClass().getName());
  }

  @SuppressWarnings("unchecked")
  private static Collection<Object> newCollection(Class<?> type) throws TypeConversionException {
    if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()))
      try {
        return (Collection<Object>) type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        // no default constructor, take one of the interface's standard classes
      }
    if (SortedSet.class.isAssignableFrom(type))
      return new TreeSet<>();
    if (Set.class.isAssignableFrom(type))
      return new LinkedHashSet<>();
    if (List.class.isAssignableFrom(type) && Queue.class.isAssignableFrom(type))
      return new LinkedList<>();
    if (Queue.class.isAssignableFrom(type))
      return new ArrayDeque<>();
    if (type.isAssignableFrom(ArrayList.class))
      return new ArrayList<>();
    throw new TypeConversionException("cannot create a collection of type " + type.getName());
  }

  @SuppressWarnings("unchecked")
  private static Map<Object, Object> newMap(Class<?> type) throws TypeConversionException {
    if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()))
      try {
        return (Map<Object, Object>) type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        // no default constructor, take one of the interface's standard classes
      }
    if (SortedMap.class.isAssignableFrom(type))
      return new TreeMap<>();
    if (ConcurrentMap.class.isAssignableFrom(type))
      return new ConcurrentHashMap<>();
    if (type.isAssignableFrom(LinkedHashMap.class))
      return new LinkedHashMap<>();
    throw new TypeConversionException("cannot create a map of type " + type.getName());
  }

  static Class<?> rawClass(java.lang.reflect.Type type) {
    if (type instanceof Class)
      return (Class<?>) type;
    if (type instanceof ParameterizedType)
      return rawClass(((ParameterizedType) type).getRawType());
    if (type instanceof GenericArrayType)
      return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
    if (type instanceof WildcardType)
      return rawClass(((WildcardType) type).getUpperBounds()[0]);
    if (type instanceof TypeVariable)
      return rawClass(((TypeVariable<?>) type).getBounds()[0]);
    return Object.class;
  }

  private static java.lang.reflect.Type typeArg(java.lang.reflect.Type type, int i) {
    if (type instanceof WildcardType)
      type = ((WildcardType) type).getUpperBounds()[0];
    if (type instanceof ParameterizedType) {
      java.lang.reflect.Type[] args = ((ParameterizedType) type).getActualTypeArguments();
      if (i < args.length)
        return args[i];
    }
    return Object.class;
  }

  private static java.lang.reflect.Type componentType(java.lang.reflect.Type type) {
    if (type instanceof GenericArrayType)
      return ((GenericArrayType) type).getGenericComponentType();
    return rawClass(type).getComponentType();
  }

  private static java.lang.reflect.Type convertibleArg(Class<?> type) {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (java.lang.reflect.Type i : c.getGenericInterfaces())
        if (rawClass(i) == Convertible.class)
          return typeArg(i, 0);
    return Object.class;
  }

  /** lets the default converter accept the types named in the public methods of the type */
  public static void permitApi(Class<?> type) {
    ParameterConverter converter = ParameterConverterRegistry.getDefaultConverter();
    for (Method method : type.getMethods()) {
      if (method.getDeclaringClass() == Object.class)
        continue;
      List<java.lang.reflect.Type> types = new ArrayList<>(Arrays.asList(method.getGenericParameterTypes()));
      types.add(method.getGenericReturnType());
      for (int i = 0; i < types.size(); i++) {
        java.lang.reflect.Type t = types.get(i);
        if (t instanceof ParameterizedType)
          types.addAll(Arrays.asList(((ParameterizedType) t).getActualTypeArguments()));
        else if (t instanceof GenericArrayType)
          types.add(((GenericArrayType) t).getGenericComponentType());
        converter.permit(rawClass(t));
      }
    }
  }

  // ------------------------------------------------------------------ methods, annotations, faults

  /** the XML-RPC method name under which the client calls the api method */
  public static String remoteMethodName(String handlerName, Method method, Class<?> api) {
    String name = handlerName + "." + method.getName();
    for (Method other : api.getMethods())
      if (other.getName().equals(method.getName()) && other.getParameterCount() == method.getParameterCount()
          && !Arrays.equals(other.getParameterTypes(), method.getParameterTypes()))
        return name + signature(method);
    return name;
  }

  /** ":Type1:Type2..." of the method's parameter types (simple names) */
  public static String signature(Method method) {
    StringBuilder signature = new StringBuilder();
    for (Class<?> type : method.getParameterTypes())
      signature.append(':').append(type.getSimpleName());
    return signature.toString();
  }

  /** the method as declared in the type and in all types the type extends or implements */
  public static List<Method> declarations(Class<?> type, Method method) {
    List<Method> result = new ArrayList<>();
    collectDeclarations(type, method, result, new HashSet<>());
    return result;
  }

  private static void collectDeclarations(Class<?> type, Method method, List<Method> result, Set<Class<?>> seen) {
    if (type == null || !seen.add(type))
      return;
    try {
      result.add(type.getDeclaredMethod(method.getName(), method.getParameterTypes()));
    } catch (NoSuchMethodException e) {
      // not declared here
    }
    collectDeclarations(type.getSuperclass(), method, result, seen);
    for (Class<?> i : type.getInterfaces())
      collectDeclarations(i, method, result, seen);
  }

  /**
   * @param iParam the parameter index, -1 for the method itself
   * @return the annotation on the method (or parameter) in any declaration of it, or null
   */
  public static <A extends Annotation> A findAnnotation(Class<?> type, Method method, int iParam, Class<A> annotation) {
    for (Method declaration : declarations(type, method)) {
      if (iParam < 0 && declaration.isAnnotationPresent(annotation))
        return declaration.getAnnotation(annotation);
      if (iParam >= 0)
        for (Annotation a : declaration.getParameterAnnotations()[iParam])
          if (annotation.isInstance(a))
            return annotation.cast(a);
    }
    return null;
  }

  public static boolean isPolymorph(Class<?> type, Method method, int iParam) {
    return findAnnotation(type, method, iParam, Polymorph.class) != null;
  }

  /** the fault for an exception thrown by a called method: "<class>: <message>" */
  public static XmlRpcException toFault(Throwable t) {
    String message = t.getMessage() == null ? t.getClass().getName() : t.getClass().getName() + ": " + t.getMessage();
    return new XmlRpcException(APPLICATION_ERROR_CODE, message, t);
  }

  /** the exception of the server again, if its class is known here, else the XmlRpcException */
  static Throwable fromFault(XmlRpcException e, ClassLoader loader) {
    Matcher matcher = e.code == APPLICATION_ERROR_CODE && e.getMessage() != null ? FAULT.matcher(e.getMessage()) : null;
    if (matcher != null && matcher.matches())
      try {
        Class<?> type = Class.forName(matcher.group(1), false, loader);
        if (Throwable.class.isAssignableFrom(type)) {
          Throwable t = matcher.group(2) == null ? (Throwable) type.getConstructor().newInstance()
              : (Throwable) type.getConstructor(String.class).newInstance(matcher.group(2));
          try {
            t.initCause(e);
          } catch (IllegalStateException ex) {
            // the exception has its cause already
          }
          return t;
        }
      } catch (ReflectiveOperationException | LinkageError ex) {
        // not available here: the XmlRpcException carries the text
      }
    return e;
  }

  private static Throwable throwable4(Method method, Throwable t) {
    if (t instanceof RuntimeException || t instanceof Error)
      return t;
    for (Class<?> declared : method.getExceptionTypes())
      if (declared.isInstance(t))
        return t;
    return new UndeclaredThrowableException(t, t.getMessage());
  }

  // ------------------------------------------------------------------ clients

  public static <T> T createClient(Class<T> api, String handlerName, String host, int port) {
    try {
      return createClient(api, handlerName, XmlRpcConnection.connect(new URL("http", host, port, "/")));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** a proxy of the interface whose calls go to the handler of that name at the connection's server */
  public static <T> T createClient(Class<T> api, String handlerName, XmlRpcConnection connection) {
    if (!api.isInterface())
      throw new IllegalArgumentException(api.getName() + " is no interface");
    permitApi(api);
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          default:
            return api.getSimpleName() + " client of '" + handlerName + "' at " + connection;
        }
      }
      if (method.isDefault())
        return InvocationHandler.invokeDefault(proxy, method, args);
      java.lang.reflect.Type[] paramTypes = method.getGenericParameterTypes();
      try {
        Object[] wireArgs = new Object[paramTypes.length];
        for (int i = 0; i < wireArgs.length; i++)
          wireArgs[i] = toXmlRpc(args[i], paramTypes[i], isPolymorph(api, method, i));
        Object wireResult;
        try {
          wireResult = connection.call(remoteMethodName(handlerName, method, api), wireArgs);
        } catch (XmlRpcException e) {
          throw fromFault(e, api.getClassLoader());
        }
        return method.getReturnType() == void.class ? null
            : fromXmlRpc(wireResult, method.getGenericReturnType(), isPolymorph(api, method, -1));
      } catch (Throwable t) {
        throw throwable4(method, t);
      }
    };
    return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, handler));
  }
}
