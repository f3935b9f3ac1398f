/*
 * JUnit cases that act as hand-run XML-RPC clients for the remote control handler. Each builds a
 * proxy of RemoteControlInterface for the handler name "garvivikRemoteControl" at a fixed endpoint
 * on port 2000. It then calls one or more remote methods, printing values or pausing so the effect
 * can be watched in the running GUI. No test asserts anything. The tests need a running instance
 * whose run() has registered the handler on that port.
 */
package org.garvivik.project_specific.theseus_medico;

import de.dfki.util.xmlrpc.XmlRpc;
import de.dfki.util.xmlrpc.common.XmlRpcConnection;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * testcases for remote control of GarviVik for the RadSpeech Demonstrator
 * 
 */
public class RemoteControlTest
{

    /**
     * Pops up document 2, then polls the birds-eye index once a second for ten seconds, so hover
     * changes made by hand appear in the output.
     */
    @Test
    public void testGetCurrentlySelectedBirdsEyeViewDocIndex()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    client.setBirdsEyePopUpResultDoc( 2 );

	    for ( int i = 0; i < 10; ++i )
	    {
		Thread.sleep( 1000 );
		System.out.println( client.getCurrentlySelectedBirdsEyeViewDocIndex() );
	    }

	} catch ( Exception e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testGetCurrentlySelectedResultViewDocIndex()
    {
	// Only MalformedURLException is caught here, so an unchecked exception from the remote call
	// propagates and fails the test.
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );

	    System.out.println( client.getCurrentlySelectedResultViewDocIndex() );
	} catch ( MalformedURLException e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testGetCurrentResultCount()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );

	    System.out.println( client.getCurrentResultCount() );
	} catch ( MalformedURLException e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testMarkResultDocAsContentRelevantInt()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    // markResultDocAsContentRelevant declares throws Exception, so this test catches Exception
	    // rather than only MalformedURLException.
	    client.markResultDocAsContentRelevant( 2 );
	} catch ( Exception e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testSearch()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    // Other runtime failures are not caught here; the server side logs its own search errors.
	    client.search();
	} catch ( MalformedURLException e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testSearchForResultDocInt()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    // Resets the remote view, makes result 2 the context document and searches with it.
	    client.searchForResultDoc( 2 );
	} catch ( Exception e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testSelectMenuValues()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );

	    // The one-second pauses between select and deselect let the menu changes be seen in the
	    // GUI.
	    Set<String> hsMenuValues = new HashSet<String>();
	    hsMenuValues.add( "CHEST" );
	    client.selectMenuValues( "body part examined", hsMenuValues, true );
	    Thread.sleep( 1000 );
	    client.selectMenuValues( "body part examined", hsMenuValues, false );
	    Thread.sleep( 1000 );

	    hsMenuValues = new HashSet<String>();
	    hsMenuValues.add( "hfs" );
	    client.selectMenuValues( "Patient position", hsMenuValues, true );
	    Thread.sleep( 1000 );
	    client.selectMenuValues( "Patient position", hsMenuValues, false );
	    Thread.sleep( 1000 );
	    // The last call selects "hfs" again, so it stays selected after the test.
	    client.selectMenuValues( "Patient position", hsMenuValues, true );

	} catch ( Exception e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testSetBirdsEyePopUpResultDoc()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    // Pops up documents 2, 3 and 4 two seconds apart.
	    client.setBirdsEyePopUpResultDoc( 2 );

	    Thread.sleep( 2000 );

	    client.setBirdsEyePopUpResultDoc( 3 );

	    Thread.sleep( 2000 );

	    client.setBirdsEyePopUpResultDoc( 4 );

	} catch ( Exception e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

    @Test
    public void testSetSearchTerms()
    {
	try
	{
	    // create XmlRpcCLient
	    RemoteControlInterface client = (RemoteControlInterface) XmlRpc.createClient( RemoteControlInterface.class, "garvivikRemoteControl", XmlRpcConnection.create( "http://rc-host.example:2000/" ) );
	    // Only fills the query field; the remote side runs no search for this call.
	    client.setSearchTerms( "leistenband" );
	} catch ( MalformedURLException e )
	{
	    Logger.getLogger( RemoteControlTest.class.getName() ).log( Level.SEVERE, "Error", e );
	}
    }

}
