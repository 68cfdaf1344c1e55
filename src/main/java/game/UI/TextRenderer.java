/*
 * Renders text in two roles. Built from a byte font description, it draws glyphs cut from a strip
 * image, or through SymbolRenderer when no image follows the glyph table. Built from a char array,
 * it lays text out in a box: control codes become per-character flags in lineFlags, wrapText
 * records line starts into lineStarts, and drawLines paints the visible lines starting at
 * startLine, switching between baseStyle and altStyle and changing colour as the flags require.
 * setStartLine and moveLine scroll the box. FontTextRenderer overrides measuring and drawing for
 * device fonts.
 */
package game.UI;

import game.DeviceInfo;
import game.GuiResources;
import game.NAV.SymbolRenderer;
import game.TextUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import math.Geodesy;

public class TextRenderer
{
   /**
    * Pixels above the glyphs; subtracted in getLeading.
    */
   protected int topPadding;
   /**
    * Pixels below the baseline; used to place baseline-anchored glyphs and returned by getAscent.
    */
   protected int descent;
   protected int charSpacing;
   protected int lineHeight;
   protected Image glyphImage;
   protected Image altGlyphImage;
   protected int styleId;
   /**
    * Width of each glyph in the strip; their running sum is also each glyph's offset in the strip
    * image.
    */
   protected int[] glyphAdvances;
   /**
    * Maps a character code 0 to 255 to its glyph index plus one; 0 marks a character with no
    * glyph.
    */
   protected byte[] charIndexMap;
   protected int glyphCount;
   /**
    * Lines beyond what fits in the box, never negative; it is the last start line moveLine scrolls
    * to.
    */
   protected int overflowLines;
   protected int startLine;
   protected int charGap;
   protected SymbolRenderer nativeRenderer;
   protected int offsetY;
   protected int offsetX;
   protected int shadowOffset;
   /**
    * Per-character bits: 1 printable, 2 alternate style, 4 red, 8 blue, 16 image.
    */
   protected char[] lineFlags;
   protected char[] text;
   protected boolean wrap;
   protected TextRenderer altStyle;
   protected TextRenderer baseStyle;
   protected int lineCount;
   /**
    * Start index of each line, with one more entry holding the end index of the last line.
    */
   protected int[] lineStarts;
   /**
    * Holds the height limit passed as maxHeight; drawLines treats 0 or less as unlimited.
    */
   protected int maxWidth;
   protected int boxWidth;
   /**
    * Number of whole lines that fit in maxHeight.
    */
   protected int maxLines;
   protected int boxX;
   protected int boxY;

   public TextRenderer(TextRenderer baseStyle, TextRenderer altStyle, int x, int y, int width, int maxHeight, char[] text, boolean wrap)
   {
      this.baseStyle = baseStyle;
      this.altStyle = altStyle;
      this.boxX = x;
      this.boxY = y;
      this.boxWidth = width;
      this.maxWidth = maxHeight;
      this.wrap = wrap;
      this.text = text;
      int textLength = this.text.length;
      this.lineFlags = new char[textLength];
      int baseStyleFlag = 0;
      int altStyleFlag = 0;
      for(int i = 0; i < textLength; i++)
      {
         switch(this.text[i])
         {
            case 1: //image on
               baseStyleFlag = 16;
               break;
            case 2: //alt on
               altStyleFlag = 2;
               break;
            case 3: //char image
               this.lineFlags[i] = (char)(this.lineFlags[i] | 16);
               break;
            case 4: //alt off
               altStyleFlag = 0;
               break;
            case 5: //red on
               baseStyleFlag = 4;
               break;
            case 6: //colour and image off
               baseStyleFlag = 0;
               break;
            case 7: //blue on
               baseStyleFlag = 8;
               break;
            default:
               if(this.text[i] >= ' ')
                  this.lineFlags[i] = 1;
               break;
         }
         this.lineFlags[i] |= (altStyleFlag | baseStyleFlag);
      }
      // Capacity 100 (200 for texts over 1000 chars); wrapText stops early so the end entry still
      // fits.
      this.lineStarts = new int[textLength > 1000 ? 200 : 100];
      // With maxLines 0 and no painter, wrapText only records line starts and counts lines.
      this.lineCount = TextRenderer.wrapText(text, null, baseStyle, x, y, width, 0, 0, this.lineStarts, 0, wrap); //compute line starts
      // Example: maxHeight 100 and line height 16 give maxLines 6; with 10 lines, overflowLines is
      // 4.
      this.maxLines = (maxHeight / baseStyle.getLineHeight());
      this.overflowLines = (this.lineCount - this.maxLines);
      if(this.overflowLines < 0)
         this.overflowLines = 0;
   }

