/*
 * Checks the symbol renderer by drawing one symbol key onto a white 100x100 AWT image through an
 * lcdui Graphics adapter, then probing single pixels for black ink. Each test draws on a fresh
 * image, so keys never share pixels. Key 17 must ink near the left edge at row 41 and not the
 * right, key 20 the reverse, and key 999 must ink near the top centre but not at (10, 60).
 */
package game.NAV;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.UI.ShapePainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Symbols come from /res/symbols.dat: key 17 turns left, key 20 is the same record mirrored. */
public class SymbolRendererTest
{
  /** An lcdui Graphics painting into an AWT image. */
  private static class ImageGraphics extends Graphics
  {
    final BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();

    ImageGraphics()
    {
      // The white background makes any pure-black pixel mean the symbol drew there.
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, 100, 100);
    }

    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public int getClipX() { return g.getClipBounds().x; }
    public int getClipY() { return g.getClipBounds().y; }
    public int getClipWidth() { return g.getClipBounds().width; }
    public int getClipHeight() { return g.getClipBounds().height; }
    public void setColor(int rgb) { g.setColor(new Color(rgb)); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void fillArc(int x, int y, int w, int h, int start, int arc) { g.fillArc(x, y, w, h, start, arc); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
      // The triangle is drawn with AWT's fillPolygon using its three corner points.
      g.fillPolygon(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3);
    }

    /**
     * Masks off the alpha byte from getRGB, so only pure black counts as ink and grey edge pixels
     * do not.
     */
    boolean inked(int x, int y) { return (image.getRGB(x, y) & 0xffffff) == 0; }
  }

  private static ImageGraphics draw(int key)
  {
    ImageGraphics graphics = new ImageGraphics();
    // Passes black (0x000000) as the drawing colour and white as the background, matching inked();
    // the 100x100 size matches the image.
    SymbolRenderer.getInstance().drawSymbol(new ShapePainter(graphics, 100, 100), -1, key, 0, null, 0, 0, 100, 100, 0, 0,
        0x000000, 0xffffff, 0, null);
    return graphics;
  }

  @Test
  public void turnArrowPointsLeftAndItsMirrorRight()
  {
    ImageGraphics left = draw(17);
    ImageGraphics right = draw(20);
    assertTrue(left.inked(8, 41));
    assertFalse(left.inked(92, 41));
    assertTrue(right.inked(92, 41));
    assertFalse(right.inked(8, 41));
  }

  @Test
  public void unknownKeyDrawsTheFirstSymbol()
  {
    ImageGraphics straight = draw(999);
    assertTrue(straight.inked(50, 8));
    assertFalse(straight.inked(10, 60));
  }
}
