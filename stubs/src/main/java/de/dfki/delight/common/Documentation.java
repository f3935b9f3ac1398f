/*
 * Stand-in for de.dfki.delight.common (not served): documents a remotely callable method. The text is
 * HTML; the DispatcherServlet shows it on the service's web page, hide=true leaves the method out there.
 */
package de.dfki.delight.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Documentation {

  /** the documentation text (HTML) */
  String value() default "";

  /** true: the method is not listed on the service's documentation page (it stays callable) */
  boolean hide() default false;
}
