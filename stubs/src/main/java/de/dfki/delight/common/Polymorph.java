/*
 * Stand-in for de.dfki.delight.common (not served): marks a parameter (or, on a method, the return
 * value) whose runtime class may be a subclass of the declared one. Such values go over the wire as
 * XStream XML that names their class, so the receiver rebuilds the very subclass.
 */
package de.dfki.delight.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Polymorph {
}