   /**
    * Style ids above 18 read nothing and keep zero metrics. Otherwise bytes 0 to 6 are descent,
    * topPadding, charGap, charSpacing, shadowOffset, lineHeight and glyph count, and each glyph
    * then takes a character byte and an advance byte.
    */
   public TextRenderer(int styleId, byte[] font, int fontLength, byte[] altFont, int altLength)
   {
      this.styleId = styleId;
      if(styleId > 18)
         return;
      this.descent = (font[0] & 0xFF);
      this.topPadding = (font[1] & 0xFF);
      this.charGap = (font[2] & 0xFF);
      this.charSpacing = (font[3] & 0xFF);
      this.shadowOffset = (font[4] & 0xFF);
      this.lineHeight = (font[5] & 0xFF);
      this.glyphCount = (font[6] & 0xFF);
      int pos = 7;
      this.glyphAdvances = new int[this.glyphCount];
      this.charIndexMap = new byte[256];
      for(int i = 0; i < this.glyphCount; i++)
      {
         // Example: the pair 'A', 5 at glyph 0 sets charIndexMap[65] = 1 and glyphAdvances[0] = 5.
         this.charIndexMap[(font[pos++] & 0xFF)] = (byte)(i + 1);
         this.glyphAdvances[i] = (font[pos++] & 0xFF);
      }
      // With no bytes after the table, glyphs are drawn as symbols. Otherwise the rest, up to
      // fontLength, is the strip image, and altFont is read from the same offset pos.
      if(font.length == pos)
         this.nativeRenderer = SymbolRenderer.getInstance();
      else
      {
         this.glyphImage = TextUtil.loadImage(font, pos, fontLength - pos);
         if(altFont != null)
            this.altGlyphImage = TextUtil.loadImage(altFont, pos, altLength - pos);
      }
   }

   public TextRenderer()
   {
   }

   /**
    * Counts wrapped lines without drawing or storing line starts.
    */
   public static int countLines(char[] text, TextRenderer tr, int width)
   {
      return TextRenderer.wrapText(text, null, tr, 0, 0, width, 0, 0, null, 0, false);
   }

   public static int countLines(String text, TextRenderer tr, int width)
   {
      return TextRenderer.countLines(text.toCharArray(), tr, width);
   }

   public void drawChar(ShapePainter g, char ch, int x, int y, int align)
   {
      int i;
      if((i = glyphIndex(ch)) >= 0)
         drawGlyph(g, i, x, y, align);
   }

   /**
    * Each mapped character advances by its advance plus charGap, along y when bit 0x1000000 is set
    * and along x otherwise. Unmapped characters are skipped without moving.
    */
   public void drawChars(ShapePainter g, char[] chars, int offset, int length, int x, int y, int align)
   {
      if((align & 8) != 0)
         x -= measureChars(chars, offset, length); //right alignment
      if((align & 0x20) != 0)
         y -= getLineHeight();
      if((align & 1) != 0)
         x -= (measureChars(chars, offset, length) / 2 - charGap); //centre
      if((align & 2) != 0)
         y -= (getLineHeight() / 2); //centre

      for(int i = 0; i < length; i++)
      {
         char ch = chars[(offset + i)];
         int j;
         if((j = glyphIndex(ch)) >= 0)
         {
            drawGlyph(g, j, x, y, align);
            if((align & 0x1000000) != 0)
               y += (this.glyphAdvances[j] + this.charGap);
            else
               x += (this.glyphAdvances[j] + this.charGap);
         }
      }
   }

