/*
 * Paints navigation manoeuvre symbols: most are shapes read from a binary table in
 * /res/symbols.dat, and arrowheads and roundabouts are built in code. drawByType is the usual
 * entry point. It keeps only the horizontal alignment bits, remaps two keys on one device model,
 * and dispatches by key: ramp keys go to drawCount, junction keys to drawLabels, roundabout keys
 * to drawArcMarker and the rest straight to drawSymbol. drawCount and drawLabels call drawSymbol
 * and then print counts taken from the NavItem. drawSymbol loads the table on first use, finds the
 * entry for a key and lane variant, and scales each shape element into the given box. Every
 * drawing method writes the shared pointX and pointY buffers, so one instance draws one symbol at
 * a time.
 */
package game.NAV;

import game.DeviceInfo;
import game.GuiResources;
import game.IO.Connection;
import game.UI.ShapePainter;
import game.UI.TextRenderer;
import math.Geodesy;
import math.IntPoint;

/** Draws navigation symbols loaded from the symbols data file. */
public final class SymbolRenderer
{
    /**
     * Single shared renderer returned by getInstance.
     */
    private static SymbolRenderer instance;

    /** Input array for shape construction. */
    private static final int[] arrowAnglesA = { 0, 45 * 100, 25 * 100, 165 * 100, (-165) * 100, (-25) * 100,
            (-45) * 100, 0 };

    /** Scale of arrow. */
    private static final int[] arrowWeightsA = { 100, 60, 50, 80, 80, 50, 60, 100 };

    /** Input array for shape construction. */
    private static final int[] arrowAnglesB = { 0, 50 * 100, 11 * 100, 169 * 100, (-169) * 100, (-11) * 100,
            (-50) * 100, 0 };

    /** Scale of the alternative arrow. */
    private static final int[] arrowWeightsB = { 100, 61, 51, 51, 51, 51, 61, 100 };

    /** Number of symbols in the data file. */
    public static int symbolCount;

    /** Contents of the symbols data file. */
    private static byte[] symbolData;

    /** X coordinates of the shape being drawn. */
    private int[] pointX = new int[20];

    /** Y coordinates of the shape being drawn. */
    private int[] pointY = new int[20];

    /** Draw a ramp symbol with its segment count beside it. */
    private boolean drawCount(ShapePainter g, int key, NavItem item, int left, int top, int width, int height,
            int xMax, int yMax, int arg, int fontId, int foreColor, int backColor)
    {
        // drawSymbol stores the symbol's left edge in dp.y and its width in dp.x, so dp.y + dp.x
        // below is its right edge.
        IntPoint dp = new IntPoint();
        drawSymbol(g, -1, key, 0, item, left, top, width, height, yMax, arg, fontId, foreColor, backColor, dp);

        // Counts are printed only in modes 0 and 1; this is the backColor value, which is also
        // passed to drawSymbol as its mode.
        if (item != null && (backColor == 0 || backColor == 1)) {
            TextRenderer font = GuiResources.getFontWithColor(13, fontId);
            g.setColor(fontId);

            int lanes = item.segments;
            if (lanes > 1) {

                String text = lanes + "";
                int xs;
                int ys;

                // Keys 41 and 50 put the count before the symbol: its right end sits 5% of the
                // width inside the left edge (left - -5 * width / 100 adds), clamped at 0.
                // Example: left 10, width 60 and a text 20 pixels wide give 10 + 3 - 20 = -7, so
                // the count is drawn at 0.
                if (key == 41 || key == 50) {
                    xs = left - -5 * width / 100 - font.measureString(text);
                    ys = top + 5 * height / 100;

                    if (xs < 0)
                        xs = 0;
                } else {
                    // Other ramp keys put the count after 95% of the width, but no further right
                    // than xMax. xMax is first raised to the symbol's right edge, so the clamp
                    // never moves the count left of that edge.
                    xs = left + 95 * width / 100 + font.getCharGap();
                    ys = top + 5 * height / 100;

                    if (xMax < dp.y + dp.x)
                        xMax = dp.y + dp.x;

                    if (xs > xMax)
                        xs = xMax;
                }

                font.drawString(g, text, xs, ys, 20);
            }
        }
        return true;
    }

