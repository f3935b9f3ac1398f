/*
 * Tests a started program on an index of four documents by driving its document views. The setup
 * in start writes a working directory holding a viewer script, a mail client script, a MIME type
 * to application config and a docs folder with three HTML documents and one text file, then
 * indexes them through TestProgram. Each test fetches indexed documents with the "fox" query in
 * result, opens views on the Swing event thread through onEdt, and reaches their panels through
 * views. All tests share the one program and s_dir, so views and push search configurations left
 * by one test are still there in later ones.
 */
package org.garvivik.documents;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;

import org.garvivik.TestProgram;
import org.garvivik.GarviVik;
import org.garvivik.core.GarviVikDocument;
import org.garvivik.core.GarviVikQuery;
import org.garvivik.documents.pushsearch.GarviVikPushSearchView;
import org.garvivik.documents.pushsearch.PushSearchConfiguration;
import org.garvivik.documents.pushsearch.PushTreeModel.GarviVikDocumentNode;
import org.garvivik.documents.pushsearch.UserAnnotationView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** The document views of a started program on an index of four documents (needs a display, e.g. Xvfb). */
public class DocumentViewsTest
{
	/**
	 * Set once in start. It holds both scripts, the config, the docs folder and viewed.txt, which
	 * the viewer script writes.
	 */
	static File s_dir;

	@BeforeClass
	public static void start() throws Exception
	{
		s_dir = TestProgram.workingDir("documentViews");
		// the native application of .txt documents: a script that notes the path it is asked to show
		File viewer = new File(s_dir, "viewer.sh");
		// The script writes its first argument into viewed.txt, so the third test can read back
		// the path the program asked it to show.
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > " + new File(s_dir, "viewed.txt") + "\n");
		viewer.setExecutable(true);
		// the mail client: one that never reports its socket
		File mailClient = new File(s_dir, "mail.sh");
		// The script only sleeps for 5 seconds. The third test asserts the viewer call returns in
		// under 3000 ms, so a call that waited for this client would make it fail.
		Files.writeString(mailClient.toPath(), "#!/bin/sh\nsleep 5\n");
		mailClient.setExecutable(true);
		Files.writeString(new File(s_dir, "config/mimeType2ViewerApp.conf").toPath(), ".txt = " + viewer + "\nmessage/rfc822 = " + mailClient + ":9\n");
		File docs = new File(s_dir, "docs");
		docs.mkdirs();
		// Each entry is name|title|author|body, and split needs "\\|" because a bare | is regex
		// alternation. For example, "a|Fox notes|Anna Berg|The quick fox." becomes a.html with
		// title "Fox notes" and author meta "Anna Berg". Every body, and d.txt, contains "fox", so
		// the query in result can reach all four documents.
		String[] straDocs = { "a|Fox notes|Anna Berg|The quick fox.", "b|Fox tales|Anna Berg|A fox and a crow.", "c|Fruit|Carl Dorn|A fox in the pears." };
		for (String strDoc : straDocs)
		{
			String[] parts = strDoc.split("\\|");
			Files.writeString(new File(docs, parts[0] + ".html").toPath(), "<html><head><title>" + parts[1] + "</title><meta name=\"author\" content=\""
					+ parts[2] + "\"></head><body>" + parts[3] + "</body></html>");
		}
		Files.writeString(new File(docs, "d.txt").toPath(), "Fox food.");
		TestProgram.startAndIndex(docs);
	}

	/**
	 * Runs the "fox" query and returns the first hit whose title attribute equals strTitle. If
	 * there is no match it throws an AssertionError carrying the title, so the failing test names
	 * the missing document.
	 */
	static GarviVikDocument result(String strTitle) throws Exception
	{
		for (GarviVikDocument doc : new GarviVikQuery("fox", null, 1f, null).calculateResult())
			if (strTitle.equals(doc.getAttributeValue("title"))) return doc;
		throw new AssertionError(strTitle);
	}

	/**
	 * Gathers the content panes of the frames in perspective 0 that are instances of type, in
	 * frame order. The list is empty when there are none, so callers' get(0) then throws.
	 */
	static <T> List<T> views(Class<T> type)
	{
		List<T> views = new ArrayList<>();
		for (JInternalFrame frame : KafkaRCP.getPerspectivePluginFrames(0))
			if (type.isInstance(frame.getContentPane())) views.add(type.cast(frame.getContentPane()));
		return views;
	}

