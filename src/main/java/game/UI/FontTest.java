/*
 * Debug screen that draws sample text in a series of fonts, one row per font, on a white
 * background, and lets the user scroll the rows with the up and down keys. show builds an instance
 * with a fixed mode and hands it to Navigator.showScreen. paintFrame then calls paintBody for mode
 * 0, which draws rows with fonts from GuiResources.getFont. Any other mode calls drawFontStyles,
 * which draws rows with MIDP system fonts. Both painters start at y = 4 + scrollY and move y down
 * by each row's height, so onKeyEvent only changes scrollY and requests a redraw.
 */
package game.UI;

import game.GuiResources;
import game.Navigator;

import javax.microedition.lcdui.Font;

public final class FontTest extends WidgetScreen {
    /**
     * Offset added to the first row's y. The up key adds 32 pixels and the down key subtracts 32,
     * with no bounds in either direction.
     */
    private int scrollY;
    /**
     * Zero selects paintBody; any other value selects drawFontStyles.
     */
    private int mode;

    private FontTest(int mode) {
        this.mode = mode;
    }

    // 逐行用各个内置字体绘制示例文字
    private void paintBody(ShapePainter g) {
        // Holds the renderer for the current row. Every loop index from -1 to 10 matches a case,
        // so it is assigned before its first use.
        TextRenderer f = null;
        int y = 4 + this.scrollY;
        int height = 0;
        // Twelve rows: i = -1 is a leading row with its own text, and 0 to 10 each label
        // themselves with their index and line height. Font id 26 is used twice, for rows -1 and
        // 5.
        for (int i = -1; i < 11; i++) {
            int font;
            switch (i) {
                case -1:
                    font = 26;
                    f = GuiResources.getFont(font);
                    break;

                case 0:
                    font = 3;
                    f = GuiResources.getFont(font);
                    break;

                case 1:
                    font = 0;
                    f = GuiResources.getFont(font);
                    break;

                case 2:
                    font = 13;
                    f = GuiResources.getFont(font);
                    break;

                case 3:
                    font = 8;
                    f = GuiResources.getFont(font);
                    break;

                case 4:
                    font = 18;
                    f = GuiResources.getFont(font);
                    break;

                case 5:
                    font = 26;
                    f = GuiResources.getFont(font);
                    break;

                case 6:
                    font = 25;
                    f = GuiResources.getFont(font);
                    break;

                case 7:
                    font = 22;
                    f = GuiResources.getFont(font);
                    break;

                case 8:
                    font = 21;
                    f = GuiResources.getFont(font);
                    break;

                case 9:
                    font = 20;
                    f = GuiResources.getFont(font);
                    break;

                case 10:
                    font = 19;
                    f = GuiResources.getFont(font);
                    break;

                default:
                    break;
            }
            f.setOffset(0, 16777215);
            // The same line height is printed in the label and added to y for the next row.
            height = f.getLineHeight();
            String text;
            if (i < 0) {
                text = "";
            } else {
                String prefix;
                if (i < 4) {
                    prefix = "";
                } else if (i < 5) {
                    prefix = "";
                } else {
                    prefix = "";
                }
                // For example, row 3 with a 14 pixel line height gives the prefix followed by "3
                // (14) 123ABCabc".
                text = (new StringBuffer()).append(prefix).append(i).append(" (").append(height)
                        .append(") 123ABCabc").toString();
            }
            f.drawString(g, text, 4, y, 20);
            y += height;
        }
    }

