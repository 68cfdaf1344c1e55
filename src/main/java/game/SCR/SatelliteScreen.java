/*
 * Shows the GPS link state, the current fix values and a satellite sky plot, all drawn from the
 * shared GpsStatus that GpsManager holds in its fix field. paintFrame reads that object while
 * holding its monitor, stacks text rows from the top down, and then hands the remaining area and
 * the size of the text block to drawSkyPlot. onIdle polls fix validity on every tick, rebuilds the
 * softkeys only when it changes, and always asks for a redraw. Keys switch between two page modes,
 * set the sky mode, toggle the extended trail lines or open the coordinate format menu, whose
 * choice comes back through accept.
 */
package game.SCR;

import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.GPS.LocationTracker;
import game.UI.Callback;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ProgressUi;
import game.UI.ShapePainter;
import game.UI.TextRenderer;
import game.UI.WidgetScreen;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import math.Coordinate;
import math.Geodesy;

import javax.microedition.lcdui.Canvas;

/// GPS status screen: connection state, position, speed and other values,
/// plus a sky plot of the satellites (centre = zenith, edge = horizon).
public final class SatelliteScreen extends WidgetScreen implements Callback {

    /**
     * Coordinate format menu; it stays null until the star key first opens it, and is then reused.
     */
    private ListMenu menu;
    private GpsManager gps;
    /**
     * Once paintFrame cannot fit the statistics beside the plot, this latch keeps the
     * split-at-middle layout so it does not flip between frames; only onResume clears it.
     */
    private boolean labelsMoved;
    /**
     * Last fix validity seen; onIdle compares against it so updateCommands runs only on a change.
     */
    private boolean gpsFixed;
    /**
     * Adds the trail latitude and longitude lines; key 8 toggles it only while
     * DataStore.showAdvanced is set.
     */
    private boolean showExtended;
    private int tickCount;
    private int pageMode;          // 0 = statistics list, 1 = without list

    /**
     * Sets the screen flags and takes the GpsManager singleton, whose fix field every paint reads.
     */
    public SatelliteScreen() {
        showPendingScreen = false;
        screenType = 3;
        gps = GpsManager.getInstance();
        // This must be set before updateCommands, which reads it to choose secondaryCommand.
        gpsFixed = gps.fix.hasValidFix();
        updateCommands();
    }

    // ===== WidgetScreen overrides =====

    protected final void onShow() {
        // Runs on every show, so the GPS connection is requested again whenever the screen comes
        // back into view.
        gps.ensureConnected();
        ProgressUi.applyBacklight(2, 0);
        // Pointer devices get primaryCommand 3, the id that handleCommand sends to
        // Navigator.showPendingScreen.
        if (DeviceInfo.hasPointer) primaryCommand = 3;
    }

    protected final void onLayoutDone() {
        GpsManager.saveState();
        ProgressUi.applyBacklight(3, 0);
    }

    protected final void onResume() {
        // Clearing the latch lets the next paint try the beside-plot layout again.
        labelsMoved = false;
    }

    /**
     * Id 16 is only offered as secondaryCommand while gpsFixed is true (see updateCommands); ids
     * other than 16 and 3 are ignored.
     */
    protected final void handleCommand(int key) {
        switch (key) {
            case 16: Navigator.showRouteMenu(); break;
            case 3:  Navigator.showPendingScreen(); break;
        }
    }

    protected final void onKeyEvent(int keyCode, boolean released) {
        // Game actions 1 and 2 (MIDP UP, LEFT) step back, and 5 and 6 (RIGHT, DOWN) step forward.
        // Digit keys go to the key-code switch even where they also give game actions.
        switch (keyCode >= '0' && keyCode <= '9' ? 0 : getGameAction(keyCode)) {
            case 1:
            case 2: switchPage(-1); return;
            case 5:
            case 6: switchPage(1); return;
        }
        // Reached only when no game action returned above; keys 1 to 3 set DataStore.skyMode, and
        // unhandled keys fall through to handleKeyDefault.
        switch (keyCode) {
            case Canvas.KEY_NUM1: DataStore.skyMode = 1; break;
            case Canvas.KEY_NUM2: DataStore.skyMode = 2; break;
            case Canvas.KEY_NUM3: DataStore.skyMode = 3; break;
            case Canvas.KEY_STAR: showCoordinateFormatMenu(); break;
            case Canvas.KEY_NUM7: gps.sendCommand(1000); break;
            case Canvas.KEY_NUM8:
                // The redraw is needed because paintFrame reads showExtended only when it paints.
                if (DataStore.showAdvanced) { showExtended = !showExtended; requestRedraw(); }
                break;
            default: handleKeyDefault(keyCode);
        }
    }