	@Test
	public void resultOpensInDocumentViewWithItsPushSearchAndTags() throws Exception
	{
		// A push search labelled "Same author" that matches the shown document's creator against
		// other documents' creator. It is registered before the details view opens.
		MultiValueConfiguration sameAuthor = new MultiValueConfiguration();
		sameAuthor.add("label", "Same author");
		sameAuthor.add("sourceAttribute", "creator");
		sameAuthor.add("targetAttribute", "creator");
		PushSearchConfiguration.add(sameAuthor);
		GarviVikDocument doc = result("Fox notes");
		GarviVikDocumentPool pool = (GarviVikDocumentPool) KafkaRCP.showView("plugins/views/Documents/Document Pool", null).getContentPane();
		// Adds the document to the pool list, selects it and fires the "showDetailsItem" command,
		// all on the event thread as Swing requires.
		onEdt(() -> {
			pool.m_documentList.addDocument(doc);
			pool.m_documentList.setSelectedIndex(0);
			pool.actionPerformed(new ActionEvent(pool, 0, "showDetailsItem"));
		});
		GarviVikPushSearchView view = views(GarviVikPushSearchView.class).get(0);
		StringBuilder shown = new StringBuilder();
		// Joins the text of every text component in the view, one per line, so the assertion finds
		// the body and "Author = Anna Berg" wherever each is shown.
		for (JTextComponent text : find(view, JTextComponent.class))
			shown.append(text.getText()).append('\n');
		assertTrue(shown.toString(), shown.toString().contains("The quick fox.") && shown.toString().contains("Author = Anna Berg"));

		// the push search finds the other document of the author
		TreeNode searchNode = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), until the root has exactly one child
		// and that child has children. The sleep sits in the update clause, so it runs after each
		// check.
		for (int i = 0; i < 100 && (searchNode == null || searchNode.getChildCount() == 0); i++, Thread.sleep(100))
		{
			TreeNode root = (TreeNode) find(view, JTree.class).get(0).getModel().getRoot();
			searchNode = root.getChildCount() == 1 ? root.getChildAt(0) : null;
		}
		// The only other document by Anna Berg is "Fox tales".
		assertEquals(1, searchNode.getChildCount());
		assertEquals("Fox tales", ((GarviVikDocumentNode) searchNode.getChildAt(0)).getDocument().getAttributeValue("title"));

		// a push search configured now reaches every searched document node of the tree, not only the first one updated
		GarviVikDocumentNode root = (GarviVikDocumentNode) searchNode.getParent(), tales = (GarviVikDocumentNode) searchNode.getChildAt(0);
		onEdt(() -> {
			tales.removeAllChildren();
			tales.executeSearch();
		});
		MultiValueConfiguration sameTitle = new MultiValueConfiguration();
		sameTitle.add("label", "Same title");
		sameTitle.add("sourceAttribute", "title");
		sameTitle.add("targetAttribute", "title");
		PushSearchConfiguration.add(sameTitle);
		// A one-element array lets the lambda hand a value back, since a lambda may only capture
		// effectively final locals.
		int[] iTalesSearches = new int[1];
		onEdt(() -> {
			root.update();
			tales.update();
			iTalesSearches[0] = tales.getChildCount(); // push searches without hits leave the tree later
		});
		// Two children: the author search and the title search that was added after tales was last
		// searched.
		assertEquals(2, iTalesSearches[0]);
		// Taken out again so the title push search does not stay registered for later tests,
		// unlike the author one.
		PushSearchConfiguration.remove(sameTitle);

