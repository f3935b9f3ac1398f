/*
 * Opens five search-related panels through their own mains on the event thread, one at a time,
 * then counts components in the visible frames. count walks a component tree recursively.
 * shownContentPane finds the visible JFrame whose content pane has a given type. The assertions
 * therefore rely on each main leaving its frame shown.
 */
package org.garvivik.util.swing;

import static org.garvivik.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JSlider;

import org.garvivik.config.QueryContextConfigView;
import org.garvivik.search.pull.sections.QueryContextContextualizationPanel;
import org.garvivik.search.pull.sections.TopicContextualizationPanel;
import org.garvivik.util.DoubleSliderTest;
import org.junit.Test;

/** Opens the search panels as their own mains do. */
public class SearchPanelMainsTest
{
	/**
	 * Depth-first: each component adds 1 if it has the type, plus the count inside it when it is a
	 * container. A matching container is thus counted along with any matches nested in it.
	 */
	static int count(Container container, Class<?> type)
	{
		int iCount = 0;
		for (Component compo : container.getComponents())
			iCount += (type.isInstance(compo) ? 1 : 0) + (compo instanceof Container ? count((Container) compo, type) : 0);
		return iCount;
	}

	/**
	 * Returns the first visible matching content pane in Frame.getFrames order, or null when none
	 * is shown.
	 */
	static Container shownContentPane(Class<?> type)
	{
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && frame instanceof JFrame && type.isInstance(((JFrame) frame).getContentPane()))
				return ((JFrame) frame).getContentPane();
		return null;
	}

	@Test
	public void mainsOpenTheirPanels() throws Exception
	{
		System.setProperty("kafkaRCP.baseDir", Files.createTempDirectory("panelMains").toString());
		// one after the other on the event thread, so no frame is laid out while a main switches the look and feel
		onEdt(() -> QueryContextConfigView.main(new String[0]));
		onEdt(() -> QueryContextContextualizationPanel.main(new String[0]));
		onEdt(() -> TopicContextualizationPanel.main(new String[0]));
		onEdt(() -> DoubleSliderTest.main(new String[0]));
		onEdt(() -> ChangeComponentRowPanelTest.main(new String[0]));

		assertTrue(shownContentPane(QueryContextConfigView.class) != null);
		// each: three single sliders and the orthogonal one of 'Technisch' and 'Maschinist'
		assertEquals(4, count(shownContentPane(QueryContextContextualizationPanel.class), JSlider.class));
		assertEquals(4, count(shownContentPane(TopicContextualizationPanel.class), JSlider.class));
		int iDoubleSliders = 0, iRowLabels = 0;
		// Counts double sliders across all visible frames. Labels are counted only inside
		// top-level children of a frame that hold a row panel, which is where the six expected
		// labels come from.
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible())
			{
				iDoubleSliders += count(frame, DoubleSlider.class);
				for (Component compo : frame.getComponents())
					if (compo instanceof Container && count((Container) compo, ChangeComponentRowPanel.class) > 0)
						iRowLabels += count((Container) compo, javax.swing.JLabel.class);
			}
		assertEquals(1, iDoubleSliders);
		assertEquals(6, iRowLabels);
	}
}