    /** Draw a junction symbol with the counts of its branches beside it. */
    private boolean drawLabels(ShapePainter g, int key, NavItem item, int left, int top, int width, int height,
            int xMax, int yMax, int arg, int fontId, int foreColor, int backColor)
    {
        // Percent offsets of the side counts beyond the box edges. Keys 49 and 56 shift both
        // counts right: the left one to the box edge, and the right one to 5% past the right edge.
        int drawLeft = 5;
        int drawRight = 0;

        IntPoint dp = new IntPoint();
        drawSymbol(g, -1, key, 0, item, left, top, width, height, yMax, arg, fontId, foreColor, backColor, dp);

        if (item != null && (backColor == 0 || backColor == 1)) {
            TextRenderer font = GuiResources.getFontWithColor(13, fontId);
            int lineHigh = font.getLineHeight();
            g.setColor(fontId);

            short forks = item.centerCount;
            short approaches = item.leftCount;
            short spurs = item.rightCount;

            if (key == 49 || key == 56) {
                drawLeft = 0;
                drawRight = 5;
            }

            // Nothing is printed unless some count exceeds 1; once one does, every nonzero count
            // is printed, including counts of 1.
            if (forks > 1 || approaches > 1 || spurs > 1) {

                int xs;
                int ys;
                String shortText;

                if (approaches != 0) {
                    shortText = "" + approaches;
                    xs = left - drawLeft * width / 100 - font.measureString(shortText);
                    // Side counts sit 5% of the height above the box top, and half a line higher
                    // still in mode 1.
                    ys = top + -5 * height / 100;

                    if (xs < 0)
                        xs = 0;

                    if (backColor == 1)
                        ys -= lineHigh / 2;

                    font.drawString(g, shortText, xs, ys, 20);
                }

                if (spurs != 0) {
                    shortText = "" + spurs;
                    xs = left + (100 + drawRight) * width / 100 + font.getCharGap();
                    ys = top + -5 * height / 100;

                    // Same right-edge clamp as in drawCount.
                    if (xMax < dp.y + dp.x)
                        xMax = dp.y + dp.x;

                    if (xs > xMax)
                        xs = xMax;

                    if (backColor == 1)
                        ys -= lineHigh / 2;

                    font.drawString(g, shortText, xs, ys, 20);
                }

                if (forks != 0) {
                    // The centre count is drawn at x = left + 39% of the width minus twice its
                    // text width, and at y one line height above 95% of the height.
                    shortText = Integer.toString(forks);
                    font.drawString(g, shortText, left + 39 * width / 100
                            - font.measureString(shortText) * 2, top + 95 * height / 100 - lineHigh,
                            20);
                }
            }
        }
        return true;
    }

    /**
     * Draw an arrowhead symbol.
     * @param useAlt use the second arrowhead variant.
     * @param color color for drawing.
     */
    public final boolean drawShape(ShapePainter g, boolean useAlt, int width, int left, int top, int height, int color)
    {
        // computePolygonPoints fills pointX and pointY from the angle and weight tables, scaled to
        // the box; the alternate tables give a different arrow outline.
        if (useAlt)
            ShapePainter.computePolygonPoints(arrowAnglesB, arrowWeightsB, pointX, pointY, left, top, height, width);
        else
            ShapePainter.computePolygonPoints(arrowAnglesA, arrowWeightsA, pointX, pointY, left, top, height, width);

        g.setColor(color);
        // Both angle tables hold eight entries, so arrowAnglesA.length serves either variant.
        g.drawPolylineAll(pointX, pointY, arrowAnglesA.length, false);
        return true;
    }

