/*
 * Offers to add the user's home directory as an indexer source when the indexer source
 * configuration is empty. run calls prepareInitialIndexerSources and logs any exception instead of
 * propagating it; that method loads the config, waits for the main window, asks the user, and
 * writes the config back only for "Yes" or "Never ask again".
 */
package org.garvivik.core;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.exceptions.ExceptionUtils;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.kafkaRCP.core.KafkaRCPConstants;
import org.kafkaRCP.ui.KafkaRCP;

public class StartupRunnablePlugin implements Runnable
{
	public StartupRunnablePlugin()
	{
	}

	public void run()
	{
		try
		{
			prepareInitialIndexerSources();
		} catch (Exception e)
		{
			Logger.getLogger(this.getClass().getName()).severe(
					ExceptionUtils.createStackTraceString(e));
		}
	}

	/**
	 * Adds the users directory for search as initial action - if not already
	 * configured to be an indexer source.
	 * 
	 * @throws Exception
	 */
	void prepareInitialIndexerSources() throws Exception
	{
		MultiValueConfiguration sourceConfig = new MultiValueConfiguration();
		sourceConfig.loadFromFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));

		// Any configured entry suppresses the dialog.
		if (!sourceConfig.isEmpty())
			return;

		// - ask if the personal directory should get added.
		while (true)
		{
			// Wait until the main frame is visible.
			Thread.sleep(1000);
			if (KafkaRCP.getMainFrame().isVisible())
				break;
		}
		int iReturnVal;
		Object[] options =
		{ "Yes", "No", "Never ask again" };
		iReturnVal = JOptionPane
				.showOptionDialog(
						KafkaRCP.getMainFrame(),
						"The indexer sources list is empty.\nShould GarviVik prepare your personal (home) directory for searching?",
						"Nothing to do :|", JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[2]);

		// The result is the chosen option's index: 0 equals YES_OPTION and 2 ("Never ask again")
		// equals CANCEL_OPTION; "No" (1) or closing the dialog (-1) writes nothing.
		if (iReturnVal == JOptionPane.YES_OPTION)
		{
			sourceConfig.add("directory", System.getProperty("user.home"));
			sourceConfig.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		} else if (iReturnVal == JOptionPane.CANCEL_OPTION)
		{
			// Any stored entry makes the config non-empty, so the early return skips the dialog on
			// later runs.
			sourceConfig.add("directory", "garviVikDummy");
			sourceConfig.storeInFile(KafkaRCPConstants.addKafkaBaseDir2RelativePath("./config/indexerSources.conf"));
		}
	}
}
