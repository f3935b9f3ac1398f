/*
 * Stand-in for de.dfki.util.xmlrpc.conversion (not served): a class that brings its own XML-RPC form.
 * toXmlRpc gives the representation (made of XML-RPC values: String, Number, Boolean, Date, byte[],
 * collections, String-keyed maps); the receiver rebuilds the object with the class's public
 * constructor that takes this representation (its one parameter has the type argument T).
 */
package de.dfki.util.xmlrpc.conversion;

public interface Convertible<T> {

  T toXmlRpc() throws TypeConversionException;
}