    public final void drawIcon(ShapePainter g, int xs, int ys, int color)
    {
        // The icon is a square mmToPixels(30) pixels on a side whose stem ends at (xs, ys),
        // because drawArrowhead puts the stem end at the bottom-left corner of its box.
        int size = GuiResources.mmToPixels(30);
        drawArrowhead(g, xs, ys - size, size, size, color, 0);
    }

    /** Draw an arrowhead with a stem ending in a small square at the bottom-left corner. */
    private boolean drawArrowhead(ShapePainter g, int xs, int ys, int width, int height, int fillColor, int lineColor)
    {

        // Triangle from the top middle to the right edge at a third of the height and to a quarter
        // of the width at half height; point 3 repeats point 0 to close the outline.
        pointX[0] = xs + width / 2;
        pointY[0] = ys;
        pointX[1] = xs + width;
        pointY[1] = ys + height / 3;
        pointX[2] = xs + width / 4;
        pointY[2] = ys + height / 2;
        pointX[3] = pointX[0];
        pointY[3] = pointY[0];

        // The shape is filled first and then outlined with width 1 in lineColor, so the outline
        // stays visible over the fill.
        g.setColor(fillColor);
        g.drawPolylineAll(pointX, pointY, 4, false);

        g.setColor(lineColor);
        g.drawPolyline(1, pointX, pointY, 4);
        // Stem from the triangle's inner point down to the box's bottom-left corner, which is
        // marked by a 3 by 3 square centred on it.
        g.drawLine(pointX[2], pointY[2], xs, ys + height);
        g.fillRect(xs - 1, ys + height - 1, 3, 3);
        return true;
    }

    /** Draw the symbol for the given key. */
    public final boolean drawByType(ShapePainter g, int key, NavItem item, int left, int top, int width, int height,
            int xMax, int yMax, int arg, int fontId, int foreColor, int backColor)
    {
        // Only bits 4 and 8 (horizontal alignment in drawSymbol) survive; the vertical bits 0x10
        // and 0x20 are reachable only by calling drawSymbol directly.
        arg &= 0xc;
        // On this device model, keys 8 and 9 are drawn as 6 and 7.
        if (DeviceInfo.modelCode == 901) {
            if (key == 8)
                key = 6;

            if (key == 9)
                key = 7;
        }

        // The fontId, foreColor and backColor arguments reach drawSymbol as its fillColor,
        // lineColor and mode.
        switch (key) {
        case 5:
            // Key 5 is built in code rather than read from the data file, with a fixed fill and
            // fontId as the outline colour.
            return drawArrowhead(g, left, top, width, height, 49152, fontId);

        case 41:
        case 42:
        case 50:
        case 51:
            return drawCount(g, key, item, left, top, width, height, xMax, yMax, arg, fontId, foreColor, backColor);

        case 17:
        case 20:
        case 25:
        case 28:
        case 48:
        case 49:
        case 55:
        case 56:
            return drawLabels(g, key, item, left, top, width, height, xMax, yMax, arg, fontId, foreColor, backColor);

        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
            return drawArcMarker(g, key, item, left, top, width, height, xMax, yMax, arg, fontId, foreColor, backColor);
        }

        // Keys with no special case use the data-file symbol alone; drawSymbol falls back to the
        // table's first entry for unknown keys.
        return drawSymbol(g, -1, key, 0, item, left, top, width, height, yMax, arg, fontId, foreColor, backColor, null);
    }