   /**
    * Spreads str around x with extra spacing between characters. Example: "AB" measuring 20 with
    * spacing 2 starts at x - 12.
    */
   public final void drawCentered(ShapePainter g, int spacing, String str, int x, int y)
   {
      int xOffset = x - (measureString(str) + spacing * str.length()) / 2;
      for(int i = 0; i < str.length(); i++)
      {
         drawChar(g, str.charAt(i), xOffset, y, 20);
         xOffset += charAdvance(str.charAt(i)) + spacing;
      }
   }

   /**
    * Angles are reduced into 0 to 18000; those from 4500 to 13500 use the steep layout and the
    * rest the shallow one. Example: 20000 becomes 2000 and goes to drawArcDown.
    */
   public final void drawAngled(ShapePainter g, int x, int y, int angle, String str)
   {
      while(angle > 18000)
         angle -= 18000;
      while(angle < 0)
         angle += 18000;
      if(angle >= 4500 && angle <= 13500)
         drawArcUp(g, x, y, angle, str);
      else
         drawArcDown(g, x, y, angle, str);
   }

   /**
    * Places characters at increasing x, each dropping by pos * width3 / totalWidth so the whole
    * run shifts width3 and is centred on (x, y). Anchor 68 is 0x40|4, so drawGlyph treats y as the
    * baseline. Nothing is drawn when the leading or the width is 0.
    */
   private void drawArcDown(ShapePainter g, int x, int y, int angle, String str)
   {
      int i = 0;
      char[] arr = str.toCharArray();
      int theta = -angle;
      int height = getLeading();
      int totalWidth = measureString(str) + arr.length * charSpacing;
      if(height == 0 || totalWidth == 0)
         return;
      int width2 = Geodesy.scaledCosine(theta, totalWidth, true);
      int width3 = Geodesy.scaledSine(theta, width2, false);
      int curY = y - width3 / 2;
      int curX = x - totalWidth / 2;
      int pos = 0;
      for(int idx = 0; idx < arr.length; idx++)
      {
         i = charAdvance(arr[idx]) + charSpacing;
         // pos moves to the middle of the character first, so its offset is taken at its centre,
         // and then on to its end.
         pos += i / 2;
         int xOffset = pos * width3 / totalWidth;
         int xOffset2 = -i / 2 + 1;
         int yOffset = height / 2;
         drawChar(g, arr[idx], curX + xOffset2 + pos, curY + yOffset + xOffset, 68);
         pos += i - i / 2;
      }
   }

   /**
    * Steps characters down y and shifts x in proportion to pos. Anchor 16777284 is 0x1000000|68,
    * so drawGlyph uses the vertical strip and a baseline offset on x.
    */
   private void drawArcUp(ShapePainter g, int x, int y, int angle, String str)
   {
      int i = 0;
      char[] arr = str.toCharArray();
      int theta = -angle;
      int height = getLeading();
      int totalWidth = measureString(str) + arr.length * charSpacing;
      if(height == 0 || totalWidth == 0)
         return;
      int width2 = Geodesy.scaledSine(theta, totalWidth, true);
      int width3 = Geodesy.scaledCosine(theta, width2, false);
      int totalHeight = totalWidth;
      int curY = y - totalHeight / 2;
      int curX = x - width3 / 2;
      int pos = 0;
      for(int idx = 0; idx < arr.length; idx++)
      {
         i = charAdvance(arr[idx]) + charSpacing;
         pos += i / 2;
         int xOffset = width3 * pos / totalWidth;
         int xOffset2 = -height / 2;
         int yOffset = -i / 2 + 1;
         drawChar(g, arr[idx], curX + xOffset2 + xOffset, curY + yOffset + pos, 16777284);
         pos += i - i / 2;
      }
   }