    // 逐行用系统字体的各种外观、样式与大小绘制示例文字
    private void drawFontStyles(ShapePainter g) {
        Font f = null;
        Font font = null;
        g.setColor(0);
        int y = 4 + this.scrollY;
        int height = 0;
        // The outer loop picks the MIDP size: row 0 is SIZE_SMALL (8), row 1 is SIZE_MEDIUM (0)
        // and row 2 is SIZE_LARGE (16).
        for (int row = 0; row < 3; row++) {
            int textStyle;
            switch (row) {
                case 1:
                    textStyle = 0;
                    break;

                case 2:
                    textStyle = 16;
                    break;

                default:
                    textStyle = 8;
                    break;
            }
            // text carries the size that is passed as the third argument of Font.getFont.
            int text = textStyle;
            for (int s = 0; s < 2; s++) {
                int face;
                // s = 0 gives STYLE_PLAIN (0) and s = 1 gives STYLE_BOLD (1).
                int fontStyle = s == 0 ? 0 : 1;
                // col 0 is FACE_SYSTEM (0), col 1 is FACE_PROPORTIONAL (64) and col 2 is
                // FACE_MONOSPACE (32). Three sizes, two styles and three faces make 18 rows.
                for (int col = 0; col < 3; col++) {
                    switch (col) {
                        case 1:
                            face = 64;
                            break;

                        case 2:
                            face = 32;
                            break;

                        default:
                            face = 0;
                            break;
                    }
                    int f_ = face;
                    f = Font.getFont(f_, fontStyle, text);
                    height = f.getHeight();
                    // Builds the label "col:row:s (height) o 123ABCabc". For example, the bold
                    // proportional large font at 20 pixels tall gives "1:2:1 (20) o 123ABCabc".
                    String fn = (new StringBuffer()).append("").append(col).toString();
                    fn = (new StringBuffer()).append(fn).append(":").toString();
                    int fs = row;
                    fn = (new StringBuffer()).append(fn).append(fs).toString();
                    fn = (new StringBuffer()).append(fn).append(":").toString();
                    fs = s;
                    fn = (new StringBuffer()).append(fn).append(fs).toString();
                    fn = (new StringBuffer()).append(fn).append(" (").toString();
                    fs = height;
                    fn = (new StringBuffer()).append(fn).append(fs).toString();
                    fn = (new StringBuffer()).append(fn).append(") o 123ABCabc").toString();
                    g.setFont(f);
                    g.drawString(fn, 4, y, 20);
                    y += height;
                }
            }
        }

        // Two more rows use Font.getFont with a font specifier: i = 0 gets FONT_INPUT_TEXT (1) and
        // i = 1 gets FONT_STATIC_TEXT (0).
        for (int i = 0; i < 2; i++) {
            int s;
            switch (i) {
                case 1:
                    s = 0;
                    break;

                default:
                    s = 1;
                    break;
            }
            font = Font.getFont(s);
            height = font.getHeight();
            String fs = (new StringBuffer()).append("").append(i).toString();
            fs = (new StringBuffer()).append(fs).append(" (").toString();
            fs = (new StringBuffer()).append(fs).append(height).toString();
            fs = (new StringBuffer()).append(fs).append(") o 123ABCabc").toString();
            g.setFont(font);
            g.drawString(fs, 4, y, 20);
            y += height;
        }
    }

    protected final void onKeyEvent(int keyCode, boolean repeat) {
        // MIDP game action 1 is UP and 6 is DOWN. Up adds 32, which moves the rows down the
        // screen. Any other key goes to handleKeyDefault.
        switch (this.getGameAction(keyCode)) {
            case 1:
                scrollY += 32;
                requestRedraw();
                break;

            case 6:
                scrollY -= 32;
                requestRedraw();
                break;

            default:
                handleKeyDefault(keyCode);
                break;
        }
    }

    protected final void paintFrame(ShapePainter g) {
        // Clears the whole screen to white (0xFFFFFF) and sets black, because the painters draw on
        // top without clearing.
        g.setColor(16777215);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        g.setColor(0);
        if (mode == 0) {
            paintBody(g);
        } else {
            drawFontStyles(g);
        }
    }

    /**
     * Each call creates a new screen instance; its mode stays fixed for that instance's lifetime.
     */
    public static void show(int mode) {
        FontTest o = new FontTest(mode);
        Navigator.showScreen(o);
    }
}