    /**
     * Draw a roundabout with its entry and exit arms and the exit number.
     */
    private boolean drawArcMarker(ShapePainter g, int key, NavItem item, int left, int top, int width, int height,
            int xMax, int yMax, int arg, int penColor, int fillColor, int backColor)
    {
        int xLift = 0;
        int yLift = 0;
        boolean hasAngle = false;
        boolean circle = false;
        int outerBoxSize;
        int outerFontSize;
        int armLength;
        int halfBase;
        int innerFogSize;
        int outerFogSize;

        // Every roundabout reads its NavItem, so without one nothing is drawn and false is
        // returned.
        if (item == null)
            return false;

        int alpha = 0;
        // Keys 34, 35 and 36 fix the exit at 270, 90 and 180; key 37 forces a full ring; key 33
        // and any other key take item.angle.
        switch (key) {
        case 34:
            hasAngle = true;
            alpha = 270;
            break;

        case 35:
            hasAngle = true;
            alpha = 90;
            break;

        case 36:
            hasAngle = true;
            alpha = 180;
            break;

        case 37:
            circle = true;
            break;

        default:
            alpha = item.angle;
        }

        // Mode 3 uses larger proportions and moves the centre away from the exit side. Example
        // with width 100: box 22 and arm length 8, so the ring runs from radius 14 to 30 and the
        // arms reach 50; alpha 90 moves the centre 22 to the left, and alpha 180 moves it 11 down.
        if (backColor == 3) {
            outerBoxSize = width * 22 / 100;
            outerFontSize = width * 50 / 100;
            armLength = width * 8 / 100;
            if (alpha < 180)
                xLift = -outerBoxSize;
            else if (alpha > 180)
                xLift = outerBoxSize;
            else
                yLift = outerBoxSize / 2;
        } else {
            // In other modes, width 100 gives radii 12 and 24 and arms of 40; only left alignment
            // (arg 4) with alpha up to 180 moves the centre left.
            outerBoxSize = width * 18 / 100;
            outerFontSize = width * 40 / 100;
            armLength = width * 6 / 100;
            if (arg == 4 && alpha <= 180)
                xLift = -outerBoxSize;
        }
        halfBase = armLength;
        innerFogSize = outerBoxSize - halfBase;
        outerFogSize = outerBoxSize + halfBase;

        // baseTop keeps the box top for the side symbol placed below the box at the end.
        int baseTop = top;
        left += width / 2 + xLift;
        top += height / 2 + yLift;

        for (int q = 0; q < 2; q++) {
            if (q != 0) {
                g.setColor(penColor);

                // Two arms are drawn: ht -2 is the entry arm at angle 0, and ht -1 is the exit arm
                // at alpha. Each is a filled band of half-width halfBase running from the centre
                // out to outerFontSize.
                for (int ht = -2; ht < 0; ht++) {
                    int angle = 0;
                    switch (ht) {
                    case -2:
                        angle = 0;
                        break;
                    case -1:
                        angle = alpha;
                        break;
                    default:
                        angle = item.laneCodes[ht];
                    }

                    int phi = 9000 - 100 * angle;
                    int p1X = left;
                    int p1Y = top;
                    int p2X = left + Geodesy.scaledCosine(phi, outerFontSize, false);
                    int p2Y = top + Geodesy.scaledSine(phi, outerFontSize, false);
                    // The offset across the arm uses the same phi with sine and cosine swapped;
                    // points 0 to 4 trace the band's corners and close back on point 0.
                    int dX = -Geodesy.scaledSine(phi, halfBase, false);
                    int dY = Geodesy.scaledCosine(phi, halfBase, false);
                    pointX[0] = p1X - dX;
                    pointY[0] = p1Y - dY;
                    pointX[1] = p2X - dX;
                    pointY[1] = p2Y - dY;
                    pointX[2] = p2X + dX;
                    pointY[2] = p2Y + dY;
                    pointX[3] = p1X + dX;
                    pointY[3] = p1Y + dY;
                    pointX[4] = p1X - dX;
                    pointY[4] = p1Y - dY;

                    if (ht < 0)
                        g.drawPolylineAll(pointX, pointY, 4 + 1, false);
                    else
                        g.drawPolyline(2, pointX, pointY, 4 + 1);

                    if (ht == -1) // arrowhead at the end of the exit arm
                    {
                        // The arrowhead's base spans three half-widths on each side of the arm
                        // end, and its tip lies three half-widths further along the arm.
                        dX *= 3;
                        dY *= 3;
                        pointX[0] = p2X - dX;
                        pointY[0] = p2Y - dY;
                        pointX[1] = p2X + dY;
                        pointY[1] = p2Y - dX;
                        pointX[2] = p2X + dX;
                        pointY[2] = p2Y + dY;
                        pointX[3] = p2X - dX;
                        pointY[3] = p2Y - dY;
                        g.drawPolylineAll(pointX, pointY, 3 + 1, false);
                    }
                }

                if (q == 0) {
                    g.setColor(fillColor);
                    g.fillArc(left - outerFogSize, top - outerFogSize, 2 * outerFogSize, 2 * outerFogSize, 0, 360);
                }
            }
        }

        // An exit angle of 0, or key 37, sweeps the whole ring.
        if (alpha == 0 || circle)
            alpha = 360;

        g.setColor(penColor);
        // The outer disc is filled in penColor from -90 degrees through alpha, or the other way
        // through 360 - alpha when clockwise. Filling the inner disc in fillColor then leaves only
        // the swept part of the ring coloured. Example: alpha 90, clockwise, sweeps -270.
        g.fillArc(left - outerFogSize - 1, top - outerFogSize - 1, 2 * outerFogSize + 2, 2 * outerFogSize + 2, -90,
                item.isClockwise ? -(360 - alpha) : alpha);

        g.setColor(fillColor);
        g.fillArc(left - innerFogSize + 1, top - innerFogSize + 1, 2 * innerFogSize - 1, 2 * innerFogSize - 1, 0, 360);
        g.setColor(penColor);
        // Both circles are outlined so the unswept part of the ring still shows.
        g.drawArc(left - outerFogSize, top - outerFogSize, 2 * outerFogSize, 2 * outerFogSize, 0, 360);
        g.setColor(penColor);
        g.drawArc(left - innerFogSize, top - innerFogSize, 2 * innerFogSize, 2 * innerFogSize, 0, 360);
        // The text and the side symbol are drawn only in modes 0 and 1.
        if (backColor == 0 || backColor == 1) {
            String shortText = "" + item.routeNumber;

            TextRenderer font = GuiResources.getFontWithColor(8, penColor);
            font.setOffset(penColor, fillColor);
            g.setColor(penColor);
            // The route number sits outerFontSize to the right of the centre and four half-widths
            // above it.
            font.drawString(g, shortText, left + outerFontSize, top - halfBase * 3 - halfBase,
                    36);

            if (item.lanePosition == 1 || item.lanePosition == 2) {
                // Symbols 82 and 83 are taken by table index, not by key. Mode 128 makes the
                // alignment bits subtract the box edges, so the symbol's bottom lands on the box
                // bottom. For key 34 its left edge sits outerFontSize left of centre; otherwise
                // its right edge sits outerFontSize right of centre.
                int asset = item.lanePosition == 1 ? 82 : 83;
                int xOffset;
                int mode;

                if (key == 34) {
                    xOffset = left - outerFontSize;
                    mode = 36;
                } else {
                    xOffset = left + outerFontSize;
                    mode = 40;
                }

                drawSymbol(g, -1, asset, 0, null, xOffset, baseTop + height, width, height, yMax, mode, penColor,
                        fillColor, 128, null);
            }
        }
        return true;
    }

