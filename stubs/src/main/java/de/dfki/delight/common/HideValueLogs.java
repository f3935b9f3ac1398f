/*
 * Stand-in for de.dfki.delight.common (not served): the value of a parameter marked with this is not
 * written to the call log of the server (large streams, passwords), only a placeholder is.
 */
package de.dfki.delight.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface HideValueLogs {
}
