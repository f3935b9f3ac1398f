/*
 * JUnit tests for GarviVikServiceHandler: one handler is built once for all tests over an index
 * directory under the system temp directory on port 2667, and shut down after the last test. One
 * test builds a second handler from the default configuration and prints its index set ids for a
 * person to check by eye.
 */
package org.garvivik.ws.xmlrpc;

import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GarviVikServiceHandlerTest
{
  
  static GarviVikServiceHandler serviceHandler;

  @BeforeClass
  public static void setUpBeforeClass()
      throws Exception
  {
    String strTmpDir = System.getProperty("java.io.tmpdir");
    // Appends the directory name with '/', so a temp dir of "/tmp" gives
    // "/tmp/garviVikTestIndexDir".
    strTmpDir = strTmpDir + "/garviVikTestIndexDir";
    // The index directories go in as a one-element list; 2667 is the port handed to the handler.
    serviceHandler = new GarviVikServiceHandler(Collections.singletonList(strTmpDir), 2667);
  }

  @AfterClass
  public static void tearDownAfterClass()
      throws Exception
  {
    // JUnit runs this once after all tests, including when some of them fail, so the shared
    // handler is shut down either way.
    serviceHandler.shutDown();
  }

  @Before
  public void setUp()
      throws Exception
  {

  }

  @After
  public void tearDown()
      throws Exception
  {

  }

  @Test
  public void testGetServiceRDBMSPlugin()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetIndexSetRDBMSPlugins()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGarviVikServiceHandler()
  {

    try
    {
      // This local shadows the static field, so the calls in this block go to the fresh
      // default-configured instance, not the shared one.
      GarviVikServiceHandler serviceHandler = new GarviVikServiceHandler();

      System.out.println("Check manually whether there are the right indexset ids from the default configuration file:");
      System.out.println(serviceHandler.getIndexSetIDs());
    }
    catch (Exception e)
    {
      // The exception is printed and the method returns normally, so JUnit does not count it as an
      // error.
      e.printStackTrace();
    }

  }

  @Test
  public void testGarviVikServiceHandlerHashMapOfStringListOfStringListOfBooleanStringInt()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGarviVikServiceHandlerListOfStringStringInt()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testAddIndexSet()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testAddWaitingDocumentData()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testAppend2DocumentStringMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testAppend2DocumentStringStringMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testDeleteDocumentStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testDeleteDocumentStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testEnabled4RemoteAccess()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetDocumentStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetDocumentStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetDocumentAttributeValuesStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetDocumentAttributeValuesStringStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetDocuments()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetIndexSetIDs()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetIndexSet()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetIndexSetReaderURI()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetIndexSetSearcherURI()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetRelatedThesaurusTermsObject()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetRelatedThesaurusTerms()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetSimilarDocsStringStringMapOfStringFloatMapOfStringStringStringSetOfStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetSimilarDocsStringStringMapOfStringFloatStringSetOfStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetTermsWithSameStem()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testGetWaitingDocumentAppends()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexDocumentByteArrayStringMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexDocumentByteArrayStringStringArrayStringArrayString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexDocumentDontBlockByteArrayStringMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexDocumentDontBlockByteArrayStringStringArrayStringArrayString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexwebsiteStringIntMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexwebsiteStringIntStringArrayStringArrayString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexwebsiteDontBlockStringIntMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testIndexwebsiteDontBlockStringIntStringArrayStringArrayString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testInsertDocumentMultiValueHashMapOfStringStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testInsertDocumentStringArrayStringArrayString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testPersistConfig()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testRemoveIndexSet()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testReplaceDocumentAttributesStringMultiValueHashMapOfStringStringSetOfStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testReplaceDocumentAttributesStringStringMultiValueHashMapOfStringStringSetOfStringString()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testResetDefaultIndex()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testSearch()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testSimpleAliveTest()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testSynchronizeThesauriDB()
  {
    Assert.fail("Not yet implemented");
  }

  @Test
  public void testRun()
  {
    Assert.fail("Not yet implemented");
  }

}
