// Stand-in for de.dfki.inquisitor.ui.color (not served): hands out a distinct colour per id, the
// first ids the first colours of a fixed palette, each id always the same colour.
package de.dfki.inquisitor.ui.color;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ColorFactory
{
	protected static final List<Color> FIRST_COLORS = Arrays.asList(new Color(255, 153, 0), new Color(51, 153, 255),
			new Color(102, 204, 0), new Color(255, 51, 153), new Color(153, 102, 255), new Color(255, 221, 0),
			new Color(0, 204, 204), new Color(204, 51, 0), new Color(153, 153, 153), new Color(0, 102, 51));

	protected HashMap<String, Color> m_hsId2Color = new HashMap<String, Color>();

	/** The palette handed out first, in order. */
	public List<Color> getFirstColors()
	{
		return FIRST_COLORS;
	}

	/** The colour of the id as "#rrggbb". */
	public String getHexColor4(String strId)
	{
		Color color = getColor4(strId);
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** The colour of the id: the next unused palette colour on its first call, then hues spread by the golden angle. */
	public Color getColor4(String strId)
	{
		Color color = m_hsId2Color.get(strId);
		if (color == null)
		{
			int iIndex = m_hsId2Color.size();
			color = iIndex < FIRST_COLORS.size() ? FIRST_COLORS.get(iIndex)
					: Color.getHSBColor((iIndex * 0.618034f) % 1f, 0.7f, 0.95f);
			m_hsId2Color.put(strId, color);
		}
		return color;
	}
}
