/*
 * Gives tests a static helper that compares a reference set with an actual set through JUnit's
 * assertEquals, failing with a message when they differ.
 */
package org.garvivik.util;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public final class TestUtils
{
  /**
   * Utility function to compare two sets.
   */
  public static <T>void compareSets(Set<T> referenceSet, Set<T> actualSet)
  {
    Set<T> testSet = new HashSet<T>(referenceSet);
    testSet.removeAll(actualSet);
    Assert.assertEquals("There are missing elements:", referenceSet, actualSet);
    
    testSet = new HashSet<T>(actualSet);
    testSet.removeAll(referenceSet);
    Assert.assertEquals("There are too many elements:", referenceSet, actualSet);
  }
}
