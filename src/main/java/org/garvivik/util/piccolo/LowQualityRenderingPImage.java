package org.garvivik.util.piccolo;

import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Image;

/**
 * A PImage that is always painted with low render quality (fast, without interpolation), also
 * when the canvas renders in high quality. Used for the many small images of result rows.
 */
public class LowQualityRenderingPImage extends PImage
{
  private static final long serialVersionUID = 5318451370512097781L;

  public LowQualityRenderingPImage(Image image)
  {
    super(image);
  }

  @Override
  protected void paint(PPaintContext paintContext)
  {
    int iOldQuality = paintContext.getRenderQuality();
    // The quality is switched only when needed and put back after painting, so the nodes painted
    // next get the canvas's quality again.
    if (iOldQuality != PPaintContext.LOW_QUALITY_RENDERING)
      paintContext.setRenderQuality(PPaintContext.LOW_QUALITY_RENDERING);

    super.paint(paintContext);

    if (iOldQuality != PPaintContext.LOW_QUALITY_RENDERING)
      paintContext.setRenderQuality(iOldQuality);
  }
}
