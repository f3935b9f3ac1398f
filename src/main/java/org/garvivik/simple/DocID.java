/*
 * Pairs an identifier value with the name of the attribute that holds it.
 */
package org.garvivik.simple;

public class DocID
{
    public String idAttributeName;
    public String id;
    
    DocID(String idAN, String identifier)
    {
        idAttributeName = idAN;
        id = identifier;
    }
}
