/*
 * Draws and measures text with a device LCDUI font and plugs into the TextRenderer API for the
 * style ids 19 to 27. The constructor picks a face, style and size from DeviceInfo.modelCode and
 * the style id, then initMetrics derives line height, descent and character gap from that font.
 * When charGap is zero, measuring and drawing go straight to the Font and ShapePainter. When
 * charGap is non-zero, they fall back to per-character loops, so each glyph advances by its width
 * plus the gap. Static helpers probe whether a character renders like the '\0' glyph, caching that
 * reference glyph on first use.
 */
package game.UI;

import game.DeviceInfo;
import game.GuiResources;
import game.TextUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FontTextRenderer extends TextRenderer
{
   /**
    * LCDUI font that every measure and draw call uses; it stays null after the no-argument
    * constructor.
    */
   protected Font font;
   private static int[] nullGlyphPixels; //pixels of the '\0' glyph
   private static int nullCharWidth; //charWidth('\0')
   private static Font probeFont; //font used for glyph probing
   /**
    * When set, probeGlyph also compares rendered pixels, not just character widths.
    */
   public static boolean useBitmapCompare;

   private TextRenderer italicVariant; //italic variant

   /**
    * Builds a variant with r's face and size but the given style bits, keeping r's style id so
    * initMetrics applies the same spacing rules.
    */
   private FontTextRenderer(FontTextRenderer r, int style)
   {
      styleId = r.styleId;
      this.font = Font.getFont(r.font.getFace(), style, r.font.getSize());
      initMetrics();
   }

   /**
    * Picks the font in two steps: the device model selects one of the choose methods, and that
    * method maps styleId to a font. Only ids 19 to 27 are mapped, and initMetrics needs font to be
    * set.
    */
   public FontTextRenderer(int styleId)
   {
      this.styleId = styleId;
      //pick the font set for this device type
      switch(DeviceInfo.modelCode)
      {
         case 190:
         case 186:
            chooseMediumFont();
            break;
         case 192:
            chooseLargeFont();
            break;
         case 205:
            chooseSmallFont();
            break;
         case 188:
            chooseFlatFont();
            break;
         case 183:
            chooseMixedFont();
            break;
         case 187:
         case 123:
         case 126:
         case 160:
         case 159:
         case 196:
         case 180:
         case 182:
         case 184:
         case 185:
            chooseDefaultMedium();
            break;
         default:
            chooseDefaultFont();
            break;
      }
      // Must run after font is chosen, because every metric is read from it.
      initMetrics();
   }

   /**
    * Leaves font and all metrics unset; getFont returns null until font is assigned.
    */
   public FontTextRenderer()
   {
   }


   /**
    * On the first call, caches the probe font, the width of '\0' and its rendered pixels. A
    * character whose width differs from '\0' returns true at once. Only when the widths match and
    * useBitmapCompare is set are the pixels rendered and compared, returning true on an exact
    * match.
    */
   public static boolean probeGlyph(char ch)
   {
      if(FontTextRenderer.probeFont == null) //lazy init
      {
         FontTextRenderer.probeFont = FontTextRenderer.plainMediumFont();
         FontTextRenderer.nullCharWidth = FontTextRenderer.probeFont.charWidth('\0');
         FontTextRenderer.nullGlyphPixels = ShapePainter.getPixels(FontTextRenderer.renderGlyph(FontTextRenderer.probeFont, '\0', 0));
      }
      if(FontTextRenderer.nullCharWidth != FontTextRenderer.probeFont.charWidth(ch))
         return true;
      if(useBitmapCompare)
      {
         int[] pixels = ShapePainter.getPixels(FontTextRenderer.renderGlyph(FontTextRenderer.probeFont, ch, 0));
         if(pixels != null && TextUtil.arraysEqual(pixels, FontTextRenderer.nullGlyphPixels))
            return true;
      }
      return false;
   }

   /**
    * Renders one character into an image one pixel taller than the font height. The image is
    * filled first with the inverted colour (color ^ 0xFFFFFF) so glyph pixels stand out from the
    * background.
    */
   private static Image renderGlyph(Font font, char c, int color)
   {
      try
      {
         int w = font.charWidth(c);
         int h = font.getHeight();
         Image image = Image.createImage(w, h + 1);
         ShapePainter g;
         (g = new ShapePainter(image)).setColor(color ^ 0xFFFFFF);
         g.fillRect(0, 0, w, h + 1);
         g.setColor(color);
         g.setFont(font);
         // Anchor 20 is TOP|LEFT, so the glyph sits at the image's top-left corner.
         g.drawChar(c, 0, 0, 20);
         return image;
      }
      catch(Throwable e)
      {
         // Any failure, such as a zero-width character that Image.createImage rejects, yields
         // null; probeGlyph checks for this.
         return null;
      }
   }


   public final void drawChar(ShapePainter g, char ch, int x, int y, int align)
   {
      g.setColorFrom(this);
      // Clears bit 0x1000000, which TextRenderer uses for vertical text that a Font cannot draw.
      align &= 0xFEFFFFFF;
      // VCENTER (2) plus 14 gives TOP (16); moving y up by half a line then centres the text on
      // the original y.
      if((align & 2) != 0)
      {
         align += 14; //vertical centre -> top
         y -= lineHeight / 2;
      }
      g.drawChar(ch, x, y, align);
   }


   public final void drawChars(ShapePainter g, char[] chars, int offset, int length, int x, int y, int align)
   {
      // With a gap the native call would ignore it, so the characters go through the per-character
      // path of drawString.
      if(charGap != 0)
         drawString(g, new String(chars, offset, length), x, y, align);
      else
      {
         g.setColorFrom(this);
         align &= 0xFEFFFFFF;
         if((align & 2) != 0)
         {
            align += 14; //vertical centre -> top
            y -= lineHeight / 2;
         }
         g.drawChars(chars, offset, length, x, y, align);
      }
   }


   public final void drawString(ShapePainter g, String s, int x, int y, int align)
   {
      g.setColorFrom(this);
      align &= 0xFEFFFFFF;
      if((align & 2) != 0)
      {
         align += 14; //vertical centre -> top
         y -= lineHeight / 2;
      }

      // Manual layout: alignment is applied here, and each character is then drawn top-left and
      // advanced by charAdvance so the gap appears. Vertical centring was already converted to top
      // above.
      if(charGap != 0)
      {
         if((align & 8) != 0)
            x -= measureString(s); //right align
         if((align & 0x20) != 0) //bottom
            y -= lineHeight;
         if((align & 1) != 0) //centre justify
            x -= (measureString(s) / 2 - charGap);

         for(int i = 0; i < s.length(); i++)
         {
            char ch = s.charAt(i);
            g.drawChar(ch, x, y, 20);
            x += charAdvance(ch);
         }
      }
      else
         g.drawString(s, x, y, align);
   }


   public final TextRenderer getStyleVariant()
   {
      // Built once and cached. An already italic font is its own variant; otherwise the current
      // style bits get ITALIC added.
      if(italicVariant == null)
         italicVariant = (font.isItalic() ? (TextRenderer)this : new FontTextRenderer(this, font.getStyle() | Font.STYLE_ITALIC));
      return italicVariant;
   }


   private static Font boldLargeFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }


   private static Font plainLargeFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   }


   public final Font getFont()
   {
      return font;
   }

   private static Font boldMediumFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   }


   private static Font plainMediumFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }


   private static Font boldSmallFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }


   private static Font plainSmallFont()
   {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }


   /**
    * With a gap the base class sums charAdvance per character, matching how drawString places
    * them; without one the font's own width is exact.
    */
   public final int measureSubstring(String s, int offset, int length)
   {
      if(charGap != 0)
         return super.measureSubstring(s, offset, length);
      return font.substringWidth(s, offset, length);
   }


   public final int measureString(String s)
   {
      if(charGap != 0)
         return super.measureString(s);
      return font.stringWidth(s);
   }


   public final int measureChars(char[] chars, int offset, int length)
   {
      if(charGap != 0)
         return super.measureChars(chars, offset, length);
      return font.charsWidth(chars, offset, length);
   }


   /**
    * Example: charWidth 6 and charGap 2 give an advance of 8.
    */
   public final int charAdvance(char ch)
   {
      return (font.charWidth(ch) + charGap);
   }


   /**
    * Sets metrics from the font. For example, height 16 and baseline 13 give descent 3. topPadding
    * and charSpacing are always 0 here.
    */
   private void initMetrics()
   {
      descent = font.getHeight() - font.getBaselinePosition();
      topPadding = 0;
      charGap = 0;
      charSpacing = 0;
      lineHeight = font.getHeight();
      //extra line spacing for the small styles on some devices
      if((styleId == 25 || styleId == 26 || styleId == 23 || styleId == 24) && (DeviceInfo.modelCode == 127 || DeviceInfo.modelCode == 124 || DeviceInfo.modelCode == 181))
         lineHeight += 1;
      // Style 27 is the only one with a gap, and this switches measuring and drawing to the
      // per-character paths.
      if(styleId == 27)
         charGap = GuiResources.padding - 1;
   }


   /**
    * Base mapping used by most devices and as the fallback of the other choose methods; styles 19
    * and 27 share a font, as do 23 and 25, and 24 and 26.
    */
   private void chooseDefaultFont()
   {
      switch(styleId)
      {
         case 19:
         case 27:
            font = boldLargeFont();
            break;
         case 20:
            font = plainLargeFont();
            break;
         case 21:
            font = boldMediumFont();
            break;
         case 22:
            font = plainMediumFont();
            break;
         case 25:
         case 23:
            font = boldSmallFont();
            break;
         case 24:
         case 26:
            font = plainSmallFont();
            break;
      }
   }


   /**
    * Styles 23 to 26 get medium instead of small fonts; all others use the base mapping.
    */
   private void chooseMediumFont()
   {
      switch(styleId)
      {
         case 25:
         case 23:
            font = boldMediumFont();
            break;
         case 26:
         case 24:
            font = plainMediumFont();
            break;
         default:
            chooseDefaultFont();
            break;
      }
   }


   /**
    * Styles 23 and 24 get the plain large font; the rest follow the base mapping.
    */
   private void chooseLargeFont()
   {
      switch(styleId)
      {
         case 23:
         case 24:
            font = plainLargeFont();
            break;
         default:
            chooseDefaultFont();
            break;
      }
   }


   /**
    * Styles 23 and 24 move up to medium; 25 and 26 stay small through the base mapping.
    */
   private void chooseDefaultMedium()
   {
      switch(styleId)
      {
         case 23:
            font = boldMediumFont();
            break;
         case 24:
            font = plainMediumFont();
            break;
         default:
            chooseDefaultFont();
            break;
      }
   }


   /**
    * Styles 23 and 24 share the plain medium font; the rest use the base mapping.
    */
   private void chooseFlatFont()
   {
      switch(styleId)
      {
         case 23:
         case 24:
            font = plainMediumFont();
            break;
         default:
            chooseDefaultFont();
            break;
      }
   }


   /**
    * Full mapping of its own that never uses the base mapping; only ids 19 to 27 get a font.
    */
   private void chooseMixedFont()
   {
      switch(styleId)
      {
         case 21:
         case 27:
         case 19:
            font = boldLargeFont();
            break;
         case 22:
         case 20:
            font = plainLargeFont();
            break;
         case 23:
            font = boldLargeFont();
            break;
         case 25:
            font = boldMediumFont();
            break;
         case 24:
            font = plainLargeFont();
            break;
         case 26:
            font = plainMediumFont();
            break;
      }
   }


   /**
    * Every style id gets the plain small font.
    */
   private void chooseSmallFont()
   {
      font = plainSmallFont();
   }


   /**
    * Same result as probeGlyph.
    */
   public static boolean isFallbackChar(char ch)
   {
      if(FontTextRenderer.probeGlyph(ch))
         return true;
      return false;
   }
}
