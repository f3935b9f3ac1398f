/*
 * Turns an attributed string into an ARGB image of the given width. The text is cut into
 * paragraphs at each '\n', and each paragraph is broken into lines by a LineBreakMeasurer at the
 * image width less the offset on both sides. The line heights are summed to size the image, then
 * the lines are drawn top to bottom over the background. The two static settings are shared by all
 * callers and apply to every later createTextImage call.
 */
package org.garvivik.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;

import javax.swing.UIManager;

/**
 * Renders an attributed text into an image of a given width: the text is wrapped at word
 * boundaries, a '\n' starts a new line. Background and leading offset (the free space left of and
 * above the text) are static settings used by the following calls.
 */
public class MultiLineTextImageFactory
{
  protected static Color m_background = Color.white;
  protected static int m_iLeadingOffset = 0;

  public static Font getDefaultFont()
  {
    // The look and feel's label font; if it has none, Dialog plain 12 is used instead.
    Font font = UIManager.getFont("Label.font");
    if (font == null)
      font = new Font(Font.DIALOG, Font.PLAIN, 12);
    return font;
  }

  public static void setBackground(Color background)
  {
    m_background = background;
  }

  public static void setLeadingOffset(int iLeadingOffset)
  {
    m_iLeadingOffset = iLeadingOffset;
  }

  public static BufferedImage createTextImage(AttributedString text, int iImageWidth)
  {
    FontRenderContext frc = new FontRenderContext(null, true, true);
    // The offset is kept free on both sides, so a width of 200 with offset 10 wraps at 180. The
    // floor of 1 keeps the measurer's width positive when the image is narrower than the two
    // offsets.
    float fWrappingWidth = Math.max(1, iImageWidth - 2 * m_iLeadingOffset);

    // the lines of all paragraphs, null for an empty paragraph
    ArrayList<TextLayout> alLines = new ArrayList<TextLayout>();
    AttributedCharacterIterator itText = text.getIterator();
    int iParagraphStart = itText.getBeginIndex();
    // The loop also handles the closing DONE, so the last paragraph is laid out even without a
    // trailing '\n'. "ab\n\ncd" gives the lines of [0,2), a null for the empty paragraph at 3, and
    // the lines of [4,6).
    for (char c = itText.first();; c = itText.next())
    {
      if (c != '\n' && c != CharacterIterator.DONE)
        continue;

      int iParagraphEnd = itText.getIndex();
      // An empty stretch counts as a blank line only when it ends at a '\n'. For "ab\n" the empty
      // rest before DONE adds nothing.
      if (iParagraphEnd > iParagraphStart)
      {
        AttributedCharacterIterator itParagraph = new AttributedString(itText, iParagraphStart, iParagraphEnd).getIterator();
        // copying the paragraph moved the text's iterator
        itText.setIndex(iParagraphEnd);
        // Each nextLayout call takes as much of the paragraph as fits the wrapping width, until
        // the measurer reaches the paragraph's end.
        LineBreakMeasurer measurer = new LineBreakMeasurer(itParagraph, frc);
        while (measurer.getPosition() < itParagraph.getEndIndex())
          alLines.add(measurer.nextLayout(fWrappingWidth));
      }
      else if (c == '\n')
        alLines.add(null);

      if (c == CharacterIterator.DONE)
        break;
      // Skips the '\n' itself.
      iParagraphStart = iParagraphEnd + 1;
    }

    // Blank lines are as tall as an "X" in the default font, ascent plus descent, with no leading.
    float fEmptyLineHeight = new TextLayout("X", getDefaultFont(), frc).getAscent()
        + new TextLayout("X", getDefaultFont(), frc).getDescent();
    float fHeight = 2 * m_iLeadingOffset;
    for (TextLayout line : alLines)
      fHeight += line == null ? fEmptyLineHeight : line.getAscent() + line.getDescent() + line.getLeading();

    // The height is rounded up so the last line's descent is not cut off. Both sizes are at least
    // 1 because an image needs positive dimensions.
    BufferedImage image = new BufferedImage(Math.max(1, iImageWidth), Math.max(1, (int) Math.ceil(fHeight)),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // These hints match the antialiased, fractional FontRenderContext the lines were measured
    // with, so the drawn lines match the measured ones.
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g.setColor(m_background);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(Color.black);

    float fY = m_iLeadingOffset;
    for (TextLayout line : alLines)
    {
      if (line == null)
      {
        fY += fEmptyLineHeight;
        continue;
      }
      // The baseline lies one ascent below the top of the line; descent and leading then bring y
      // to the next line's top.
      fY += line.getAscent();
      line.draw(g, m_iLeadingOffset, fY);
      fY += line.getDescent() + line.getLeading();
    }
    g.dispose();

    return image;
  }
}