    /**
     * Wraps pageMode within 0..1, so with two pages either direction toggles: 0 - 1 = -1 becomes
     * 1, and 1 + 1 = 2 becomes 0.
     */
    private void switchPage(int direction) {
        pageMode += direction;
        if (pageMode < 0) pageMode = 1;
        if (pageMode > 1) pageMode = 0;
        requestRedraw();
    }

    public final void accept(MenuItem item) {
        // Menu item ids are 1000 + index into Coordinate.FORMATS, so mapStyleIndex becomes that index.
        if (item.id >= 1000 && item.id < 1999) {
            DataStore.mapStyleIndex = item.id - 1000;
            // The index is saved to the profile before the redraw, so the choice survives a
            // restart.
            DataStore.saveProfile();
            requestRedraw();
        }
    }

    /**
     * The redraw runs on every tick even when validity is unchanged, so the time and age rows keep
     * updating.
     */
    public final void onIdle() {
        tickCount++;
        boolean h1 = gps.fix.hasValidFix();
        if (gpsFixed != h1) {
            gpsFixed = h1;
            updateCommands();
        }
        requestRedraw();
    }

    public final void resetBlink() {
        requestRedraw();
    }

    // ===== Helper: sky plot =====

    private static void drawSkyPlot(ShapePainter g, GpsStatus status,
                                     int x1, int y1, int x2, int y2,
                                     int belowX2, int belowY2, boolean hideSatellites) {
        // The drawing box is the given rectangle minus an 8-pixel margin; belowX2 and belowY2 are
        // the width and height that the text block already takes in its top-left corner.
        int h = y2 - y1 - 8;
        int w = x2 - x1 - 8;

        // Compares the height left under the text with the width left beside it and uses the
        // larger space. Example: h=212, w=228, belowX2=200, belowY2=60 gives availY=148 and
        // availX=24, so dim1=228 and dim2=148.
        int availY = h - belowY2 - 4;
        int availX = w - belowX2 - 4;
        int dim1, dim2;
        if (availY > availX) { dim1 = w; dim2 = availY; } else { dim1 = availX; dim2 = h; }

        // The plot is a circle that fits the smaller side: with dim2=148, radius is 74.
        int radius = (dim1 > dim2 ? dim2 : dim1) / 2;
        // The inner ring lies where elevation 4500 falls under the linear mapping below, at half
        // the radius.
        int r2 = radius / 2;
        // 707/1000 approximates 1/√2, so the diagonal lines end on the outer circle; radius 74
        // gives r3=51.
        int r3 = 707 * radius / 1000;
        // The circle sits against the right and bottom margin, centred within the leftover space:
        // dim1=228, radius=74 gives slack 80 and scx = x2 - 74 - 4 - 40.
        int scx = x2 - radius - 4 - (dim1 - 2 * radius) / 2;
        int scy = y2 - radius - 4 - (dim2 - 2 * radius) / 2;

        g.setColor(WidgetScreen.colorLine);
        // The frame square is 8 pixels wider than the circle, 4 on each side.
        g.drawRect(scx - radius - 4, scy - radius - 4, 2 * radius + 8, 2 * radius + 8);
        g.drawArc(scx - radius, scy - radius, 2 * radius, 2 * radius, 0, 360);
        g.drawArc(scx - r2, scy - r2, 2 * r2, 2 * r2, 0, 360);
        g.drawLine(scx - radius, scy, scx + radius, scy);
        g.drawLine(scx, scy - radius, scx, scy + radius);
        g.drawLine(scx - r3, scy - r3, scx + r3, scy + r3);
        g.drawLine(scx - r3, scy + r3, scx + r3, scy - r3);

        // With hideSatellites only the empty grid is drawn.
        if (hideSatellites) return;

        // Dots scale with the plot; radius 74 gives 9-pixel dots.
        int dotSize = radius / 8;
        for (int s = 0; s < status.satellitesInView; s++) {
            // The azimuth is turned back by 9000 before the trig calls, so north is drawn at the
            // top and east on the right; elevation uses the same scale, where 9000 is the zenith.
            int az = status.satellites[s].azimuth - 9000;
            // el is the distance from the centre: elevation 9000 maps to 0 and 0 maps to the full
            // radius, so elevation 4500 with radius 74 gives 37.
            int el = radius * (9000 - status.satellites[s].elevation) / 9000;
            // The two results are used directly as x and y offsets from the circle centre.
            int cosVal = Geodesy.scaledCosine(az, el, false);
            int sinVal = Geodesy.scaledSine(az, el, false);
            g.setColor(8421631);
            // The dot turns red (0xFF0000) only if its prn is among the first satellitesUsed entries
            // of usedSatellitePrns; otherwise it stays 0x8080FF.
            for (int k = 0; k < status.satellitesUsed && k < status.usedSatellitePrns.length; k++) {
                if (status.usedSatellitePrns[k] == status.satellites[s].prn)
                    g.setColor(16711680);
            }
            // The dot's bounding box is offset by half its size so that it is centred on the
            // computed point.
            g.fillArc(scx + cosVal - dotSize / 2, scy + sinVal - dotSize / 2,
                      dotSize, dotSize, 0, 360);
        }
    }

