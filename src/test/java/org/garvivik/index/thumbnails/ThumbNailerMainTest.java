/*
 * Runs ThumbNailer's main twice, each time on a blank 600×400 PNG. The first run gives a source
 * and a target path; the second starts it as an XML-RPC server. Each time the test checks the
 * width of the thumb.png that gets written.
 */
package org.garvivik.index.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import de.dfki.util.xmlrpc.XmlRpc;

import org.junit.Test;

public class ThumbNailerMainTest
{
	@Test
	public void mainMakesAThumbnailOfTheGivenFile() throws Exception
	{
		File dir = Files.createTempDirectory("thumbs").toFile();
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
		// The target is given without an extension and the thumbnail lands in thumb.png; without a
		// size argument it comes out 300 pixels wide.
		ThumbNailer.main(new String[] { "-noLoggingConfig", "-ghostScriptExecPath", "gs", new File(dir, "pic.png").getPath(), new File(dir, "thumb").getPath() });
		assertEquals(300, ImageIO.read(new File(dir, "thumb.png")).getWidth());
	}

	@Test
	public void asServerItMakesThumbnailsForItsClients() throws Exception
	{
		File dir = Files.createTempDirectory("thumbs").toFile();
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
		int iPort;
		// Binding port 0 lets the system pick a free port, and the socket is closed again so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		ThumbNailer.main(new String[] { "-noLoggingConfig", "-ghostScriptExecPath", "gs", "-startAsServer", String.valueOf(iPort) });
		// The client calls the handler named ThumbNailerHandler on the loopback address at the
		// chosen port.
		ThumbNailerServiceInterface client = XmlRpc.createClient(ThumbNailerServiceInterface.class, "ThumbNailerHandler", "127.0.0.1", iPort);
		assertTrue(client.generateThumbNails(new File(dir, "pic.png").getPath(), new File(dir, "thumb").getPath(), 1, 100, "png"));
		assertEquals(100, ImageIO.read(new File(dir, "thumb.png")).getWidth());
	}
}
