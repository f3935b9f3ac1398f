package org.garvivik.util.lucene;

/**
 * Adds no members of its own; it ties DynaQIDentifiable to the GarviVik filter classes.
 */
public interface DynaQIDentifiableFilter extends DynaQIDentifiable{

}