   /**
    * Same alignment and advance rules as drawChars, applied to a String.
    */
   public void drawString(ShapePainter g, String str, int x, int y, int align)
   {
      if((align & 8) != 0)
         x -= measureString(str); //right alignment
      if((align & 0x20) != 0) //bottom
         y -= getLineHeight();
      if((align & 1) != 0)
         x -= (measureString(str) / 2 - charGap); //centre
      if((align & 2) != 0)
         y -= getLineHeight() / 2; //centre

      for(int i = 0; i < str.length(); i++)
      {
         char ch = str.charAt(i);
         int j;
         if((j = glyphIndex(ch)) >= 0)
         {
            drawGlyph(g, j, x, y, align);
            if((align & 0x1000000) != 0)
               y += (this.glyphAdvances[j] + this.charGap);
            else
               x += (this.glyphAdvances[j] + this.charGap);
         }
      }
   }

   private void drawGlyph(ShapePainter g, int glyph, int x, int y, int align)
   {
      // Baseline anchor: moves the glyph so its baseline lands on the given coordinate.
      if((align & 0x40) != 0)
      {
         if((align & 0x1000000) != 0)
            x -= descent;
         else
            y -= (lineHeight - descent - 1);
      }
      if(nativeRenderer != null)
      {
         // charIndexMap[32] holds the space glyph index plus one, so spaces draw nothing as
         // symbols.
         if(glyph + 1 == (charIndexMap[32] & 0xFF))
            return; //skip space
         // The symbol is inset by shadowOffset on each side vertically; the painter colour is
         // saved and restored around the call.
         int sz = lineHeight - shadowOffset * 2;
         int col = g.getColor();
         nativeRenderer.drawSymbol(g, -1, 150, glyph, null, x, y + shadowOffset, sz, sz, 0, 0, offsetX, offsetY, 0, null);
         g.setColor(col);
      }
      else
      {
         int y2;
         if((align & 0x1000000) != 0) //vertical
         {
            int x2 = 0;
            // The strip offset is the sum of earlier advances; for example, advances 5, 6, 4 put
            // glyph 2 at 11. The vertical strip uses the same offset along y, with width and
            // height swapped.
            for(y2 = 0; y2 < glyph; y2++)
               x2 += glyphAdvances[y2];
            g.drawImageAligned(altGlyphImage, x, y, lineHeight, glyphAdvances[y2], 0, x2, 20);
         }
         else
         {
            int x2 = 0;
            for(y2 = 0; y2 < glyph; y2++)
               x2 += glyphAdvances[y2];
            g.drawImageAligned(glyphImage, x, y, glyphAdvances[glyph], lineHeight, x2, 0, 20);
         }
      }
   }

   /**
    * Example: lineHeight 16, topPadding 2 and descent 3 give 11.
    */
   public final int getLeading()
   {
      return lineHeight - topPadding - descent;
   }

   private int glyphIndex(char ch)
   {
      if(charIndexMap == null)
         return -1;
      // Only codes up to 255 can be mapped; anything higher has no glyph.
      int val = 65535 & ch;
      //just an array lookup
      if(val >= 0 && val <= 255)
      {
         if(charIndexMap[val] == 0)
            return -1;
         return (charIndexMap[val] & 0xFF) - 1;
      }
      return -1;
   }

   public final int getAscent()
   {
      return descent;
   }

   public final int getLineHeight()
   {
      return lineHeight;
   }

   public TextRenderer getStyleVariant()
   {
      return null;
   }

   public Font getFont()
   {
      return null;
   }

   public final int getCharGap()
   {
      return charGap;
   }

   /**
    * Widths are sums of charAdvance, so unmapped characters add 0 and every mapped one includes
    * charGap.
    */
   public int measureSubstring(String s, int offset, int length)
   {
      int sum = 0;
      for(int i = 0; i < length; i++)
         sum += charAdvance(s.charAt(offset + i));
      return sum;
   }

   public int measureString(String str)
   {
      int sum = 0;
      for(int i = 0; i < str.length(); i++)
         sum += charAdvance(str.charAt(i));
      return sum;
   }

   public int measureChars(char[] chars, int offset, int length)
   {
      int sum = 0;
      for(int i = 0; i < length; i++)
         sum += charAdvance(chars[(offset + i)]);
      return sum;
   }

   public final int measureChars(char[] text)
   {
      return measureChars(text, 0, text.length);
   }