		onEdt(() -> {
			// Types the tags into the first text pane of the annotation view and persists them.
			// The document is then rebuilt from its id to read the stored userannotation
			// attribute.
			find(find(view, UserAnnotationView.class).get(0), JTextPane.class).get(0).setText("mustread fauna");
			view.persistUserAnnotation();
		});
		assertEquals("mustread fauna", new GarviVikDocument(doc.getDocId()).getAttributeValue("userannotation"));
	}

	@Test
	public void documentsDraggedIntoThePoolStayThereAfterARestart() throws Exception
	{
		// Two showView calls on the same path give the source and target pools as separate frames.
		JInternalFrame sourceFrame = KafkaRCP.showView("plugins/views/Documents/Document Pool", null);
		JInternalFrame targetFrame = KafkaRCP.showView("plugins/views/Documents/Document Pool", null);
		GarviVikDocList source = ((GarviVikDocumentPool) sourceFrame.getContentPane()).m_documentList;
		GarviVikDocList target = ((GarviVikDocumentPool) targetFrame.getContentPane()).m_documentList;
		GarviVikDocument doc = result("Fruit");
		Point[] ends = new Point[2];
		onEdt(() -> {
			// The frames sit side by side with a 10 px gap, and the source is brought to the front
			// so the press lands on its list.
			sourceFrame.setBounds(0, 0, 300, 300);
			targetFrame.setBounds(310, 0, 300, 300);
			targetFrame.toFront();
			sourceFrame.toFront();
			source.addDocument(doc);
			source.setSelectedIndex(0);
			sourceFrame.validate();
			targetFrame.validate();
			// The start point is row 0's position within the list, moved by the list's screen
			// origin plus (20, 10) so it falls inside that row. The end point is 40 px inside the
			// target list.
			ends[0] = source.indexToLocation(0);
			ends[0].translate(source.getLocationOnScreen().x + 20, source.getLocationOnScreen().y + 10);
			ends[1] = target.getLocationOnScreen();
			ends[1].translate(40, 40);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(ends[0].x, ends[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moves in 20 equal steps so the gesture registers as a drag. With integer division, going
		// from x 50 to 390 puts step 10 at 50 + 340*10/20 = 220.
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * i / 20, ends[0].y + (ends[1].y - ends[0].y) * i / 20);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits up to 5 s for the drop to reach the target list.
		for (int i = 0; i < 50 && target.getDocuments().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(List.of(doc), target.getDocuments());

		// the platform's restart: the state of the open views is saved and loaded into a new main frame
		onEdt(() -> {
			// The state is saved before the main frame is disposed, and the new main frame is
			// built from it.
			KafkaRCP.savePersistentState();
			KafkaRCP.getMainFrame().dispose();
			new KafkaRCP("GarviVik").show();
		});
		List<List<GarviVikDocument>> pools = new ArrayList<>();
		for (GarviVikDocumentPool pool : views(GarviVikDocumentPool.class))
			pools.add(pool.m_documentList.getDocuments());
		// contains compares lists by equality, so some restored pool must hold exactly the dragged
		// document.
		assertTrue(pools.toString(), pools.contains(List.of(doc)));
	}

	@Test
	public void documentOpensInTheConfiguredNativeApplicationElseInTheSimpleView() throws Exception
	{
		GarviVikDocument txtDoc = result("d.txt");
		// d.txt has the .txt extension, which the config maps to the viewer script.
		onEdt(() -> NativeAppzDocumentViewer.showWithNativeViewer(txtDoc, null));
		File viewed = new File(s_dir, "viewed.txt");
		for (int i = 0; i < 50 && viewed.length() == 0; i++)
			Thread.sleep(100);
		// trim drops the newline that echo appends.
		assertEquals(new File(s_dir, "docs/d.txt").getPath(), Files.readString(viewed.toPath()).trim());

		// no application for HTML documents: their title and body in the simple index entry view
		onEdt(() -> NativeAppzDocumentViewer.showWithNativeViewer(result("Fox tales"), null));
		GarviVikSimpleIndexEntryView simpleView = views(GarviVikSimpleIndexEntryView.class).get(0);
		assertEquals("Fox tales", simpleView.m_myFrame.getTitle());
		assertEquals("A fox and a crow.", simpleView.m_bodyTextArea.getText().trim());

		// a mail is handed to the mail client without waiting for the client on the UI thread
		GarviVikDocument mail = new GarviVikDocument(Map.of("Content-Type", List.of("message/rfc822"), "source", List.of("imap://inbox/1")));
		long lStart = System.currentTimeMillis();
		onEdt(() -> NativeAppzDocumentViewer.showWithNativeViewer(mail, null));
		// The mail client sleeps for 5 s, so a return within 3 s shows the call did not wait on
		// it.
		assertTrue(System.currentTimeMillis() - lStart < 3000);
	}
}
