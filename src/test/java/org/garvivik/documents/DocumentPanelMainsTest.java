/*
 * Fills a temporary working dir with the bundled working dir content and the reference config
 * files, and replaces the mime type mapping with one entry. It then runs the mains of
 * NativeAppsConfigView and GarviVikDocumentPool. Finally, on the event dispatch thread, it
 * searches the panels of all frames for both views.
 */
package org.garvivik.documents;

import static org.garvivik.TestProgram.find;
import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;

import de.dfki.inquisitor.resources.ResourceUtilz;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.garvivik.config.NativeAppsConfigView;
import org.junit.Test;
import org.kafkaRCP.ui.KafkaRCP;

/** The mains of the native apps configuration and the document pool open their panels in a prepared working dir. */
public class DocumentPanelMainsTest
{
	@Test
	public void mainsOpenTheirPanels() throws Exception
	{
		File dir = Files.createTempDirectory("documentPanelMains").toFile();
		System.setProperty("kafkaRCP.baseDir", dir.getPath());
		// The content and config files are all written before either main starts.
		ResourceUtilz.copyResources2Disk("/garvivikWorkingDirContent", dir.getPath(), false);
		KafkaRCP.copyReferenceConfigFiles(new File(dir, "config"));
		// With this single mapping, the first row of the apps table must read .pdf and evince.
		Files.writeString(new File(dir, "config/mimeType2ViewerApp.conf").toPath(), ".pdf = evince\n");
		NativeAppsConfigView.main(new String[0]);
		GarviVikDocumentPool.main(new String[0]);
		onEdt(() -> {
			List<Component> panels = new ArrayList<>();
			for (Frame frame : Frame.getFrames())
				panels.addAll(find(frame, JPanel.class));
			// find collects every JPanel below each frame, and the filter picks the apps config
			// view among them.
			NativeAppsConfigView appsView = (NativeAppsConfigView) panels.stream().filter(p -> p instanceof NativeAppsConfigView).findFirst().get();
			JTable table = find(appsView, JTable.class).get(0);
			assertEquals(".pdf evince", table.getValueAt(0, 0) + " " + table.getValueAt(0, 1));
			// Exactly one document pool panel is expected across all frames.
			assertEquals(1, panels.stream().filter(p -> p instanceof GarviVikDocumentPool).count());
		});
	}
}
