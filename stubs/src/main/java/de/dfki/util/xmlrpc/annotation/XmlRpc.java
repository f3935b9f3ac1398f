/*
 * Stand-in for de.dfki.util.xmlrpc.annotation (not served): declares which XML-RPC shape the
 * representation of a Convertible class has; the conversion checks it when it sends the object.
 */
package de.dfki.util.xmlrpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlRpc {

  de.dfki.util.xmlrpc.XmlRpc.Type type();
}
