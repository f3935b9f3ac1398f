/*
 * Stand-in for de.dfki.util.xmlrpc.conversion (not served): which ParameterConverter handles a type.
 * Converters can be registered per type; every other type that XML-RPC cannot carry natively goes to
 * the default converter (XStreamConverter unless set otherwise).
 */
package de.dfki.util.xmlrpc.conversion;

import de.dfki.util.xmlrpc.converters.xstream.XStreamConverter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterConverterRegistry {

  private static final Map<Class<?>, ParameterConverter> s_type2Converter = new ConcurrentHashMap<>();

  private static volatile ParameterConverter s_defaultConverter = new XStreamConverter();

  public static void setDefaultConverterClass(Class<? extends ParameterConverter> converterClass) {
    if (s_defaultConverter.getClass() == converterClass)
      return;
    try {
      s_defaultConverter = converterClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot instantiate converter " + converterClass.getName(), e);
    }
  }

  public static ParameterConverter getDefaultConverter() {
    return s_defaultConverter;
  }

  public static void registerConverter(Class<?> type, ParameterConverter converter) {
    s_type2Converter.put(type, converter);
  }

  /** @return the converter registered for exactly this type, or null */
  public static ParameterConverter getConverter(Class<?> type) {
    return s_type2Converter.get(type);
  }
}