    /**
     * Draw a symbol from the symbols data file.
     * @param asset table index of the symbol, or a negative value to look it up by key.
     * @param key symbol key used for the lookup.
     * @param defaultAngle lane position used for the lookup when no item is given.
     * @param yMax lowest allowed bottom edge of the symbol, or 0 for none.
     * @param arg alignment flags.
     * @param fillColor basic color.
     * @param lineColor alternative color.
     * @param mode drawing mode.
     * @param dp optional storage for the horizontal extent of the symbol.
     */
    public final boolean drawSymbol(ShapePainter g, int asset, int key, int defaultAngle, NavItem item, int left,
            int top, int width, int height, int yMax, int arg, int fillColor, int lineColor, int mode, IntPoint dp)
    {

        // The table is loaded on first draw; a failed load makes every call return false until a
        // later load succeeds.
        if (!loadSymbols())
            return false;

        if (symbolCount <= 0)
            return false;

        byte[] sd = symbolData;
        int p;
        if (asset < 0) {
            int entry;
            // The lane variant to match comes from the item, or from defaultAngle when there is
            // none; mode 3 treats variants below 10 as 0.
            int crossSystemC = item != null ? item.lanePosition : defaultAngle;
            if (mode == 3 && crossSystemC < 0xa)
                crossSystemC = 0;

            // Search order: an entry with this key and variant, then the key with variant 0, then
            // the first entry. Example: key 41 with lanePosition 2 and no (41, 2) entry draws (41,
            // 0).
            for (p = 0x10, entry = 0; entry < symbolCount; entry++, p += 0x6)
                if (Connection.readShort(sd, p + 0) == key && sd[p + 0x2] == crossSystemC)
                    break;

            if (entry >= symbolCount && crossSystemC != 0) {
                for (p = 0x10, entry = 0; entry < symbolCount; entry++, p += 0x6)
                    if (Connection.readShort(sd, p + 0) == key && sd[p + 0x2] == 0)
                        break;
            }

            // fall back to the first symbol
            if (entry >= symbolCount)
                p = 0x10;
        } else if (asset >= symbolCount) {
            return false;
        } else {
            // Non-negative asset values index the entry table directly.
            p = 0x10 + asset * 6;
        }
        boolean mirrorX = sd[p + 3] != 0;
        // Shape records start right after the entry table; each is an element count and a bounding
        // box of two points, followed by the elements.
        int q = 0x10 + 6 * symbolCount + Connection.readShort(sd, p + 4);
        byte elementCount = sd[q++];
        pointX[0] = sd[q++];
        pointY[0] = sd[q++];
        pointX[1] = sd[q++];
        pointY[1] = sd[q++];
        // The box is scaled with offset 0, so its coordinates are relative to left and top.
        // Mirrored entries flip it horizontally, hence the reordering that keeps pointX[0] as the
        // left edge.
        ShapePainter.computeScaledValues(2, pointX, pointX, 0, width, mirrorX);
        ShapePainter.computeScaledValues(2, pointY, pointY, 0, height, false);
        if (pointX[1] < pointX[0]) {
            int dummyX = pointX[0];
            pointX[0] = pointX[1];
            pointX[1] = dummyX;
        }
        if (pointY[1] < pointY[0]) {
            int dummyY = pointY[0];
            pointY[0] = pointY[1];
            pointY[1] = dummyY;
        }
        // Alignment bits move the origin so a box edge lands on the anchor. Without mode 0x80, bit
        // 4 puts the box's left edge at left and bit 8 puts its right edge at left + width; with
        // 0x80, bit 8 puts the right edge at left itself. Example: width 100 and a scaled box x
        // from 20 to 80, so bit 8 shifts left by +20 without 0x80 and by -80 with it. Bits 0x10
        // and 0x20 do the same vertically.
        if (arg != 0) {
            if ((mode & 0x80) != 0) {
                if ((arg & 4) != 0)
                    left -= pointX[0];
                if ((arg & 8) != 0)
                    left -= pointX[1];
                if ((arg & 0x10) != 0)
                    top -= pointY[0];
                if ((arg & 0x20) != 0)
                    top -= pointY[1];
            } else {
                if ((arg & 4) != 0)
                    left -= pointX[0];
                if ((arg & 8) != 0)
                    left += width - pointX[1];
                if ((arg & 0x10) != 0)
                    top -= pointY[0];
                if ((arg & 0x20) != 0)
                    top += height - pointY[1];
            }
        }

        // A positive yMax lifts the symbol so its box bottom is no lower than yMax.
        if (yMax > 0 && top + pointY[1] > yMax)
            top = yMax - pointY[1];
        // dp receives the box's screen left edge in y and its width in x.
        if (dp != null) {
            dp.y = left + pointX[0];
            dp.x = pointX[1] - pointX[0];
        }

        for (int m = 0; m < elementCount; m++) {
            byte code;
            int lineColorA;
            // Element colour: with bits 0x50 clear, a 3-byte RGB follows; 0x40 selects lineColor;
            // otherwise 0x10 is set and fillColor is used.
            if (((code = sd[q++]) & 0x50) == 0) {
                lineColorA = Connection.readRgb(sd, q);
                q += 3;
            } else if ((code & 0x40) != 0)
                lineColorA = lineColor;
            else
                lineColorA = fillColor;
            // Bit 0x20 keeps an element unmirrored inside a mirrored symbol.
            boolean elementReversed = mirrorX && (code & 0x20) == 0;
            byte lineWidth = sd[q++];

            // Low code bits other than 1 mean a point list, filled when bit 4 is set and otherwise
            // drawn with lineWidth; a value of 1 means an 8-byte elliptic arc element.
            if ((code & 0x3) != 0x1) {
                byte pointCount = sd[q++];
                for (int n = 0; n < pointCount; n++) {
                    pointX[n] = sd[q++];
                    pointY[n] = sd[q++];
                }

                ShapePainter.computeScaledValues(pointCount, pointX, pointX, left, width, elementReversed);
                ShapePainter.computeScaledValues(pointCount, pointY, pointY, top, height, false);

                g.setColor(lineColorA);
                if ((code & 0x4) != 0)
                    g.drawPolylineAll(pointX, pointY, pointCount, false);
                else
                    g.drawPolyline(lineWidth, pointX, pointY, pointCount);
            } else {
                int outerXPos = ShapePainter.percentToPosition(sd[q + 0], left, width, false);
                int outerYPos = ShapePainter.percentToPosition(sd[q + 1], top, height, false);
                int minorFogSize = ShapePainter.percentToPosition(sd[q + 2], 0, width, false);
                int outerFogSize = ShapePainter.percentToPosition(sd[q + 3], 0, height, false);
                int angle1 = ShapePainter.percentToPosition(sd[q + 4], 0, width, false);
                int angle2 = ShapePainter.percentToPosition(sd[q + 5], 0, height, false);
                // The last two bytes are angles in 2-degree steps, mirrored as 180 minus the
                // angle. Example: bytes 10 and 45 give 20 and 90, an arc from -20 spanning 70
                // degrees; mirrored, they become 160 and 90, an arc from -160 spanning -70.
                int innerFogSize = 2 * (sd[q + 6] & 0xff);
                int outerFontSize = 2 * (sd[q + 7] & 0xff);
                q += 8;

                if (elementReversed) {
                    innerFogSize = 180 - innerFogSize;
                    outerFontSize = 180 - outerFontSize;
                }

                g.setColor(lineColorA);
                g.fillArc(outerXPos - minorFogSize, outerYPos - outerFogSize, 2 * minorFogSize, 2 * outerFogSize,
                        -innerFogSize, outerFontSize - innerFogSize);
                // A positive inner radius overpaints the middle in lineColor, turning the sector
                // into a band.
                if (angle1 > 0) {
                    g.setColor(lineColor);
                    g.fillArc(outerXPos - angle1, outerYPos - angle2, 2 * angle1, 2 * angle2, -innerFogSize,
                            outerFontSize - innerFogSize);
                }
            }
        }
        return true;
    }

    public static SymbolRenderer getInstance()
    {
        // Created on the first request and reused afterwards.
        if (instance == null)
            instance = new SymbolRenderer();
        return instance;
    }

    private synchronized static boolean loadSymbols()
    {
        // Synchronized, so concurrent first draws read the file once; if the read returns null,
        // symbolData stays null and the next call tries again.
        if (symbolData == null) {
            symbolData = Connection.readResource("/res/symbols.dat");
            if (symbolData == null)
                return false;
            symbolCount = symbolData[0x8];
        }
        return true;
    }
}
