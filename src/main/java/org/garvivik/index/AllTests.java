/*
 * Provides a JUnit 3 suite entry point that runners find through the static suite() method.
 */
package org.garvivik.index;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * All tests in one JUnit Test Suite
 */
public class AllTests
		extends TestCase
{
    public static void main(String[] args)
    {

    }

    public static Test suite()
    {
        TestSuite suite = new TestSuite("Tests for de.dfki.crone");
        return suite;
    }

}
