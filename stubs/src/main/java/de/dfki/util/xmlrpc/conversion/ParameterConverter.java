/*
 * Stand-in for de.dfki.util.xmlrpc.conversion (not served): turns values that XML-RPC cannot carry
 * natively into an XML-RPC value (e.g. an XML string) and back.
 */
package de.dfki.util.xmlrpc.conversion;

public interface ParameterConverter {

  /** @return the XML-RPC form of the value (not null) */
  Object toXmlRpc(Object value) throws TypeConversionException;

  /** @return the Java object for the XML-RPC form, an instance of expectedType */
  Object fromXmlRpc(Object xmlRpcValue, Class<?> expectedType) throws TypeConversionException;

  /** announces a type that appears in a served or called API, so the converter may accept it */
  default void permit(Class<?> type) {
  }
}
