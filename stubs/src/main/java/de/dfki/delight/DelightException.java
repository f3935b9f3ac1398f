/*
 * Stand-in for de.dfki.delight (not served): the error of setting up a Delight client (bad
 * configuration, bad URI, an API that is no interface).
 */
package de.dfki.delight;

public class DelightException extends Exception {

  private static final long serialVersionUID = 1L;

  public DelightException(String message) {
    super(message);
  }

  public DelightException(String message, Throwable cause) {
    super(message, cause);
  }
}
