/*
 * Shows a DoubleSlider next to a label in a 100 by 100 panel inside a window, for checking it by
 * eye. The track takes the look-and-feel's button shadow colour and the background takes the
 * scroll bar background. The slider has a lowered etched border, and closing the window ends the
 * program.
 */
package org.garvivik.util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.garvivik.util.swing.DoubleSlider;

public class DoubleSliderTest
{
  public static void main(String[] astrArgs)
  throws Exception
  {
    JPanel panel = new JPanel();
    
    DoubleSlider doubleSlider = new DoubleSlider();
    Color colorDefault = (Color)UIManager.get( "Button.shadow");
    doubleSlider.setTrackColor(colorDefault);
    colorDefault = (Color)UIManager.get( "ScrollBar.background");
    doubleSlider.setBackground(colorDefault);

    doubleSlider.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    
    panel.add(doubleSlider);
    panel.add(new JLabel("huuhuuu"));
    panel.setPreferredSize(new Dimension(100, 100));

    
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(panel);
    frame.pack();
    frame.setVisible(true);
  }
}
