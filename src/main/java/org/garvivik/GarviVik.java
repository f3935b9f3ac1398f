package org.garvivik;

import de.dfki.inquisitor.resources.ResourceUtilz;

import java.io.File;
import java.util.logging.Logger;

import org.garvivik.core.weaving.GarviVikClassWeaver;
import org.garvivik.webservice.GarviVikServerManager;
import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

/**
 * The start of the GarviVik desktop program: prepares the working dir, weaves the Lucene classes,
 * starts the runnable plugins and shows the main frame with the views it can open.
 */
public class GarviVik
{
	public static void main(String[] args) throws Exception
	{
		// the working dir content is copied as GarviVikServerManager.main does it
		ResourceUtilz.copyResources2Disk("/garvivikWorkingDirContent", KafkaRCPConstants.addKafkaBaseDir2RelativePath("."), false);
		KafkaRCP.copyReferenceConfigFiles(new File(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config")));
		// Logging is configured before the first log call below, so the weaving message goes to
		// the configured handlers.
		GarviVikServerManager.initializeLogging();

		// before the Lucene classes are first used
		Logger.getLogger(GarviVik.class.getName()).info("weaving classes..");
		GarviVikClassWeaver.weaveClasses();

		// The frame is created only after weaving, which keeps weaving ahead of the first use of
		// the Lucene classes.
		KafkaRCP kafkaRCP = new KafkaRCP("GarviVik");
		KafkaRCP.startRunnablePlugins();
		kafkaRCP.show();
	}
}
