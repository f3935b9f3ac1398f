/*
 * Holds one queued metadata change for a document: its attribute values, a modification mode, the
 * attribute names that must not be replaced, and a flag for the remaining attributes. The
 * constructor stores the arguments as given, except that a null set of protected names becomes an
 * empty set.
 */
package org.garvivik.simple;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.util.HashSet;
import java.util.Set;

public class MetadataQueueEntry
{
    MultiValueHashMap<String, String> data4document;
    SimpleIndexInterface.ModificationMode modMode;
    Set<String> not2replaceAttributeNames;
    boolean dontReplaceOtherAttributes;
    
    public MetadataQueueEntry(MultiValueHashMap<String, String> qm, Set<String> not2replaceANs, boolean dontReplaceOtherANs, SimpleIndexInterface.ModificationMode mMod)
    {
        data4document = qm;
        if (not2replaceANs == null)
            not2replaceAttributeNames = new HashSet<String>();
        else
            not2replaceAttributeNames = not2replaceANs;

        dontReplaceOtherAttributes = dontReplaceOtherANs;
        modMode = mMod;
    }
}