    // ===== WidgetScreen overrides =====

    protected final void paintFrame(ShapePainter g) {
        // Ends up holding the height of the statistics block; it is set inside the lock and read
        // again after it for the softkey check.
        int inlineY = 0;
        // At most 9 rows are filled: method, state, speed, course, altitude, heading, quality,
        // signal and age.
        String[] lines = new String[10];
        // A null source means there is nothing to report, and only the red message is drawn before
        // the softkey check.
        String src = GpsManager.getSourceName();
        GpsStatus fix = gps.fix;

        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        int midX = screenW / 2;
        int contentY = 2;
        int contentW = screenW - 8;

        g.setColor(WidgetScreen.colorBackground);
        g.fillRect(0, 0, screenW, screenH);

        TextRenderer ft = GuiResources.getFont(26);
        int lh = ft.getLineHeight();

        if (src == null) {
            g.setColor(16711680);
            ft.drawString(g, StringManager.getText(32),
                          midX, 2, 17);
        } else {
            // noFix hides position, speed, course and altitude; noValues hides pdop, satellite
            // counts and signal, and also hides the satellite dots.
            boolean noFix = !fix.hasValidFix();
            boolean noValues = !fix.isNavigating();

            g.setColor(255);
            // Text wider than the content area is drawn left-aligned at x=4 (anchor 20, which
            // equals MIDP TOP|LEFT); otherwise it is centred on midX (anchor 17, TOP|HCENTER). The
            // same rule is used below.
            if (ft.measureString(src) > contentW) {
                ft.drawString(g, src, 4, contentY, 20);
            } else {
                ft.drawString(g, src, midX, contentY, 17);
            }
            contentY += lh + 1;

            // Every fix field below is read while holding the fix object's monitor, so code that
            // updates fix under the same lock cannot change it part-way through a frame.
            synchronized (fix) {
                // Connection state line
                String navLabel;
                int navColor;
                // Colours follow the state: 0x808000 while connecting or not yet usable, 0x008000
                // when usable, and red for every other case, including unknown states, which get
                // text 41.
                switch (fix.state) {
                    case 1:
                        navLabel = new StringBuffer().append(StringManager.getText(36)).append("...").toString();
                        navColor = 0x808000;
                        break;
                    case 2:
                    case 12:
                        // In state 12 a timeout is checked before active. Because the suffix check
                        // below tests only the state, a timed-out state 12 also ends with " *".
                        if (fix.state == 12 && fix.isTimedOut()) {
                            navLabel = StringManager.getText(848);
                            navColor = 0xFF0000;
                        } else if (fix.active) {
                            if (!fix.isUsable()) {
                                navLabel = StringManager.getText(33);
                                navColor = 0x808000;
                            } else {
                                navLabel = StringManager.getText(34);
                                navColor = 0x008000;
                            }
                        } else {
                            navLabel = StringManager.getText(35);
                            navColor = 0xFF0000;
                        }
                        if (fix.state == 12) {
                            navLabel = new StringBuffer().append(navLabel).append(" *").toString();
                        }
                        break;
                    case 3:
                        navLabel = StringManager.getText(38);
                        navColor = 0xFF0000;
                        break;
                    case 4:
                        navLabel = StringManager.getText(606);
                        navColor = 0xFF0000;
                        break;
                    case 5:
                        navLabel = StringManager.getText(39);
                        navColor = 0xFF0000;
                        break;
                    case 6:
                        navLabel = StringManager.getText(850);
                        navColor = 0xFF0000;
                        break;
                    case 7:
                        navLabel = StringManager.getText(849);
                        navColor = 0xFF0000;
                        break;
                    case 8:
                        navLabel = new StringBuffer().append(StringManager.getText(888)).append(": ").append(StringManager.getText(879)).toString();
                        navColor = 0xFF0000;
                        break;
                    case 9:
                        navLabel = StringManager.getText(39);
                        navColor = 0xFF0000;
                        break;
                    case 10:
                        navLabel = StringManager.getText(36);
                        navColor = 0x808000;
                        break;
                    case 11:
                        navLabel = StringManager.getText(40);
                        navColor = 0xFF0000;
                        break;
                    default:
                        navLabel = StringManager.getText(41);
                        navColor = 0xFF0000;
                        break;
                }
                String navLine = new StringBuffer().append(StringManager.getText(42)).append(" ")
                                         .append(navLabel).toString();
                g.setColor(navColor);
                if (ft.measureString(navLine) > contentW) {
                    ft.drawString(g, navLine, 4, contentY, 20);
                } else {
                    ft.drawString(g, navLine, midX, contentY, 17);
                }
                contentY += lh + 1;

                // Status message or time line
                if (fix.isTracking() && fix.label != null) {
                    if (ft.measureString(fix.label) > contentW) {
                        contentY += -lh + lh * TextRenderer.wrapText(fix.label, g, ft,
                                                                     4, contentY,
                                                                     screenW, lh * 3, 0, null,
                                                                     20, false);
                    } else {
                        ft.drawString(g, fix.label, midX, contentY, 17);
                    }
                } else {
                    // This separator is drawn only in the time branch; the label branch has none.
                    g.setColor(WidgetScreen.colorLine);
                    g.drawLine(0, contentY - 2, screenW, contentY - 2);

                    if (fix.isNavigating()) {
                        g.setColor(WidgetScreen.colorInk);
                        String timeStr = fix.formatTime();
                        int spacePos;
                        // The time is split at its first space only when it is at least the full
                        // screen width; with no space it is drawn centred even if it overflows.
                        if (ft.measureString(timeStr) >= screenW
                            && (spacePos = timeStr.indexOf(' ')) >= 0) {
                            ft.drawString(g, timeStr.substring(0, spacePos),
                                          4, contentY, 20);
                            ft.drawString(g, timeStr.substring(spacePos + 1),
                                          4, contentY + lh, 20);
                            contentY += lh;
                        } else {
                            ft.drawString(g, timeStr, midX, contentY, 17);
                        }
                    } else {
                        ft.drawString(g, "---", midX, contentY, 17);
                    }
                }

                contentY += lh + 1;
                g.setColor(WidgetScreen.colorLine);
                g.drawLine(0, contentY - 2, screenW, contentY - 2);

                g.setColor(WidgetScreen.colorInk);

                // The threshold is midX: if either coordinate is at least half the screen wide,
                // they go on two lines instead of side by side.
                String primary = noFix ? "---" : fix.position.latitudeString();
                String secondary = noFix ? "---" : fix.position.longitudeString();
                if (ft.measureString(primary) >= midX
                    || ft.measureString(secondary) >= midX) {
                    // Position on two lines
                    ft.drawString(g, primary, 4, contentY, 20);
                    ft.drawString(g, secondary, 4, contentY + lh, 20);
                    contentY += 2 * lh + 1;
                } else {
                    // Inline position display
                    ft.drawString(g, primary, 4, contentY, 20);
                    ft.drawString(g, secondary, midX, contentY, 20);
                    contentY += lh + 1;
                }

                if (showExtended) {
                    g.setColor(WidgetScreen.colorInk);
                    // The trail position uses the same two-line or inline rule as the main
                    // position.
                    String trailPrimary = noFix ? "---" : fix.trail.latitudeString();
                    String trailSecondary = noFix ? "---" : fix.trail.longitudeString();
                    if (ft.measureString(trailPrimary) >= midX
                        || ft.measureString(trailSecondary) >= midX) {
                        ft.drawString(g, trailPrimary, 4, contentY, 20);
                        ft.drawString(g, trailSecondary, 4, contentY + lh, 20);
                        contentY += 2 * lh + 1;
                    } else {
                        ft.drawString(g, trailPrimary, 4, contentY, 20);
                        ft.drawString(g, trailSecondary, midX, contentY, 20);
                        contentY += lh + 1;
                    }
                }

                g.setColor(WidgetScreen.colorLine);
                g.drawLine(0, contentY - 2, screenW, contentY - 2);
                g.setColor(WidgetScreen.colorInk);

                // rowY counts the lines filled; badgeW becomes the width claimed by the text block
                // and inlineY its height, and both are passed to drawSkyPlot.
                int rowY = 0;
                int badgeW = 0;
                inlineY = 0;

                if (pageMode == 0) {
                    // Statistics list view
                    if (fix.valid) {
                        int arcAngle = fix.locationMethod;

                        String instrTxt = new StringBuffer()
                            .append(StringManager.getText(875)).append(" ")
                            .append(LocationTracker.describeMethod(arcAngle)).toString();

                        if (ft.measureString(instrTxt) > midX) {
                            contentY += lh * TextRenderer.wrapText(instrTxt, g, ft, 4, contentY, screenW, 0, 0, null, 20, false);
                        } else {
                            lines[rowY++] = instrTxt;
                        }

                        String stateTxt = new StringBuffer()
                            .append(StringManager.getText(876)).append(" ")
                            .append(LocationTracker.describeState(fix.providerState)).toString();
                        lines[rowY++] = stateTxt;
                    }

                    String speedStr2 = noFix ? "---" : fix.formatSpeed(!DataStore.metricUnits);
                    lines[rowY++] = new StringBuffer().append(StringManager.getText(43)).append(" ").append(speedStr2).toString();

                    String altStr = noFix ? "---" : fix.formatCourse(!DataStore.metricUnits);
                    lines[rowY++] = new StringBuffer().append(StringManager.getText(45)).append(" ").append(altStr).toString();

                    String depStr = noFix ? "---" : fix.formatAltitude(!DataStore.metricUnits);
                    lines[rowY++] = new StringBuffer().append(StringManager.getText(44)).append(" ").append(depStr).toString();

                    String headStr = noValues ? "---"
                        : TextUtil.formatDecimal(fix.pdop, 1000, 1);
                    lines[rowY++] = new StringBuffer().append(StringManager.getText(48)).append(" ").append(headStr).toString();

                    // Simulated fixes skip the satellite count and signal rows and, further down,
                    // the sky plot.
                    if (!fix.simulated) {
                        String qualStr = noValues ? "---"
                            : new StringBuffer().append(fix.satellitesUsed).append(" / ").append(fix.satellitesInView).toString();
                        lines[rowY++] = new StringBuffer().append(StringManager.getText(46)).append(" ").append(qualStr).toString();

                        String satStr2 = noValues ? "---"
                            : new StringBuffer().append("").append(fix.signal).toString();
                        lines[rowY++] = new StringBuffer().append(StringManager.getText(47)).append(" ").append(satStr2).toString();
                    }

                    // lastUpdate 0 shows "---"; otherwise the row gives the milliseconds since the
                    // last update.
                    if (DataStore.showAdvanced || DataStore.metricUnits) {
                        String ageStr = fix.lastUpdate == 0 ? "---"
                            : new StringBuffer().append(TextUtil.currentTimeInt() - fix.lastUpdate).append(" ms").toString();
                        lines[rowY++] = new StringBuffer().append("age: ").append(ageStr).toString();
                    }

                    // Column widths, each measured over the rows drawn in that column
                    int leftW = 0;
                    int rightW = 0;
                    // The left column holds rowY/2 rows and the right column the rest, so an odd
                    // count puts the extra row on the right: rowY=7 gives 3 and 4 rows, and
                    // halfRows=4 sizes inlineY to the taller column.
                    int halfRows = rowY - rowY / 2;
                    for (int i = 0; i < rowY; i++) {
                        int w = ft.measureString(lines[i]);
                        if (i < rowY / 2) {
                            if (w > leftW) {
                                leftW = w;
                            }
                        } else if (w > rightW) {
                            rightW = w;
                        }
                    }
                    // badgeW is first the wider column; if that reaches midX, the list falls back
                    // to a single wrapped column.
                    badgeW = leftW;
                    if (leftW < rightW) badgeW = rightW;

                    if (badgeW < midX) {
                        // Two columns plus a gap of 2*lh between them.
                        badgeW = rightW + leftW + 2 * lh;
                        inlineY = halfRows * lh;
                        int startX;

                        // Two columns beside the sky plot while there is room; otherwise split at the middle
                        if (screenW - badgeW - 2 * lh > screenH - inlineY && !labelsMoved) {
                            startX = 4 + leftW + 2 * lh;
                            // Raising badgeW to at least screenW - screenH - lh caps the width
                            // that drawSkyPlot sees beside the text.
                            if (badgeW < screenW - screenH - lh) {
                                badgeW = screenW - screenH - lh;
                            }
                        } else {
                            labelsMoved = true;
                            startX = midX;
                            // A badgeW of the full screen width makes availX negative in
                            // drawSkyPlot, so the plot goes below the text.
                            badgeW = screenW;
                        }

                        // Two-column layout
                        int i;
                        // The left column is drawn at x=4 and the right column from startX, both
                        // starting at contentY.
                        for (i = 0; i < rowY / 2; i++) {
                            ft.drawString(g, lines[i], 4, contentY + i * lh, 20);
                        }
                        for (int k = 0; i + k < rowY; k++) {
                            ft.drawString(g, lines[i + k], startX, contentY + k * lh, 20);
                        }
                    } else {
                        // Single-column wrapped text
                        for (int i = 0; i < rowY; i++) {
                            // Each wrapped row is drawn below the previous one, and inlineY adds
                            // up their heights.
                            inlineY += lh * TextRenderer.wrapText(lines[i], g, ft,
                                                                  4, contentY + inlineY, screenW, 0, 0, null, 20, false);
                        }
                    }
                }

                // Sky plot graphic
                if (!fix.simulated) {
                    // On pointer devices screenH loses flagsMainPanel, the same amount the softkey
                    // check below tests, so the plot stops above that band.
                    if (DeviceInfo.hasPointer) {
                        screenH -= flagsMainPanel;
                    }
                    // In pageMode 1 no list was drawn, so badgeW and inlineY are still 0 and the
                    // plot gets the whole area left below contentY.
                    drawSkyPlot(g, fix, 4, contentY, screenW, screenH, badgeW, inlineY, noValues);
                } else if (pageMode == 1) {
                    ft.drawString(g, "No satellite information.",
                                  4, contentY + lh, 20);
                }
            }
        }

        // Non-pointer devices get softkeys only if at least flagsMainPanel pixels remain below the
        // content.
        if (DeviceInfo.hasPointer || screenH - (contentY + inlineY) >= flagsMainPanel) {
            drawSoftkeys(g, -1);
        }
    }

    private void showCoordinateFormatMenu() {
        // The menu is built once. On every later show only the selection is resynced to the
        // current mapStyleIndex.
        if (menu == null) {
            menu = new ListMenu(713, this);
            int i;
            // The loop stops one item short so that the last format is added after it with a
            // different flag value.
            for (i = 0; i < Coordinate.FORMATS.length - 1; i++) {
                menu.addMenuItem(new MenuItem(1000 + i, -1,
                    Coordinate.FORMATS[i], 0x10000002));
            }
            menu.addMenuItem(new MenuItem(1000 + i, -1,
                Coordinate.FORMATS[i], 0x10000012));
        }
        // The selected id is 1000 + mapStyleIndex, the same mapping that accept reverses.
        menu.findMenuContaining(1000).selectItemById(1000 + DataStore.mapStyleIndex, false);
        menu.show();
    }

    private void updateCommands() {
        primaryCommand = 3;
        // Command 16, the route menu in handleCommand, is offered only while a valid fix exists;
        // otherwise secondaryCommand is 0.
        secondaryCommand = gpsFixed ? 16 : 0;
        updateSoftkeys();
    }
}