   public int charAdvance(char ch)
   {
      int i;
      if((i = glyphIndex(ch)) >= 0)
         return (glyphAdvances[i] + charGap);
      return 0;
   }

   public final boolean hasOverflow()
   {
      return (overflowLines != 0);
   }

   /**
    * Cuts text to width. With showEllipsisBetter it keeps whole words; otherwise it appends ".".
    * The first loop finds the longest fitting prefix. Example: advances of 6 and width 20 stop at
    * n = 4, which the decrement turns into 3.
    */
   public final String truncate(String text, int width, boolean showEllipsisBetter)
   {
      char[] arr = text.toCharArray();
      String res = null;
      int n = 0;
      while(n <= arr.length && measureChars(arr, 0, n) <= width)
         n++;
      if(n > arr.length) //already fits
         return text;
      n--;
      if(n <= 0)
         return "";
      // Backs up to just after the last space inside the fitting prefix. For example, "AB CDE"
      // fitting "AB C" becomes "AB ". With no space, the prefix is kept.
      if(showEllipsisBetter)
      {
         //remove excess bits of the final word
         int i;
         for(i = n - 1; i >= 0; i--)
            if(arr[i] == ' ')
            {
               if(i < n)
                  n = i + 1;
               break;
            }
         res = new String(arr, 0, n);
      }
      else
      {
         //add ellipsis
         int w = measureString(".");
         // Leaves room for the "." and drops a trailing space. Example: width 20, "." 3 wide and
         // advances of 6 give "AB.". If not even one character fits, the plain prefix is returned.
         int cut = 0;
         while(cut <= arr.length && measureChars(arr, 0, cut) <= width - w)
            cut++;
         cut--;
         if(cut > 0 && arr[cut - 1] == ' ')
            cut--;
         if(cut < 1)
            res = new String(arr, 0, n);
         else
         {
            res = new String(arr, 0, cut);
            res += ".";
         }
      }
      return res;
   }

