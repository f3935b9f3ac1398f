/*
 * Declares an empty public class, with no fields and no declared methods.
 */
package org.garvivik.index.thumbnails;

public class XmlRpcServerManager {
}
