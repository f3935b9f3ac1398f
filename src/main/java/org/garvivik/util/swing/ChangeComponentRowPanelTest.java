/*
 * Builds a frame by hand to show how a ChangeComponentRowPanel lays out six labels of differing
 * widths inside a gray-bordered box, for a person to judge by eye when main is run.
 */
package org.garvivik.util.swing;

import info.clearthought.layout.TableLayout;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class ChangeComponentRowPanelTest
{
  public static void main(String[] args)
  {
    
    // One FILL column and one PREFERRED row let the panel take the root panel's full width but
    // only its own preferred height.
    double col[] = new double[]{TableLayout.FILL};
    double row[] = new double[]{TableLayout.PREFERRED};
    JPanel rootPanel = new JPanel();
    rootPanel.setLayout(new TableLayout(col, row));

    ChangeComponentRowPanel panel = new ChangeComponentRowPanel();
    panel.add(new JLabel("bla"));
    panel.add(new JLabel("blaaaaa"));
    panel.add(new JLabel("blaaaaaaa"));
    panel.add(new JLabel("blaaa"));
    panel.add(new JLabel("blaaa"));
    panel.add(new JLabel("blaaaa"));
    
    panel.setBorder(BorderFactory.createLineBorder(Color.gray));

    // Cell 0,0 with full justification both ways, so the panel stretches over that whole cell.
    rootPanel.add("0,0,f,f", panel);

    JFrame frame = new JFrame();

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(rootPanel);
    frame.setSize(500, 5);
    frame.pack();
    frame.setVisible(true);
    frame.pack();
    
  }
  
  @Test
  public void testSizeAppearence(){

  }
  
}