   /**
    * Draws lines from startLine while each fits the height limit, and returns the y just below the
    * last line drawn. Example: boxY 0, line height 16 and limit 50 draw lines at 0, 16 and 32; the
    * next one would reach 63.
    */
   public final int drawLines(ShapePainter g)
   {
      int line = 0;
      int baseColour = WidgetScreen.colorInk;
      int currentAltStyle = 0;
      int currentColour = 0;
      int currentStartChar = 0;
      int underlineMargin = 4;
      boolean underlineOn = false;
      boolean isAltStyle = false;
      boolean spaced = false;
      int lineHeight = baseStyle.getLineHeight();
      int x = boxX;
      int y = boxY;
      TextRenderer currentStyle = baseStyle;
      line = startLine;
      int currentLineHeight = lineHeight;
      g.setColor(WidgetScreen.colorInk);
      while(line < lineCount &&
              (this.maxWidth <= 0 || y - this.boxY + lineHeight - 1 <= this.maxWidth))
      {
         // Same test wrapText uses to shorten lines, so drawing starts where wrapText left the
         // room.
         if(wrap && y < DeviceInfo.canvasHeight && x < DeviceInfo.canvasWidth)
            x = DeviceInfo.canvasWidth;
         int lineStart = lineStarts[line];
         // Reads the next entry, which relies on the end entry wrapText stores after the last
         // line.
         int lineLen = lineStarts[(line + 1)] - lineStart;
         currentStartChar = lineStart;
         spaced = false;
         underlineOn = false;
         int i;
         for(i = lineStart; i < lineStart + lineLen; i++)
         {
            if((lineFlags[i] & 0x1) != 0)
            {
               //printable char, keep collecting the segment
            }
            else
            {
               int subLen = currentStyle.measureChars(text, currentStartChar, i - currentStartChar);
               int xOffset = 0;
               // After a '\b', the segment is centred in the box with a rule on each side at
               // mid-line, and x advances by the whole box width.
               if(spaced)
               {
                  //centre the segment with rules on both sides
                  spaced = false;
                  xOffset = (boxWidth - subLen) / 2;
                  g.drawLine(boxX + underlineMargin, y + lineHeight / 2, x + xOffset - underlineMargin, y + lineHeight / 2);
                  g.drawLine(x + xOffset + subLen + underlineMargin, y + lineHeight / 2, boxX + boxWidth - underlineMargin, y + lineHeight / 2);
                  subLen = boxWidth;
               }
               currentStyle.drawChars(g, this.text, currentStartChar, i - currentStartChar, x + xOffset, y, 20);
               x += subLen;
               currentStartChar = i + 1;
               // After a '\f', each later flush on the line rules from the segment's end to the
               // box edge, with a 4-pixel margin.
               if(underlineOn)
                  if(x + underlineMargin < boxX + boxWidth - underlineMargin)
                     g.drawLine(x + underlineMargin, y + lineHeight / 2, boxX + boxWidth - underlineMargin, y + lineHeight / 2);
            }
            Image img;
            // Image-flagged characters draw the shared image and advance x by its width; the
            // tallest image sets the step to the next line.
            if((lineFlags[i] & 0x10) != 0)
               if((img = GuiResources.getImage12()) != null)
               {
                  g.drawImage(img, x, y, 20);
                  x += img.getWidth();
                  if(currentLineHeight < img.getHeight())
                     currentLineHeight = img.getHeight();
               }
            int changedFlags;
            // Only bits 2, 4 and 8 choose the style and colour; the painter colour changes only
            // when it differs.
            if((changedFlags = (lineFlags[i] & 0xE)) != currentAltStyle)
            {
               currentAltStyle = changedFlags;
               isAltStyle = ((changedFlags & 2) != 0);
               currentStyle = (isAltStyle ? altStyle : baseStyle);
               currentColour = WidgetScreen.colorInk;
               if((changedFlags & 0x4) != 0) currentColour = 0xFF0000;
               else if((changedFlags & 0x8) != 0) currentColour = 0xFF;
               if(currentColour != baseColour)
               {
                  baseColour = currentColour;
                  g.setColor(baseColour);
               }
            }
            if(this.text[i] == '\b')
               spaced = true;
            if(this.text[i] == '\f')
               underlineOn = true;
         }
         // Flushes the rest of the line, then resets x and the line height for the next line.
         currentStyle.drawChars(g, this.text, currentStartChar, i - currentStartChar, x, y, 20);
         x = boxX;
         y += currentLineHeight;
         currentLineHeight = lineHeight;
         line++;
      }
      return y;
   }

   /**
    * Returns whether the start line changed; the value is not range-checked.
    */
   public final boolean setStartLine(int line)
   {
      if(line == startLine)
         return false;
      startLine = line;
      return true;
   }


   public final boolean moveLine(int dir)
   {
      int n;
      int n2;
      if(dir > 0)
      {
         for(n = this.startLine + 1; n < this.lineCount && this.text[this.lineStarts[n]] != '\u0010'; ++n)
         {
         }
         if(n - this.startLine > this.maxLines)
         {
            n = this.startLine + 1;
         }
         if(n > this.overflowLines && (n >= this.lineCount || this.text[this.lineStarts[n]] != '\u0010'))
         {
            n2 = n;
            if(n == this.lineCount && this.text[this.lineStarts[this.startLine]] == '\u0010')
            {
               n2 = this.startLine;
            }
            else
            {
               n2 = this.overflowLines;
            }
            n = n2;
         }
      }
      else
      {
         for(n = this.startLine - 1; n >= 0 && this.text[this.lineStarts[n]] != '\u0010'; --n)
         {
         }
         if((n >= 0 || (this.startLine < this.lineCount && this.text[this.lineStarts[this.startLine]] == '\u0010')) && this.startLine - n <= this.maxLines)
         {
            n2 = n;
         }
         else
         {
            n2 = this.startLine - 1;
         }
         n = n2;
         if(n2 < 0)
         {
            n = 0;
         }
      }
      if(n == this.startLine)
      {
         return false;
      }
      this.startLine = n;
      return true;
   }


   /**
    * Offsets passed on to the symbol renderer when glyphs are drawn as symbols.
    */
   public final void setOffset(int x, int y)
   {
      offsetX = x;
      offsetY = y;
   }

