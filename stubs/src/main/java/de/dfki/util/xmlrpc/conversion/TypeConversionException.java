/*
 * Stand-in for de.dfki.util.xmlrpc.conversion (not served): a value could not be turned into its
 * XML-RPC form or back into the declared Java type.
 */
package de.dfki.util.xmlrpc.conversion;

public class TypeConversionException extends Exception {

  private static final long serialVersionUID = 1L;

  public TypeConversionException(String message) {
    super(message);
  }

  public TypeConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