   /**
    * Greedy line breaker. Each pass skips leading spaces, takes as many characters as fit, and
    * prefers a break just after a space, comma, colon or hyphen. It then records the line start
    * and optionally draws the line. Lines with an index below maxLines are recorded but not drawn,
    * so callers pass 0 to draw from the top.
    */
   public static int wrapText(char[] text, ShapePainter g, TextRenderer tr,
                              int x, int y, int width, int maxHeight, int maxLines, int[] lineStarts, int style, boolean wrap)
   {
      int lineCount = 0;
      int lastLinePx = 0;
      int xEdge = 0;
      boolean needNewLine = false;
      char[] text2 = text;
      int textLength = text2.length;
      int lineHeight = tr.getLineHeight();
      int curX = x;
      int curY = y;
      int i = 0;
      for(; i < textLength; )
      {
         //skip leading spaces
         while(i < textLength && text2[i] == ' ')
            i++;
         if((textLength - i) <= 0)
            break;
         int charsRemaining = textLength - i;
         int nChars;
         int availWidth = width;
         xEdge = 0;
         // Same test drawLines uses; the line loses the width from curX to the canvas edge.
         if(wrap && curY < DeviceInfo.canvasHeight && curX < DeviceInfo.canvasWidth)
         {
            xEdge = DeviceInfo.canvasWidth - curX;
            availWidth = width - xEdge;
         }
         needNewLine = false;
         // The first character is always taken, so a character wider than the line still makes
         // progress. A '\n' ends the line and is skipped afterwards.
         for(nChars = 0; nChars < charsRemaining &&
                 (nChars <= 0 || tr.measureChars(text2, i, nChars + 1) <= availWidth) &&
                 !(needNewLine = text2[(i + nChars)] == '\n');
             nChars++);
         if(!needNewLine)
         {
            //break at a word boundary if one is close enough
            if(nChars < charsRemaining)
            {
               // Looks back no further than the first fifth of the line. Example: with nChars 20
               // and a space at 15, the line keeps 16 characters; with no break character, the
               // hard break stays.
               int first20Percent = nChars / 5;
               int breakPos = nChars;
               while(breakPos >= first20Percent)
               {
                  char ch = text2[i + breakPos];
                  if(ch == ' ' || ch == ',' || ch == ':' || ch == '-' ||
                          ch == '\n')
                  {
                     breakPos++;
                     break;
                  }
                  breakPos--;
               }
               if(breakPos > first20Percent && breakPos > 0)
                  nChars = breakPos;
            }
            if(nChars == 0)
               break;
         }

         if(lineCount >= maxLines)
         {
            // When the next line would pass maxHeight, the remaining text is cut with "." onto the
            // end of the previous line, found through lastLinePx, and wrapping stops.
            if(maxHeight > 0 && (curY - y + lineHeight - 1) > maxHeight)
            {
               if(g != null && curY > y)
               {
                  String truncated = tr.truncate(new String(text2, i, nChars), width - lastLinePx, false);
                  tr.drawString(g, truncated, x + lastLinePx, curY - lineHeight, style);
               }
               break;
            }
            if(g != null)
               tr.drawChars(g, text2, i, nChars, x, curY, style);
            if(maxHeight > 0)
               lastLinePx = tr.measureChars(text2, i, nChars);
            curY += lineHeight;
            curX = x;
         }
         if(lineStarts != null && lineCount < lineStarts.length)
            lineStarts[lineCount] = i;
         i += nChars;
         if(needNewLine)
            i++;
         lineCount++;
         // Stops one short of capacity so the end entry always fits; a 100-slot array holds at
         // most 99 lines.
         if(lineStarts != null && (lineCount + 1) >= lineStarts.length)
            break;
      }
      if(lineStarts != null)
         lineStarts[lineCount] = i;
      return lineCount;
   }

   public static int wrapText(String str, ShapePainter g, TextRenderer tr,
                              int x, int y, int width, int maxHeight, int maxLines, int[] lineStarts, int style, boolean wrap)
   {
      return wrapText(str.toCharArray(), g, tr, x, y, width, maxHeight, maxLines, lineStarts, style, wrap);
   }
}
