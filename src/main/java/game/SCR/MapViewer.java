package game.SCR;

import game.ADR.MenuNode;
import game.ADR.Place;
import game.CMidlet;
import game.CallbackTimer;
import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.GuiResources;
import game.IO.Connection;
import game.MEDIA.AudioPlayer;
import game.NAV.NavItem;
import game.NAV.Navigator;
import game.NAV.RouteData;
import game.NAV.SymbolRenderer;
import game.StringManager;
import game.TextUtil;
import game.TimerCallback;
import game.UI.Callback;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.ProgressUi;
import game.UI.ShapePainter;
import game.UI.Sprite;
import game.UI.TextField2;
import game.UI.TextRenderer;
import game.UI.WidgetScreen;
import math.GeoPoint;

import java.util.Timer;

import javax.microedition.lcdui.Image;

/**
 * Main navigation screen.
 * <p>
 * Shows the next turn symbol with the map icons, the route list, the route details
 * and the alternative route times.
 */
public final class MapViewer extends WidgetScreen implements TimerCallback, Callback
{
    /**
     * Symbol types cycled through in demo mode.
     */
    private static final int[] demoSymbolTypes = {38, 401, 42, 49, 48, 33, 34, 35, 36, 37};

    private int pageMax;
    private int pageStart;

    /**
     * 0-no status, 1-pause countdown, 2-sending address, 3 and more-message.
     */
    private int pendingAction;
    private int pendingDeadline;
    private int pressedZone;
    private int hoverZone;

    /**
     * Identifies the menu that is currently shown.
     */
    private int menuMode;
    private boolean busy;
    private GpsManager gpsManager;
    private int sectionMax;
    private int sectionStart;
    private boolean skipDraw;
    private int lastAlertTime;
    private int refreshDelay;
    private int markerOffset;
    private int mapHeight;
    private int mapRight;
    private int mapMaxY;
    private int topBarFlag;
    private int mapWidth;
    private int mapX;
    private int mapY;
    private ListMenu mainMenu;
    private ListMenu navMenu;
    private ListMenu infoMenu;
    private boolean showBottom;
    private int arrowColor;
    private int selectColor;
    private int headerColor;
    private int headerBorderColor;
    private int textColor;
    private int borderColor;
    private int highlightColor;
    private int selectedTextColor;
    private int selectedRowText;
    private int rowBackground;
    private int rowText;
    private int addressBackColor;
    private int activeColor;

    /**
     * 1 for daytime and 2 for night time colors.
     */
    private int skinState;
    private int dialColor;
    private int fgColor;
    private Navigator navigator;
    private boolean alertActive;
    private int infoKind;
    private String infoText;
    private String infoSub;
    private int infoStyle;
    private int skinIntensity;
    private boolean showNames;
    private Sprite iconSprite;
    private GpsStatus savedFix;
    private int hitHeight;
    private int hitWidth;
    private int hitX;
    private int hitY;
    private int columnMode;
    private Image iconImage;
    private int iconCategory;
    private int routeKey;
    private int rowCount;
    private ListMenu timeMenu;
    private NavItem[] rowItems;
    private int[] rowBounds;
    private int scrollLimit;
    private int scrollTop;
    private int selectedIndex;
    private int routeStart;
    private Image addressIcon;
    private int addressCategory;
    private Image targetIcon;
    private int targetCategory;
    private int symbolHeight;
    private int symbolRight;
    private int symbolBottom;
    private int symbolWidth;
    private int symbolX;
    private int symbolY;
    private StringBuffer requestBody;
    private int messageStart;

    /**
     * View mode = 0-main, 1-list, 2-details (1), 3-details (2), 4-alternative routes.
     */
    private int viewMode;
    private boolean routeActive;
    private Timer zoomInfoTimer;
    private int viewHeight;
    private int footerPad;
    private int footerHeight;
    private int footerInset;
    private int bottomOffset;
    private int topOffset;
    private SymbolRenderer symbolRenderer;
    private boolean showDummyTarget;
    private int demoSymbolIndex;
    private int overlayMode = 0;
    private boolean nightMode;
    private boolean previewMode;
    private boolean listMode;
    private int entryMode;
    private Timer volumeTimer;

    public MapViewer()
    {
        showDummyTarget = true;
        skinIntensity = 192;
        symbolRenderer = SymbolRenderer.getInstance();
        navigator = Navigator.getInstance();
        gpsManager = GpsManager.getInstance();
        focusFlag = true;
        shownFlag = false;
        iconSprite = GuiResources.getFrame2();
    }

    public final boolean incrementsTypeCount()
    {
        return true;
    }

    private boolean canStartMapViewer()
    {
        if (DataStore.blockWhileDriving && gpsManager.hasFixAbove(20000))
        {
            TextField2.createPlain("Cannot start mapviewer while driving").setTimeout(3000);
            return false;
        }

        return true;
    }

    protected final void handleCommand(int index)
    {
        switch (index)
        {
            case 2:
                game.Navigator.refreshHome();
                break;

            case 3:
            {
                if (entryMode == 2)
                    setMode(0);
                else
                    showNavMenu();
                break;
            }
            case 4:
            {
                if (viewMode == 2)
                    setMode(3);
                else
                    setMode(2);
                break;
            }
            case 11:
                showColumnMenu(false);
                break;

            case 16:
            {
                openScreen(2);
                break;
            }
            case 18:
                setMode(3);
                break;

            case 22:
            {
                handleKey(54);
                break;
            }
            case 25:
            {
                if (navigator.simulating)
                    showMainMenu();
                else
                    game.Navigator.refreshScreen();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Recalculate the footer and info line sizes used in {@link #paint}.
     */
    private void computeLayout()
    {
        if (getScreenWidth() >= 176 && getScreenHeight() >= 220)
        {
            footerInset = 3;
            footerPad = 5;
        }
        else
        {
            footerInset = 2;
            footerPad = 2;
        }

        footerHeight = GuiResources.getFont(8).getLineHeight() + footerInset + footerPad;
        bottomOffset = 0;

        if (infoText == null)
        {
            if (DeviceInfo.infoLineMode > 0)
                topOffset = getItemHeight(19);
            else
                topOffset = 0;
        }
        else
        {
            topOffset = getItemHeight(infoKind) * keyToColumn(infoStyle);
        }

        viewHeight = innerHeight - (footerHeight + topOffset);
    }

    /**
     * Work out a layout where the turn symbol and the address panel are side by side.
     */
    private void updateMapLayout(boolean withSymbol)
    {
        int dialSize;

        if ((dialSize = computeBottomHeight()) != 0)
            topBarFlag = 1;
        else
            topBarFlag = 0;

        int width = innerWidth;
        int size = GuiResources.maxWidth;

        if (DeviceInfo.smallLandscapeIcons && getScreenWidth() == 320 && getScreenHeight() == 240)
            size = 85 * size / 100;

        if (getScreenWidth() == 176 && getScreenHeight() == 220)
            size = 90 * size / 100;

        int mapPixels;
        int limit;

        if ((mapPixels = GuiResources.mmToPixels(size)) > (limit = 9 * viewHeight / 10))
            mapPixels = limit;

        int icoSize = !withSymbol ? dialSize : GuiResources.mmToPixels(GuiResources.maxHeight);
        int mapW = mapPixels;
        int mapH = mapPixels;

        if (getScreenWidth() <= 128 && infoStyle == 3 && infoText.indexOf(10) >= 0)
        {
            mapW = 9 * mapW / 10;
            mapH = 9 * mapH / 10;
        }

        if (mapH > 100 * viewHeight / 127 - 8)
            mapH = 100 * viewHeight / 127 - 8;

        int y = topOffset + (viewHeight - mapH) / 2;
        int margin = GuiResources.mmToPixels(40);
        int x;
        int right;

        if (dialSize == 0 && !withSymbol || DeviceInfo.sideLayout)
        {
            markerOffset = 1;
            x = (width - mapW) / 2;
            right = width;
        }
        else
        {
            x = (width - icoSize - mapW) / 2;

            if (width > mapPixels + icoSize && x >= margin)
            {
                topBarFlag = 0;
                markerOffset = 1;
            }
            else
            {
                markerOffset = 4;
                x = margin;
            }
            right = width - icoSize;
        }

        if (routeActive && !DeviceInfo.hasPointer)
        {
            if (width > viewHeight * 2)
            {
                // Make room for the touch button on wide screens
                x = width - mapW - margin;
            }
            else
            {
                int buttonHeight = GuiResources.getFont(19).getLineHeight();

                y += buttonHeight;
                mapH -= buttonHeight;
            }
        }

        mapX = x;
        mapY = y;
        mapWidth = mapW;
        mapHeight = mapH;
        mapRight = right;
        mapMaxY = innerHeight - footerHeight - 8;

        if (withSymbol)
        {
            int fullWidth = innerWidth;
            int symX = fullWidth - icoSize - 2;
            int symY = topOffset + 2;

            if (DeviceInfo.sideLayout && navigator.simulating)
                symX -= icoSize;

            symbolX = symX;
            symbolY = symY;
            symbolWidth = icoSize;
            symbolHeight = icoSize;
            symbolRight = symX + icoSize;
            symbolBottom = symY + icoSize;
        }
    }

    private void scrollRoute(int direction)
    {
        if (selectedIndex < 0)
            return;

        updateScroll(true, direction);

        requestRedraw();
    }

    private void zoomScale(int direction)
    {
        int value = navigator.zoomLevel;

        if (direction < 0)
        {
            if (value < 200)
                value += 10;
            else if (value < 500)
                value += 50;
            else
                value += 100;
        }
        else
        {
            if (value > 500)
                value -= 100;
            else if (value > 200)
                value -= 50;
            else
                value -= 10;
        }

        if (value < 10)
            value = 10;

        if (value > 10000)
            value = 10000;

        navigator.zoomLevel = value;

        zoomInfoTimer = CallbackTimer.scheduleOnce(this, 5000);

        requestRedraw();
    }

    /**
     * Increment or decrease the volume level and shows the new value to the user.
     */
    private void adjustVolume(int direction)
    {
        int newVolume;

        if ((newVolume = DataStore.volume + direction * 10) < 0)
            newVolume = 0;
        if (newVolume > 100)
            newVolume = 100;

        DataStore.volume = newVolume;
        DataStore.saveProfile();

        showVolume();
    }

    private void clearInfo()
    {
        infoText = null;
        infoSub = null;
        infoKind = 25;
        infoStyle = 0;
        alertActive = false;
    }

    /**
     * Handles messages from all menus related to this canvas.
     */
    public final void accept(MenuItem item)
    {
        switch (item.id)
        {
            case 1:
                game.Navigator.refreshScreen();
                break;

            case 49:
            {
                openScreen(1);
                break;
            }
            case 64:
            {
                setMode(navigator.simulating ? 2 : 3);
                break;
            }
            case 68:
                setMode(1);
                break;

            case 243:
                setMode(-2);
                break;

            case 250:
                openScreen(3);
                break;

            case 251:
                setMode(4);
                break;

            case 253:
                openScreen(2);
                break;

            case 359:
                game.Navigator.showTripDetails(12, 34);
                break;

            case 395:
            case 396:
            case 397:
            case 398:
            case 399:
            case 400:
            case 401:
                columnMode = item.id - 395;

                requestRedraw();
                break;

            case 426:
                showDisplayOptions();
                break;

            case 702:
                game.Navigator.showGpsSearch(12, savedFix, 29);
                updateRepaintTimer(3);
                break;

            case 782:
                showNavMenuSecond();
                break;

            case 795:
                ProgressUi.toggleNightMode();
                requestRedraw();
                break;

            case 800:
                game.Navigator.showTitleDialog();
                break;

            case 801:
                handleKey(56);
                break;

            case 803:
                handleKey(57);
                break;

            case 804:
                handleKey(54);
                break;

            case 805:
                handleKey(48);
                break;

            case 807:
                AudioPlayer.getInstance().toggleMute();
                requestRedraw();
                break;

            case 808:
                handleKey(53);
                break;

            case 880:
            case 881:
            case 882:
            case 883:
            case 884:
            case 885:
                game.Navigator.showTitleDialog();
                break;

            case 1370:
                showVolume();
                navigator.announce(false);
                break;

            case 1902:
                handleKey(52);
                break;

            case 16001:
                if (menuMode == 2)
                    game.Navigator.refreshScreen();
                break;

            default:
                handleCommand(item);
                break;
        }
    }

    private boolean toggleTracking(boolean yes)
    {
        if (yes)
            navigator.resume();
        else
            navigator.pause();
        return true;
    }

    /**
     * Finishes the pending action shown on the canvas.
     * @param type key code, 0 when timed out
     * @return true when handled
     */
    private boolean runPendingAction(int type, boolean yes)
    {
        if (pendingAction == 0)
            return false;

        if (yes && pendingAction == 2 && type != DeviceInfo.okKey)
        {
            return true;
        }

        int oldAction = pendingAction;

        pendingAction = 0;

        requestRedraw();

        switch (oldAction)
        {
            case 1:
                toggleTracking(yes);
                break;

            case 2:
                submitAddress(yes);
                break;

            default:
                break;
        }
        if (oldAction == 2 && yes)
            startPending(3, 2000);
        return true;
    }

    private void submitAddress(boolean flag)
    {
        if (flag)
        {
            requestBody = new StringBuffer(navigator.destinationPlace.toQuery());
            new Connection("/j2me/J2MESetAddr.asp", requestBody.toString(), true, null).start();
        }
    }

    /**
     * Handles the route selection items from the menus.
     */
    private void handleCommand(MenuItem item)
    {
        int next;

        if ((next = AddressScreen.slotIndex(item.id)) >= 0)
            selectRoute(next);
    }

    public final void onSoundChanged(int index)
    {
        if (index != 0)
            startPending(3 + index, 3000);
    }

    /**
     * Paints the times and distances of the alternative routes F1 to F9.
     */
    private void paintBody(ShapePainter g)
    {
        drawHeader(g, StringManager.getText(373));

        TextRenderer textRenderer;
        int h = (textRenderer = GuiResources.getFont(21)).getLineHeight();
        int startY = getItemHeight(21) + 2;
        int height = this.innerHeight;
        int rows = (height - startY) / h;

        if ((this.pageMax = 9 - rows) < 0)
            this.pageMax = 0;

        if (pageStart >= pageMax)
            pageStart = pageMax;
        if (pageStart < 0)
            pageStart = 0;

        g.setColor(this.fgColor);

        int index;

        for (int row = 0; row < rows && (index = row + pageStart) < 9; row++)
        {
            String timeText;
            String dist;

            if (index < navigator.pointCount)
            {
                timeText = DateTime.formatHourMinute(navigator.timeHours[index], false);
                dist = TextUtil.formatDistanceLong(navigator.distances[index]);
            }
            else
            {
                timeText = "---";
                dist = "---";
            }

            textRenderer.drawString(g, "F" + (index + 1) + ":  " + timeText + " hrs    " + dist, 4, startY, 20);

            startY += h;
        }

        drawMapStatus(g, pageStart, pageMax);

        setScrollPosition(pageStart, pageMax);
    }

    /**
     * Shows the pending action with its countdown.
     * @return false if no pending action was shown
     */
    private boolean drawStatus(ShapePainter g)
    {
        boolean bold = false;

        if (pendingAction == 0)
            return false;

        int w = this.innerWidth;
        int h = this.innerHeight;

        TextRenderer tr1 = GuiResources.getFont(19);
        TextRenderer tr2 = GuiResources.getFontWithColor(8, textColor);

        drawPanelBackground(g, true, selectColor);

        g.setColor(textColor);

        String title;

        switch (pendingAction)
        {
            case 1:
            {
                int secv = navigator.elapsedSeconds % 60;
                int minv = navigator.elapsedSeconds / 60;

                String l = "+" + TextUtil.formatPadded(minv, 2) + ":" + TextUtil.formatPadded(secv, 2) + " H";

                tr2.drawString(g, l, w / 2 - tr2.measureString(l) / 2, h / 2, 0);

                title = StringManager.getText(354);
                break;
            }
            case 2:
                title = StringManager.getText(764);
                bold = true;
                break;

            case 3:
                title = StringManager.getText(763);
                break;

            default:
                title = "ABORTED";
                break;
        }

        if (!bold)
            tr1.drawString(g, title, w / 2, 20, 17);
        else
            tr1.drawCentered(g, GuiResources.gapTiny, title, w / 2, 20);

        // Seconds left, rounded, but at least one
        if (pendingAction < 3)
        {
            int sec;

            if ((sec = (pendingDeadline - TextUtil.currentTimeInt() + 500) / 1000) < 1)
                sec = 1;

            tr2.drawString(g, "" + sec, 2 * GuiResources.gapTotal, h - 2 * GuiResources.gapTotal, 36);

            TextRenderer tr3 = GuiResources.getFont(21);

            tr3.drawString(g, StringManager.getText(28), w - 2 * GuiResources.gapTotal, h - 2 * GuiResources.gapTotal, 40);
        }

        return true;
    }

    /**
     * Main screen with the turn symbol, the distance line and the map icons.
     */
    private void drawMainView(ShapePainter g)
    {
        NavItem nextView = null;
        boolean showAddress = false;
        NavItem item;
        int code;

        if (DataStore.demoMode)
        {
            code = (item = buildDummyRow()).symbolType;
            nextView = buildCurrentRow();
        }
        else
        {
            code = navigator.currentCode();
            item = navigator.currentItem();
        }

        if (code == 5)
            code = 210;

        boolean noSymbol = item == null || code == 0 || navigator.needsRefresh();
        boolean hideRoute = navigator.routeStatus == 3 || navigator.routeStatus == 4;

        prepareInfo(noSymbol);

        computeLayout();

        if (noSymbol && !DataStore.demoMode)
        {
            updateMapLayout(false);

            if (!hideRoute && navigator.hasStatusLine())
            {
                int status = navigator.destinationBearing();

                drawRoutePosition(g, navigator.destinationDistance(), code == 2);
                drawNavIcon(g, status);
            }
            else
                drawRoutePosition(g, -1, false);

            if (navigator.hasCenterMarker())
                drawCenterMarker(g);
        }
        else
        {
            int dist = navigator.currentDistance();

            if (nextView == null)
                nextView = navigator.nextItem();

            showAddress = nextView != null && overlayMode == 0;
            updateMapLayout(showAddress);

            if (!hideRoute)
                drawRoutePosition(g, dist, code == 2);

            drawNavEntry(g, code, item);

            if (showAddress)
                drawAddressPanel(g, nextView);

            if (showNames)
                drawNavIcon(g, navigator.destinationBearing());
        }

        if (!showAddress && !drawSpeedPanel(g) && !drawAltitudeIcon(g) && !drawSpeedPanelB(g))
            drawTargetIcon(g);

        drawInfo(g);

        drawRouteDots(g);

        drawCompass(g);

        drawMutedIcon(g);

        drawPopup(g);

        drawStatusText(g, false);
    }

    private void drawSectionInfo(ShapePainter g, boolean second)
    {
        StringBuffer buffer = new StringBuffer();
        String[] labels = new String[16];
        String[] values = new String[16];
        String s;

        if (navigator.simulating)
            s = StringManager.getText(371);
        else if (!second)
            s = StringManager.getText(372) + " (1)";
        else
            s = StringManager.getText(372) + " (2)";

        drawHeader(g, s);

        int fontId = DataStore.fontSizeOverride != 0 ? DataStore.fontSizeOverride : getScreenWidth() <= 128 ? 23 : 21;

        TextRenderer tx = GuiResources.getFont(fontId);

        int lineHeight = tx.getLineHeight();
        int spacing = innerX + 4;
        int top = innerY + getItemHeight(21) + 2;
        int y = top;
        int w = this.innerWidth;
        int h = this.innerHeight;
        int widthSpace = w - 2 * spacing;
        int heightSpace = h - y;
        int right = w - GuiResources.spacing;
        int visibleLines = (heightSpace + 2) / lineHeight;

        if (sectionStart > sectionMax)
            sectionStart = sectionMax;
        if (sectionStart < 0)
            sectionStart = 0;

        g.setColor(this.fgColor);

        boolean failed;

        if (failed = navigator.getStatusCode() != 20101)
            prepareInfo(false);

        int arrival;
        int distance;
        int speed;
        int maxSpeed;

        if (second)
        {
            arrival = navigator.getArrivalTime();
            distance = navigator.getRemainingDistance();
            speed = navigator.getAverageSpeed();
            maxSpeed = navigator.getMaxSpeed();
        }
        else
        {
            arrival = navigator.getSegmentArrivalTime();
            distance = navigator.getSegmentDistance();
            speed = navigator.getSegmentSpeed();
            maxSpeed = -1;
        }

        labels[0] = StringManager.getText(403) + ": ";
        labels[1] = StringManager.getText(439 + navigator.routeIndex);

        int count;

        if (navigator.hasNoData())
        {
            labels[2] = "";
            values[2] = "";
            labels[3] = StringManager.getText(307);
            values[3] = "";
            count = 4;
        }
        else
        {
            labels[2] = StringManager.getText(404) + ": ";
            values[2] = DateTime.formatHourMinute(arrival, false) + "h";

            labels[3] = StringManager.getText(405) + ": ";
            values[3] = TextUtil.formatDistanceLong(distance);

            labels[4] = StringManager.getText(406) + ": ";
            values[4] = TextUtil.formatSpeed(speed, true);
            count = 5;

            if (maxSpeed >= 0)
            {
                labels[5] = StringManager.getText(407) + ": ";
                values[5] = TextUtil.formatSpeed(maxSpeed, true);
                count++;
            }
        }

        // Calculate maximum left side string length
        int labelWidth = 0;

        for (int ord = 0; ord < count; ord++)
        {
            int textWidth;

            if (ord != 1 && (textWidth = tx.measureString(labels[ord])) > labelWidth)
                labelWidth = textWidth;
        }

        int valueX = spacing + labelWidth + tx.measureString(" ");

        // Does the route name fit in the first line?
        if (spacing + tx.measureString(labels[0]) + tx.measureString(labels[1]) < innerX + this.innerWidth)
        {
            labels[0] = labels[0] + labels[1];

            for (int ord = 2; ord < count; ord++)
            {
                labels[ord - 1] = labels[ord];
                values[ord - 1] = values[ord];
            }
            count--;
        }

        // First page displays start and end
        if (sectionStart == 0)
        {
            buffer.append("\u0002");

            if (navigator.originPlace != null)
                buffer.append(StringManager.getText(169) + " " + navigator.originPlace.getSummary() + "\n");

            buffer.append(StringManager.getText(170) + " " + navigator.destinationPlace.getSummary());
            buffer.append("\u0004");

            String text = buffer.toString();
            TextRenderer block;

            if ((y = (block = new TextRenderer(tx, tx, spacing, y, widthSpace, heightSpace, text.toCharArray(), false)).drawLines(g)) + count * lineHeight > top + heightSpace
                    && !failed)
                sectionMax = 1;
            else
            {
                sectionMax = 0;
                sectionStart = 0;
            }

            if (sectionMax == 0)
            {
                y += 2;
                g.drawLine(spacing, y, spacing + widthSpace, y);
                y += 2;
            }
        }

        if ((sectionStart == 1 || sectionMax == 0) && !failed)
        {
            int i = 0;

            for (int line = 0; line < visibleLines && i < count; line++, i++)
            {
                tx.drawString(g, labels[i], spacing, y, 20);

                if (values[i] != null)
                {
                    int labelW = tx.measureString(labels[i]);
                    int valueW = tx.measureString(values[i]);
                    int x;

                    if (valueX + valueW > right)
                    {
                        if ((x = right - valueW) < spacing + labelW)
                            x = spacing + labelW;
                    }
                    else
                        x = valueX;

                    tx.drawString(g, values[i], x, y, 20);
                }

                y += lineHeight;
            }
        }

        if (failed)
        {
            drawInfoBox(g, infoText, null, alertActive ? 16711680 : selectColor, alertActive ? 16777215 : textColor, -1, 21, 0, true);
            return;
        }

        drawMapStatus(g, sectionStart, sectionMax);

        setScrollPosition(sectionStart, sectionMax);
    }

    private void drawRouteTable(ShapePainter g)
    {
        String timeText = null;

        drawHeader(g, StringManager.getText(357));

        int headerHeight = getItemHeight(21);

        RouteData data;

        // Don't paint an empty list
        if ((data = navigator.currentRoute()) == null)
        {
            drawStatusText(g, false);
            return;
        }

        String distancePrefix = StringManager.getText(580) + " ";

        int w = this.innerWidth;
        int h = innerHeight - headerHeight;
        int iconSize = GuiResources.mmToPixels(35);

        TextRenderer smallFont = GuiResources.getFont(26);
        TextRenderer textFont;

        int line2;
        int line1 = line2 = (textFont = GuiResources.getFont(25)).getLineHeight() + 1;
        int numberWidth = smallFont.measureString("999");
        int iconBox;
        int rows = h / ((iconBox = iconSize + 2) + line1 + line2);
        int rowHeight = h / rows;
        int lowerGap = line2 + (rowHeight - iconBox - line1 - line2) / 2;
        int upperGap = rowHeight - iconBox - lowerGap;

        this.rowCount = rows;
        rowBounds = new int[rows + 1];
        rowItems = new NavItem[rows + 1];

        updateScroll(false, 0);

        int itemTotal = data.itemCount + 1;
        int start = this.routeStart;
        int first = scrollTop - start;
        int last = scrollLimit - start;
        int active = selectedIndex - start;
        int max = itemTotal - start;
        int y = headerHeight;

        if (data.isValid && !data.hasError)
            data.loadWindow(first + start, rows + 1);
        else
        {
            g.setColor(this.borderColor);
            g.fillRect(0, y, w, rowHeight);

            String message = StringManager.getText(!data.isValid ? 392 : 307);

            g.setColor(this.fgColor);

            TextRenderer messageFont = GuiResources.getFont(25);

            messageFont.drawString(g, message, 4, y + 8, 20);
            rows = 0;
        }

        for (int row = 0; row < rows && row + first < max; row++)
        {
            int iconY = y + 1;
            int nameY = iconY + iconBox + 1;
            int placeY = nameY + upperGap + 1;
            int index = row + first + start;
            boolean selected = row + first == active;

            Image image = null;
            int type;
            NavItem item;
            int passedDistance;
            int distance;
            int passedTime;
            int currentTime;
            boolean excluded;
            String name;
            String place;

            if (index >= data.itemCount)
            {
                type = 308;
                item = data.getDestinationItem();
                passedDistance = 0;
                distance = item.distance;
                passedTime = 0;
                currentTime = 0;
                excluded = false;
                name = StringManager.getText(408);
                place = null;
            }
            else
            {
                type = (item = data.items[row]).symbolType;

                if (index == start && !navigator.simulating)
                {
                    passedDistance = data.remainingDistance;
                    passedTime = data.remainingTime;
                    distance = navigator.currentDistance();
                    currentTime = navigator.currentTime();
                }
                else
                {
                    passedDistance = item.cumulativeDistance - item.distance;
                    passedTime = item.elapsedTime;
                    distance = item.distance;
                    currentTime = 0;
                }

                excluded = item.excluded;
                name = item.buildLabel(true, false, distancePrefix, false);

                if (TextUtil.isNotEmpty(item.roadNumber))
                {
                    String prefix = item.getPrefix();

                    place = textFont.measureString(item.roadNumber) + textFont.measureString(prefix) < this.innerWidth ? prefix + item.roadNumber : item.roadNumber;
                }
                else
                    place = item.placeName;

                if (name == null && item.fallbackText != null && item.fallbackText.length() > 0)
                    name = item.fallbackText;

                Place selectedPlace;

                if (item.symbolType == 5 && (selectedPlace = navigator.selectedPlace) != null)
                {
                    name = selectedPlace.getTitle();
                    place = selectedPlace.getSubtitle();

                    if (selectedPlace.category != 0)
                    {
                        int groupIndex;

                        if (iconImage != null && iconCategory != selectedPlace.category)
                            iconImage = null;

                        if (iconImage == null && iconSprite != null && (groupIndex = StringManager.getItemGroup(selectedPlace.category)) > 0)
                        {
                            iconImage = iconSprite.getFrame(iconSize, iconSize, groupIndex, borderColor, true);
                            iconCategory = selectedPlace.category;
                        }

                        image = iconImage;
                    }
                }
            }

            if (name == null)
                name = "";
            if (place == null)
                place = "";

            rowItems[row] = item;
            rowBounds[row] = y;
            rowBounds[row + 1] = y + rowHeight;

            switch (columnMode)
            {
                case 0:
                    timeText = TextUtil.formatDistanceLong(distance);
                    break;

                case 1:
                    timeText = DateTime.formatHourMinute(currentTime, false);
                    break;

                case 2:
                    timeText = TextUtil.formatDistanceLong(data.totalDistance / 10 - passedDistance);
                    break;

                case 3:
                    timeText = DateTime.formatHourMinute(data.totalTime - (passedTime - currentTime), false);
                    break;

                case 4:
                    timeText = TextUtil.formatDistanceLong(passedDistance);
                    break;

                case 5:
                    timeText = DateTime.formatHourMinute(passedTime - currentTime, false);
                    break;

                case 6:
                    timeText = DateTime.formatHourMinute(data.totalTime - passedTime, true);
                    break;

                default:
                    break;
            }

            int fillColor;
            int nameColor;

            if (selected)
            {
                fillColor = excluded ? 16748688 : this.highlightColor;
                nameColor = this.selectedRowText;
            }
            else
            {
                fillColor = excluded ? 16736352 : this.borderColor;
                nameColor = this.fgColor;
            }

            // Paint the row color
            g.setColor(fillColor);
            g.fillRect(0, y, w, rowHeight + 1);

            int iconFg;
            int iconBg;

            if (selected && this.selectedTextColor >= 0)
            {
                nameColor = this.selectedTextColor;
                iconFg = this.selectedTextColor;
                iconBg = fillColor;
            }
            else
            {
                iconFg = this.rowText;
                iconBg = this.rowBackground;
            }

            g.setColor(iconBg);
            g.fillRect(numberWidth, iconY, iconSize + 2, iconSize + 2);
            symbolRenderer.drawByType(g, type, item, numberWidth + 1, iconY + 1, iconSize, iconSize, 0, -1, 0, iconFg, iconBg, 3);

            if (image != null)
                g.drawImage(image, numberWidth + iconSize + 2, iconY + 1, 20);

            g.setColor(nameColor);

            textFont.drawString(g, name, 2, nameY + (upperGap - textFont.getLineHeight()) / 2 - 1, 20);
            textFont.drawString(g, place, 2, placeY + (lowerGap - textFont.getLineHeight()) / 2 - 1, 20);

            smallFont.drawString(g, timeText, w - GuiResources.spacing - 8, iconY + iconBox - 1, 40);
            smallFont.drawString(g, "" + (row + first + 1), 2, iconY + 1, 20);

            if (row + 1 < rows)
            {
                // Draw separator line
                g.setColor(this.fgColor);
                g.drawLine(0, y + rowHeight - 1, w - 1, y + rowHeight - 1);
            }

            if (selected && this.selectedTextColor >= 0)
            {
                g.setColor(this.selectedTextColor);
                g.drawRect(0, y, w - 1, rowHeight - 1);
            }

            y += rowHeight;
        }

        for (int row = this.rowCount; row > 0 && rowBounds[row] == 0; row--)
            rowBounds[row] = y;

        drawMapStatus(g, first, last);

        setScrollPosition(active, itemTotal - 1);

        drawStatusText(g, true);
    }

    /**
     * Key handling for all views.
     */
    private void handleKey(int key)
    {
        boolean blocked = navigator.getStatusCode() == 20109;

        if (viewMode == 0)
        {
            if (DataStore.demoMode)
            {
                switch (key)
                {
                    case 49:
                        stepDemoSymbol(-1);
                        return;

                    case 50:
                        stepDemoSymbol(1);
                        return;

                    case 51:
                        showDummyTarget = !showDummyTarget;
                        requestRedraw();
                        return;

                    case 52:
                        shiftOverlay(-1);
                        return;

                    case 53:
                        shiftOverlay(1);
                        return;

                    default:
                        break;
                }
            }

            switch (key)
            {
                case 49:
                    if (!blocked)
                        showMessageId(68);
                    break;

                case 50:
                    if (!blocked)
                        showMessageId(250);
                    break;

                case 51:
                    if (!blocked)
                        showMessageId(64);
                    break;

                case 52:
                    if (!blocked)
                    {
                        game.Navigator.showTripDetails(12, 41);
                        updateRepaintTimer(2);
                    }
                    break;

                case 53:
                    if (!blocked)
                        toggleUnits();
                    break;

                case 54:
                    if (!blocked && !navigator.isNoRouteYet())
                    {
                        messageStart = TextUtil.currentTimeInt();
                        requestRedraw();
                    }
                    break;

                case 55:
                    game.Navigator.showGpsSearch(12, null, 29);
                    updateRepaintTimer(3);
                    break;

                case 56:
                    ProgressUi.cancelProgress();
                    break;

                case 57:
                    if (!blocked)
                    {
                        if (!DataStore.routeLocked && !DataStore.freezeMap && !navigator.simulating)
                        {
                            navigator.startRecording();
                            requestRedraw();
                            break;
                        }
                        navigator.stopRecording();
                    }
                    break;

                default:
                    break;
            }
        }

        switch (key)
        {
            case 35:
                if (viewMode == 1)
                {
                    if (++columnMode > 6)
                        columnMode = 0;

                    requestRedraw();
                }
                return;

            case 42:
                switch (viewMode)
                {
                    case 0:
                        showNames = !showNames;
                        requestRedraw();
                        return;

                    case 1:
                        showColumnMenu(true);
                        break;

                    default:
                        break;
                }
                return;

            case 48:
                if (viewMode == 1)
                {
                    openScreen(2);
                    return;
                }
                openScreen(0);
                return;

            default:
                break;
        }
    }

    /**
     * Paints the distance line at the bottom and the route number.
     */
    private void drawRoutePosition(ShapePainter g, int value, boolean later)
    {
        int color = this.textColor;

        g.setColor(selectColor);
        g.fillRect(0, innerHeight - footerHeight, innerWidth, footerHeight - bottomOffset);

        if (value >= 0)
        {
            String v;
            int space;

            if ((space = (v = navigator.getStatusCode() != 20109 && navigator.getStatusCode() != 20110 ? TextUtil.formatRange(value) : TextUtil.formatDistanceMid(value)).indexOf(32)) < 0)
                return;

            String unit = v.substring(space + 1);
            String number = v.substring(0, space);

            g.setColor(color);

            TextRenderer numberFont = GuiResources.getFontWithColor(8, color);
            TextRenderer unitFont = GuiResources.getFontWithColor(8, color);

            int textWidth = numberFont.measureString(number);
            int textWidth2 = unitFont.measureString(unit);
            int textHeight = numberFont.getLineHeight();
            int textLeft = (innerWidth - (textWidth + textWidth2)) / 2;
            int textBaseline = innerHeight - footerHeight + footerInset + textHeight;

            numberFont.drawString(g, number, textLeft, textBaseline, 36);
            unitFont.drawString(g, unit, textLeft + textWidth, textBaseline, 36);
        }

        boolean blocked = navigator.getStatusCode() == 20109;

        if ((!showBottom || flagsMainPanel == 0) && !navigator.hasNoData() && !blocked)
        {
            String caption = "F" + (navigator.routeIndex + 1);

            TextRenderer font = GuiResources.getFont(19);

            g.setColor(color);

            int baseline = innerHeight - (footerHeight + bottomOffset) / 2;
            int margin = GuiResources.mmToPixels(innerWidth > innerHeight ? 6 : 2);

            font.drawString(g, caption, innerWidth - 1 - margin, baseline, 10);
        }
    }

    /**
     * Paint text messages in colors matching the state of the navigator.
     * @param limited - don't show GPS and route state messages
     */
    private void drawStatusText(ShapePainter g, boolean limited)
    {
        String note;
        String hint = null;
        char[] hintChars = null;
        int hintLines = 0;
        int color = 16711680;

        if (navigator.isGpsLost() && !limited)
        {
            note = StringManager.getText(837);
            hint = "9 = " + StringManager.getText(838);
        }
        else if (routeActive && !limited)
        {
            note = StringManager.getText(898);
            color = activeColor;
        }
        else if (messageStart != 0 && navigator.getStatusCode() == 20101)
        {
            note = "Recalc aborted";
        }
        else if ((note = Connection.errorText(navigator.getStatusCode() < 20000 ? navigator.getStatusCode() : 0)).length() == 0)
        {
            note = null;
        }

        if (note == null)
        {
            if (navigator.isWarningActive() || navigator.simulating || limited)
                return;

            if (navigator.routeStatus == 3 || navigator.routeStatus == 4)
            {
                note = gpsManager.fix.getStatusText();
                hint = null;
            }
        }

        if (note == null)
            return;

        int width = innerWidth - hitWidth;
        int maxWidth = (DeviceInfo.sideLayout ? 25 : 75) * width / 100;

        GuiResources.getFont(21);

        TextRenderer hintFont = GuiResources.getFont(25);
        TextRenderer noteFont;

        int noteHeight = (noteFont = GuiResources.getFont(19)).getLineHeight();
        int hintHeight = hintFont.getLineHeight();

        char[] noteChars;
        int noteLines;
        int boxWidth = (noteLines = TextRenderer.countLines(noteChars = note.toCharArray(), noteFont, maxWidth)) > 1 ? maxWidth : noteFont.measureChars(noteChars);
        int hintWidth;

        if (hint != null && (hintWidth = (hintLines = TextRenderer.countLines(hintChars = hint.toCharArray(), hintFont, maxWidth)) > 1 ? maxWidth : hintFont.measureChars(hintChars)) > boxWidth)
            boxWidth = hintWidth;

        int totalWidth = boxWidth + hintHeight;
        int totalHeight = noteLines * noteHeight + hintLines * hintHeight + 4;
        int x = innerX + 2;
        int y = innerY + 2 + topOffset;

        if (topOffset == 0 && DeviceInfo.topBarMode > 0)
            y += DeviceInfo.topBarHeight;

        g.setColor(color);
        TextRenderer.wrapText(noteChars, g, noteFont, x + totalWidth / 2, y + (totalHeight - hintLines * hintHeight) / 2 - noteLines * noteHeight / 2, totalWidth, 0, 0, null, 17, false);

        if (hintChars != null)
        {
            g.setColor(color);
            TextRenderer.wrapText(hintChars, g, hintFont, x + totalWidth / 2, y + totalHeight - hintHeight * hintLines - 2, totalWidth, 0, 0, null, 17, false);
        }
    }

    private boolean drawAltitudeIcon(ShapePainter g)
    {
        NavItem item;

        if ((item = navigator.currentItem()) == null)
            return false;

        if (!item.hasWarning && overlayMode != 1)
            return false;

        Image i;

        if ((i = GuiResources.getImage13()) == null)
            return false;

        int margin = GuiResources.mmToPixels(5);

        g.drawImage(i, innerX + innerWidth - margin, innerY + innerHeight - margin - footerHeight, 40);

        return true;
    }

    /**
     * Draws the colored dots for the route state.
     */
    private void drawRouteDots(ShapePainter g)
    {
        if (navigator.isWarningActive())
            return;
        if (navigator.simulating)
            return;

        int color;
        boolean twoDots;

        switch (navigator.routeStatus)
        {
            case 1:
                color = 255;
                twoDots = false;
                break;

            case 2:
                color = 16711680;
                twoDots = false;
                break;

            case 5:
                color = 16711680;
                twoDots = true;

                if (navigator.currentCode() == 210)
                    return;
                break;

            default:
                return;
        }

        int size;
        int xPos = (size = GuiResources.mmToPixels(30)) / 4;
        int yPos = innerHeight - footerHeight - size - xPos;

        g.setColor(color);

        g.fillArc(xPos, yPos, size, size, 0, 360);

        if (twoDots)
            g.fillArc(xPos + size + xPos, yPos, size, size, 0, 360);
    }

    private void drawNavIcon(ShapePainter g, int turnIcon)
    {
        symbolRenderer.drawShape(g, false, turnIcon, mapX + mapWidth / 2, mapY + mapHeight / 2, mapWidth / 2, arrowColor);
    }

    private void drawNavEntry(ShapePainter g, int type, NavItem step)
    {
        int fg = navigator.isWarningActive() ? 16711680 : this.fgColor;

        symbolRenderer.drawByType(g, type, step, mapX, mapY, mapWidth, mapHeight, mapRight, mapMaxY, markerOffset, fg, borderColor, topBarFlag);
    }

    /**
     * Draws the icon shown while audio is muted.
     */
    private void drawMutedIcon(ShapePainter g)
    {
        AudioPlayer.getInstance();

        if (!AudioPlayer.isMuted())
            return;

        int margin = GuiResources.mmToPixels(7);
        int size = GuiResources.mmToPixels(40);
        int x = innerX + innerWidth - size - margin;
        int y = topOffset + margin;

        g.setColor(borderColor);
        g.fillRect(x - 1, y - 1, size + 3, size + 3);
        g.drawBarChart(x, y, size, size, fgColor, true);
    }

    private void drawInfo(ShapePainter g)
    {
        if (infoText != null)
            drawInfoBox(g, infoText, infoSub, alertActive ? 16711680 : headerColor, alertActive ? 16777215 : textColor, headerBorderColor, infoKind, infoStyle, false);
    }

    /**
     * Draws the symbol of the following item with its distance.
     */
    private void drawAddressPanel(ShapePainter g, NavItem item)
    {
        int type = navigator.getSymbolType(item);

        TextRenderer font;
        int lineHeight = (font = GuiResources.getFontWithColor(8, textColor)).getLineHeight();

        g.setColor(addressBackColor);
        g.fillRect(symbolX - 1, symbolY - 1, symbolWidth + 2, symbolHeight + 2);
        g.setColor(selectColor);
        g.drawRect(symbolX - 1, symbolY - 1, symbolWidth + 1, symbolHeight + 1);
        g.setColor(selectColor);
        g.fillRect(symbolX - 1, symbolY + symbolHeight + 1, symbolWidth + 2, lineHeight + 3);
        g.setColor(textColor);

        String text = TextUtil.formatDistanceShort(item.distance);

        font.drawString(g, text, symbolX + symbolWidth / 2 - font.measureString(text) / 2, symbolY + symbolHeight + 2, 20);

        Place place;

        if (type == 5 && (place = navigator.currentPlace()) != null)
        {
            int groupIndex;

            if (addressIcon != null && addressCategory != place.category)
                addressIcon = null;

            if (addressIcon == null && iconSprite != null && (groupIndex = StringManager.getItemGroup(place.category)) > 0)
            {
                addressIcon = iconSprite.getFrame(symbolWidth, symbolHeight, groupIndex, borderColor, true);
                addressCategory = place.category;
            }

            if (addressIcon != null)
            {
                g.drawImage(addressIcon, symbolX, symbolY, 20);
                return;
            }
        }

        symbolRenderer.drawByType(g, type, item, symbolX, symbolY, symbolWidth, symbolHeight, symbolRight, symbolBottom, 0, fgColor, addressBackColor, 2);
    }

    /**
     * Draws the touch button shown while a route is active and remembers its bounds.
     */
    private void drawPopup(ShapePainter g)
    {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        if (DeviceInfo.hasPointer && routeActive)
        {
            h = w = (innerWidth < innerHeight ? innerWidth : innerHeight) / 4;

            String label = StringManager.getText(22);
            TextRenderer font;
            int textWidth = (font = GuiResources.getFont(19)).measureString(label) + 4;
            int textHeight = font.getLineHeight() + 4;

            if (w < textWidth)
                w = textWidth;
            if (h < textHeight)
                h = textHeight;

            x = innerX + innerWidth - w - 4;
            y = innerY + topOffset + 4;

            int fill = hoverZone == 1 ? WidgetScreen.BUTTON_PRESSED_COLOR : WidgetScreen.BUTTON_COLOR;
            int buttonText = WidgetScreen.BUTTON_TEXT_COLOR;

            g.drawButton(fill, WidgetScreen.BUTTON_BORDER_COLOR, x, y, w, h, 0);
            g.setColor(buttonText);
            font.drawString(g, label, x + w / 2, y + h / 2 + 1, 3);
        }

        hitX = x;
        hitY = y;
        hitWidth = w;
        hitHeight = h;
    }

    private void drawMapStatus(ShapePainter g, int position, int max)
    {
        scrollAreaTop = getItemHeight(21);
        scrollAreaHeight = innerHeight - scrollAreaTop;
        paintScrollBar(g, position, max, 0);
    }

    private boolean drawSpeedPanel(ShapePainter g)
    {
        Image image = null;
        int[] speedData = navigator.panelParams();

        if (overlayMode == 5 || overlayMode == 6)
        {
            (speedData = new int[6])[1] = 120;
            speedData[2] = 1;
            speedData[3] = 5;
            speedData[4] = 300;

            if (overlayMode == 6)
                speedData[3] = 7;
        }

        if (speedData == null)
            return false;

        int limit = speedData[1];
        int dial = speedData[2];
        int flags = speedData[3];
        int distance = speedData[4];

        if ((flags & 2) == 0 && !DataStore.showDetail)
            dial = 0;

        if ((flags & 4) == 0 && !DataStore.showDetail)
            distance = 0;

        Image signImage;

        if ((signImage = GuiResources.getImage14()) == null)
            return false;

        Sprite dialSprite;

        if ((dialSprite = GuiResources.getFrame5()) == null)
            return false;

        if ((flags & 1) != 0)
            image = GuiResources.getImage15();

        int margin = GuiResources.mmToPixels(5);
        int x = innerX + innerWidth - margin;
        int y = innerY + innerHeight - margin - footerHeight;

        if (image != null)
            g.drawImage(image, innerX + margin, y, 36);

        if (dial > 0 || distance > 0)
        {
            int used = 0;
            int textOffset = 0;

            if (dial > 0)
            {
                dialSprite.draw(g, x, y, dial - 1, false, 40);

                int width;

                used = width = dialSprite.width;
                textOffset = width + margin * 2;
            }

            if (distance > 0)
            {
                String text = TextUtil.formatDistanceLong(distance);
                TextRenderer font;

                if (dial == 0 && !DataStore.showDetail)
                {
                    font = GuiResources.getFontWithColor(13, 0);

                    int space;

                    if ((space = text.indexOf(32)) >= 0)
                        text = text.substring(0, space);
                }
                else
                {
                    font = GuiResources.getFont(19);
                }

                g.setColor(0);
                font.drawString(g, text, x - textOffset, y, 40);

                int textHeight = font.getLineHeight() + 2;

                if (used < textHeight)
                    used = textHeight;
            }

            y -= used;
        }

        g.drawImage(signImage, x, y - 2 * drawDial(g, x, y, limit, 0), 40);

        return true;
    }

    /**
     * Draws a speed sign with its bottom right corner at the given position.
     * @return the radius of the sign
     */
    private int drawDial(ShapePainter g, int right, int bottom, int value, int extra)
    {
        int digitGap = 0;
        boolean negative = false;

        if (value < 0)
        {
            negative = true;
            value = -value;
        }

        String text = TextUtil.formatSpeed(1000 * value, false);
        TextRenderer font = GuiResources.getFontWithColor(13, 0);

        if (text.length() > 2)
            digitGap = 4 * font.getCharGap();

        int textWidth = font.measureString(text) - digitGap;

        if (text.length() == 1)
            textWidth *= 2;

        int border = GuiResources.mmToPixels(10);
        int inner;
        int outer = (inner = textWidth / 2 + border) + border + inner / 5;
        int centerX = right - outer;
        int centerY = bottom - outer;

        g.setColor(16711680);
        g.fillArc(centerX - outer, centerY - outer, 2 * outer, 2 * outer, 0, 360);
        g.setColor(dialColor);
        g.fillArc(centerX - inner, centerY - inner, 2 * inner, 2 * inner, 0, 360);

        font.setOffset(0, dialColor);
        g.setColor(0);
        font.drawString(g, text, centerX - digitGap / 2 + 1, centerY, 3);

        if (extra > 0)
        {
            TextRenderer extraFont = GuiResources.getFontWithColor(13, 16711680);

            g.setColor(16711680);
            extraFont.drawString(g, TextUtil.formatSpeed(1000 * extra, false), centerX + outer, centerY - outer - border, 40);
        }

        if (negative)
        {
            g.setColor(16711680);

            int size = border * 2;

            g.fillRect(centerX + outer - size + 2, centerY + outer - size + 2, size, size);
        }

        return outer;
    }

    private boolean drawSpeedPanelB(ShapePainter g)
    {
        int dialValue = navigator.signalValue();
        int tickCount = navigator.signalAux();

        if (overlayMode >= 2 && overlayMode <= 4)
        {
            tickCount = 10;

            switch (overlayMode)
            {
                case 2:
                    dialValue = 120;
                    break;

                case 3:
                    dialValue = -50;
                    break;

                case 4:
                    dialValue = 8;
                    break;

                default:
                    break;
            }
        }

        if (dialValue == 0)
            return false;

        if (DataStore.screenMode != 1 && (DataStore.screenMode != 0 || tickCount > 0))
        {
            int margin = GuiResources.mmToPixels(5);

            drawDial(g, innerX + innerWidth - margin, innerY + innerHeight - margin - footerHeight, dialValue, tickCount);
            return true;
        }

        return false;
    }

    private void drawHeader(ShapePainter g, String title)
    {
        drawInfoBox(g, title, null, headerColor, textColor, headerBorderColor, 21, 0, false);
    }

    /**
     * Draws a box across the top (or the middle, when centered) with the text, and sub at its
     * right; style 3 gives the text two lines.
     */
    private void drawInfoBox(ShapePainter g, String text, String sub, int background, int color, int border, int fontId, int style, boolean centered)
    {
        TextRenderer font = GuiResources.getFont(fontId);
        int lineHeight = getItemHeight(fontId);
        int height = lineHeight * keyToColumn(style);
        int y = centered ? innerY + (innerHeight - height) / 2 : innerY;

        g.setColor(background);
        g.fillRect(innerX, y, innerWidth, height);

        if (border >= 0)
        {
            g.setColor(border);
            g.drawLine(innerX, y + height - 1, innerX + innerWidth - 1, y + height - 1);
        }

        g.setColor(color);

        int x = sub == null ? innerX + innerWidth / 2 : innerX + 2;
        int anchor = sub == null ? 17 : 20;
        int newline = text.indexOf(10);

        if (newline >= 0 && style == 3)
        {
            font.drawString(g, text.substring(0, newline), x, y + 1, anchor);
            font.drawString(g, text.substring(newline + 1), x, y + 1 + lineHeight, anchor);
        }
        else
            font.drawString(g, newline >= 0 ? text.replace('\n', ' ') : text, x, y + 1, anchor);

        if (sub != null)
            font.drawString(g, sub, innerX + innerWidth - 2, y + 1, 24);
    }

    /**
     * Number of lines of an info box style.
     */
    private static int keyToColumn(int style)
    {
        return style == 3 ? 2 : 1;
    }

    private void drawPanelBackground(ShapePainter g, boolean framed, int color)
    {
        g.setColor(color);
        g.fillRect(innerX, innerY, innerWidth, innerHeight);

        if (framed)
        {
            g.setColor(textColor);
            g.drawRect(innerX, innerY, innerWidth - 1, innerHeight - 1);
        }
    }

    /**
     * Runs the menu command id as if it was chosen from a menu.
     */
    private void showMessageId(int id)
    {
        accept(new MenuItem(id));
    }

    private void drawCompass(ShapePainter g)
    {
        if (!DataStore.showMarker)
            return;

        int unit;
        int width = (unit = GuiResources.mmToPixels(5)) + (1 - (unit & 1));
        int size;
        int height = size = 3 * width;
        int x = size;
        int y = topOffset + size;

        g.setColor(16711680);
        g.drawThickLine(width, x, y, x + size, y);
        g.drawThickLine(width, x + size / 2, y, x + size / 2, y + height);
    }

    private boolean drawTargetIcon(ShapePainter g)
    {
        Place place;

        if ((place = navigator.currentPlace()) == null)
            return false;

        int margin = GuiResources.mmToPixels(5);
        int x = innerX + innerWidth - margin;
        int y = innerY + innerHeight - margin - footerHeight;
        int size = GuiResources.mmToPixels(100);
        int groupIndex;

        if (targetIcon != null && targetCategory != place.category)
            targetIcon = null;

        if (targetIcon == null && iconSprite != null && (groupIndex = StringManager.getItemGroup(place.category)) > 0)
        {
            targetIcon = iconSprite.getFrame(size, size, groupIndex, borderColor, true);
            targetCategory = place.category;
        }

        if (targetIcon != null)
            g.drawImage(targetIcon, x, y, 40);
        else
            symbolRenderer.drawByType(g, 5, null, x - size, y - size, size, size, 0, -1, 0, fgColor, borderColor, 0);

        return true;
    }

    private void drawBusy(ShapePainter g)
    {
        if (busy)
            drawCenterMarker(g);
    }

    private void drawCenterMarker(ShapePainter g)
    {
        TextField2.paintIcon(g, 1280, innerX + innerWidth / 2, innerY + innerHeight / 2, 3);
    }

    private int hitBounds(int x, int y)
    {
        if (viewMode == 0 && routeActive && x > hitX && x < hitX + hitWidth && y > hitY && y < hitY + hitHeight)
            return 1;

        return 0;
    }

    private static int pairKey(int type)
    {
        if (type == 2)
            return 4;

        return 5;
    }

    public final int getRefreshDelay()
    {
        if (!navigator.simulating && viewMode == 0 && navigator.getStatusCode() == 20101)
        {
            updateRefresh(false, false);
            return refreshDelay;
        }

        return 0;
    }

    /**
     * Creates the main menu.
     */
    private ListMenu buildMainMenu()
    {
        if (mainMenu == null)
        {
            mainMenu = new ListMenu(834, this);

            mainMenu.setFlag(Integer.MIN_VALUE, true);
            mainMenu.setFontId(21);
            mainMenu.setFlag(256, true);

            mainMenu.addMenuItem(new MenuItem(68, '1'));
            mainMenu.addMenuItem(new MenuItem(250, '2'));
            mainMenu.addMenuItem(new MenuItem(64, '3', 1048576));

            MenuNode node;

            if ((node = StringManager.getItem(102)) != null)
            {
                mainMenu.addMenuItem(new MenuItem(1902, node.label, '4'));
                mainMenu.getItemById(1902).iconIndex = node.slot;
            }

            mainMenu.addMenuItem(new MenuItem(808, '5'));
            mainMenu.addMenuItem(new MenuItem(804, '6'));
            mainMenu.addMenuItem(new MenuItem(702, '7'));
            mainMenu.addMenuItem(new MenuItem(801, '8'));
            mainMenu.addMenuItem(new MenuItem(803, StringManager.getText(251), '9'));
            mainMenu.addMenuItem(new MenuItem(795, '*'));
            mainMenu.addMenuItem(new MenuItem(805, StringManager.getText(710), '0', 1048576));
            mainMenu.addMenuItem(new MenuItem(807, '#', 2097152));
            mainMenu.addMenuItem(new MenuItem(426, ' '));
            mainMenu.addMenuItem(new MenuItem(1370, StringManager.getText(370), ' '));
            mainMenu.addMenuItem(new MenuItem(1, ' '));

            mainMenu.setItemTextById(359, "?");
            mainMenu.setItemTextById(805, "GPS");
            mainMenu.setItemTextById(64, "Info");
            mainMenu.setIconSet(iconSprite, false);
        }

        return mainMenu;
    }

    private ListMenu buildNavMenu()
    {
        if (navMenu == null)
        {
            navMenu = new ListMenu(835, this);

            navMenu.addMenuItem(new MenuItem(68, 0, StringManager.getText(68) + "\t(->)", 0));
            navMenu.addMenuItem(new MenuItem(64, 0, StringManager.getText(64) + "\t(->)", 0));
            navMenu.addMenuItem(new MenuItem(250, 0, StringManager.getText(250) + "\t(<-)", 0));
            navMenu.addMenuItem(new MenuItem(49));
            navMenu.addMenuItem(new MenuItem(800));
        }

        return navMenu;
    }

    /**
     * Builds the menu for choosing the value column of the route list.
     */
    private ListMenu buildTimeMenu()
    {
        if (timeMenu == null)
        {
            timeMenu = new ListMenu(252, this);
            timeMenu.addMenuItem(new MenuItem(253));

            ListMenu oh;

            (oh = new ListMenu(254, this)).addMenuItem(new MenuItem(395, 268435458));
            oh.addMenuItem(new MenuItem(396, 268435458));

            oh.resetBlink();

            oh.addMenuItem(new MenuItem(397, 268435458));
            oh.addMenuItem(new MenuItem(398, 268435458));

            oh.resetBlink();

            oh.addMenuItem(new MenuItem(399, 268435458));
            oh.addMenuItem(new MenuItem(400, 268435458));

            oh.resetBlink();

            oh.addMenuItem(new MenuItem(401, 268435474));

            oh.resetBlink();

            timeMenu.addMenuItem(new MenuItem(oh));
        }

        return timeMenu;
    }

    private ListMenu buildInfoMenu()
    {
        if (infoMenu == null)
        {
            infoMenu = new ListMenu(60, this);

            infoMenu.addMenuItem(new MenuItem(64));
            infoMenu.addMenuItem(new MenuItem(68));
            infoMenu.addMenuItem(new MenuItem(250));
            infoMenu.addMenuItem(new MenuItem(49));
            infoMenu.addMenuItem(new MenuItem(243));
            infoMenu.addMenuItem(new MenuItem(251, 2048));
            infoMenu.addMenuItem(new MenuItem(800));
            infoMenu.addMenuItem(new MenuItem(1));
        }

        return infoMenu;
    }

    /**
     * Chooses the text of the info line, the first source that has something wins.
     */
    private void prepareInfo(boolean noSymbol)
    {
        clearInfo();

        if (!setVolumeInfo() && !setZoomInfo() && !setStateInfo() && !setStatusInfo(noSymbol) && !setAlertInfo() && !setRouteNameInfo())
            setTimeInfo();

        if (infoText == null)
            infoText = "";
    }

    private NavItem selectedRowItem()
    {
        if (selectedIndex < 0)
            return null;

        RouteData r;

        if ((r = navigator.currentRoute()) == null)
            return null;

        if (routeKey != RouteData.KEY)
            return null;

        int row;

        if ((row = selectedIndex - scrollTop) >= 0 && row < rowItems.length)
            return rowItems[row];

        return null;
    }

    private void setTimeInfo()
    {
        if (navigator.simulating)
            return;

        RouteData r;

        if ((r = navigator.currentRoute()) == null)
            return;

        int distance;
        int time;

        if (navigator.currentPlace() != null)
        {
            distance = r.placeDistance;
            time = r.placeTime;
        }
        else
        {
            distance = r.remainingDistance;
            time = r.remainingTime;
        }

        if (time < 0)
            return;

        String msg = DateTime.formatHourMinute(time, true);
        String dist;
        int space;

        // Keep only the number
        if ((space = (dist = distance >= 100 ? TextUtil.formatKilometres(distance) : "").indexOf(32)) >= 0)
            dist = dist.substring(0, space);

        infoText = msg;
        infoSub = dist;
        infoKind = 13;
    }

    private boolean setStatusInfo(boolean noSymbol)
    {
        if (!noSymbol && !navigator.isOnTrack() && navigator.getStatusCode() != 20109 && navigator.getStatusCode() != 20110)
            return false;

        infoText = navigator.destinationPlace.getTitle();
        infoKind = 19;
        infoStyle = 1;

        return true;
    }

    private boolean setStateInfo()
    {
        int status;

        if ((status = navigator.getStatusCode()) == 20101)
            return false;

        if (status == 20104 && (navigator.routeStatus == 3 || navigator.routeStatus == 4))
            status = 20105;

        switch (status)
        {
            case 20001:
            case 20002:
            case 20003:
                infoText = StringManager.getText(78);
                alertActive = true;
                break;

            case 20004:
                infoText = StringManager.getText(307);
                alertActive = true;
                break;

            case 20102:
            case 20103:
            case 20104:
            case 20106:
            case 20108:
                infoText = StringManager.getText(350);
                break;

            case 20105:
            case 20107:
                infoText = StringManager.getText(351);
                break;

            case 20109:
            case 20110:
                setStatusInfo(false);
                break;

            case 20111:
                infoText = StringManager.getText(578) + " (" + navigator.getProgressPercent() + "%)";
                break;

            default:
                break;
        }

        infoKind = 19;

        return true;
    }

    private boolean setRouteNameInfo()
    {
        NavItem nextItem;

        if ((nextItem = navigator.nearestItem()) == null)
            return false;

        String text;

        if ((text = nextItem.buildLabel(navigator.firstCode(), navigator.secondCode(), "", true)) == null)
            return false;

        infoText = text;
        infoKind = 27;
        infoStyle = 3;

        return true;
    }

    private boolean setZoomInfo()
    {
        if (zoomInfoTimer == null)
            return false;

        infoText = StringManager.getText(336) + "  " + navigator.zoomLevel + " %";
        infoKind = 19;
        return true;
    }

    private boolean setAlertInfo()
    {
        String fl = null;

        if (!navigator.isWarningActive())
            return false;

        NavItem nextItem;

        if ((nextItem = navigator.currentItem()) != null && nextItem.warningLevel > 0)
        {
            if (nextItem.primaryWarning)
                fl = StringManager.getText(74);
            else if (nextItem.secondaryWarning)
                fl = StringManager.getText(75);

            if (fl == null)
                return false;

            infoText = fl;
            alertActive = true;
            infoKind = 19;

            return true;
        }

        return false;
    }

    private boolean setVolumeInfo()
    {
        if (volumeTimer == null)
            return false;

        infoText = StringManager.getText(352) + " " + DataStore.volume + " %";
        infoKind = 19;

        return true;
    }

    /**
     * Builds a sample item for demo mode.
     */
    private NavItem buildDummyRow()
    {
        NavItem item;

        (item = new NavItem()).symbolType = demoSymbolTypes[demoSymbolIndex];
        item.roadClass = 2;
        item.fromClass = 2;
        item.toClass = 2;
        item.leftClass = 2;
        item.rightClass = 2;
        item.junctionClass = 2;
        item.flags = 11;

        return item;
    }

    private NavItem buildCurrentRow()
    {
        if (!showDummyTarget)
            return null;

        NavItem row;

        (row = new NavItem()).symbolType = 5;

        return row;
    }

    protected final void onShow()
    {
        GpsManager.saveState();

        navigator.setActive(true);
        navigator.syncState();

        updateRefresh(true, false);
    }

    public final boolean isMainView()
    {
        if (viewMode == 0)
            return true;

        return false;
    }

    /**
     * Size of the symbol column beside the map, 0 if nothing is shown there.
     */
    private int computeBottomHeight()
    {
        int size = GuiResources.mmToPixels(25) + GuiResources.getFont(13).measureString("999");

        if (DataStore.screenMode == 0 && navigator.isSpeeding() || DataStore.screenMode == 2 && navigator.signalValue() > 0 || overlayMode >= 2 && overlayMode <= 4)
            return size;

        NavItem item;

        if ((item = navigator.currentItem()) != null && (item.hasWarning || overlayMode == 1))
            return size;

        if (navigator.panelParams() == null && overlayMode != 5 && overlayMode != 6)
        {
            if (navigator.currentPlace() != null)
                return size;

            return 0;
        }

        return size;
    }

    protected final void onKeyEvent(int keyCode, boolean repeated)
    {
        navigator.syncState();

        if (runPendingAction(keyCode, true))
            return;

        switch (getKeyChar(keyCode) >= '0' && getKeyChar(keyCode) <= '9' ? 0 : getGameAction(keyCode))
        {
            case 1:
                moveVertical(-1);
                return;

            case 2:
                switchView(-1);
                return;

            case 5:
                switchView(1);
                return;

            case 6:
                moveVertical(1);
                return;

            default:
                if (repeated)
                    return;

                if (getKeyChar(keyCode) == 35 && viewMode == 0)
                {
                    AudioPlayer.getInstance().toggleMute();
                    navigator.announce(false);
                    requestRedraw();
                }

                if (keyCode == DeviceInfo.okKey)
                {
                    switch (viewMode)
                    {
                        case 0:
                            showMainMenu();
                            return;

                        case 1:
                            toggleSelectedRoute();
                            break;

                        default:
                            break;
                    }
                    return;
                }

                if (keyCode == DeviceInfo.backKey)
                {
                    if (viewMode == 0)
                    {
                        game.Navigator.refreshScreen();
                        return;
                    }
                }
                else
                {
                    handleKey(getKeyChar(keyCode));
                }
                return;
        }
    }

    private boolean shouldHideBottom()
    {
        if (primaryCommand == 0 && secondaryCommand == 0 || viewMode == 0 && !navigator.simulating && secondaryCommand == 0 || secondaryCommand == 22 && DeviceInfo.hasPointer)
            return false;

        return true;
    }

    private boolean isRouteView()
    {
        if (viewMode == 0 && routeActive)
        {
            if (secondaryCommand != 22)
                return true;
        }
        else if (secondaryCommand == 22)
            return true;

        return false;
    }

    /**
     * Handles the up and down keys of the current view.
     */
    private void moveVertical(int direction)
    {
        if (volumeTimer != null)
        {
            adjustVolume(-direction);
            return;
        }

        switch (viewMode)
        {
            case 0:
                if (navigator.simulating)
                {
                    if (navigator.canZoom())
                        zoomScale(direction);
                    break;
                }

                showVolume();
                navigator.announce(false);
                break;

            case 1:
                scrollRoute(direction);
                break;

            case 2:
            case 3:
                sectionStart += direction;

                if (sectionStart < 0)
                    sectionStart = sectionMax;
                if (sectionStart > sectionMax)
                    sectionStart = 0;
                break;

            case 4:
                pageStart += direction;

                if (pageStart < 0)
                    pageStart = pageMax;
                if (pageStart > pageMax)
                    pageStart = 0;
                break;

            default:
                break;
        }

        requestRedraw();
    }

    /**
     * Switches to the next or previous view, skipping views that are not available.
     */
    private void switchView(int direction)
    {
        boolean wrapped = false;
        boolean blocked = navigator.getStatusCode() == 20109;

        if (direction > 0)
        {
            switch (++viewMode)
            {
                case 1:
                    if (!blocked)
                        break;
                    viewMode++;

                case 2:
                    if (!blocked)
                        break;
                    viewMode++;

                case 3:
                    if (!blocked && !navigator.simulating)
                        break;
                    viewMode++;

                case 4:
                    if (navigator.simulating)
                        break;
                    viewMode++;
                    wrapped = true;
                    break;

                case 5:
                    wrapped = true;
                    break;

                case 6:
                    viewMode = 0;
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (--viewMode)
            {
                case -1:
                    viewMode = 5;
                    wrapped = true;
                    break;

                case 4:
                    if (navigator.simulating)
                        break;
                    viewMode--;

                case 3:
                    if (!blocked && !navigator.simulating)
                        break;
                    viewMode--;

                case 2:
                    if (!blocked)
                        break;
                    viewMode--;

                case 1:
                    if (!blocked)
                        break;
                    viewMode--;
                    break;

                case 5:
                    wrapped = true;
                    break;

                default:
                    break;
            }
        }

        if (wrapped)
        {
            if (navigator.simulating)
                viewMode = 2;
            else
                viewMode = 0;
        }

        updateRepaintTimer(0);

        if (wrapped)
            openScreen(3);

        updateKeyState();
        resetState();
        requestRedraw();
    }

    private void stepDemoSymbol(int direction)
    {
        demoSymbolIndex += direction;

        if (demoSymbolIndex < 0)
            demoSymbolIndex = demoSymbolTypes.length - 1;
        if (demoSymbolIndex >= demoSymbolTypes.length)
            demoSymbolIndex = 0;

        requestRedraw();
    }

    private void shiftOverlay(int direction)
    {
        overlayMode += direction;

        if (overlayMode < 0)
            overlayMode = 6;
        if (overlayMode >= 7)
            overlayMode = 0;

        requestRedraw();
    }

    protected final void onBackPressed()
    {
        if (viewMode != 0)
            setMode(0);

        if (game.Navigator.getShownScreen() != this)
            game.Navigator.showScreen(this);
    }

    public final void onUpdate(boolean redraw)
    {
        if (!isShowing())
            return;

        if (redraw)
            requestRedraw();
    }

    public final void onNavigatorEvent(int flags)
    {
        if (isShowing())
        {
            refreshRouteState();
            updateRefresh(true, (flags & 0x1000) != 0);

            if ((flags & 0x2000) != 0)
            {
                requestRedraw();
                ProgressUi.updateBacklight(-1);
                return;
            }

            if ((flags & 0x400) != 0)
                setMode(3);

            if ((flags & 0x800) != 0)
                TextUtil.playTone();

            if ((flags & 0x100) != 0)
                startPauseCountdown();

            if (flags != 0 || navigator.needsRefresh())
                requestRedraw();
        }
    }

    protected final void paintFrame(ShapePainter g)
    {
        if (!navigator.simulating && viewMode == 0)
            nightMode = ProgressUi.isDarkTheme();
        else
            nightMode = ProgressUi.isDarkListTheme();

        int state;

        if ((state = nightMode ? 2 : 1) != skinState)
        {
            skinState = state;
            addressIcon = null;
            targetIcon = null;
            iconImage = null;

            if (nightMode)
            {
                int green = skinIntensity << 8;

                borderColor = 0;
                fgColor = green;
                arrowColor = 8421631;
                addressBackColor = 2109472;
                rowBackground = 0;
                rowText = green;
                highlightColor = 2109472;
                selectedRowText = green;
                selectedTextColor = 65280;
                textColor = green;
                headerBorderColor = 32768;
                headerColor = 0;
                selectColor = 2109472;
                dialColor = 11579568;
                activeColor = green;
            }
            else
            {
                borderColor = 16777215;
                fgColor = 0;
                arrowColor = 8421631;
                addressBackColor = 13684991;
                rowBackground = 128;
                rowText = 16777215;
                highlightColor = 8421616;
                selectedRowText = 16777215;
                selectedTextColor = -1;
                textColor = 16777215;
                headerBorderColor = -1;
                headerColor = 160;
                selectColor = 160;
                dialColor = 16777215;
                activeColor = 255;
            }
        }

        if (!skipDraw)
        {
            showBottom = shouldHideBottom();

            g.setColor(borderColor);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

            if (!drawStatus(g))
            {
                switch (viewMode)
                {
                    case 0:
                        drawMainView(g);
                        break;

                    case 1:
                        drawRouteTable(g);
                        break;

                    case 2:
                        drawSectionInfo(g, false);
                        break;

                    case 3:
                        drawSectionInfo(g, true);
                        break;

                    case 4:
                        paintBody(g);
                        break;

                    default:
                        break;
                }
            }

            if (DeviceInfo.sideLayout && viewMode != 0)
            {
                g.setColor(fgColor);
                g.drawLine(innerX + innerWidth, innerY, innerX + innerWidth, innerY + innerHeight);
            }

            if (showBottom && !DeviceInfo.hideSoftkeys)
            {
                drawSoftkeys(g, viewMode == 0 ? textColor : -1);

                if (viewMode != 0 && !DeviceInfo.noSeparatorLine)
                {
                    g.setColor(fgColor);
                    g.drawLine(0, innerHeight, innerWidth, innerHeight);
                }
            }
        }

        skipDraw = false;

        drawBusy(g);
    }

    protected final void scrollBy(int direction)
    {
        if (viewMode == 1)
            scrollRoute(direction);
    }

    protected final void pointerDragged(int x, int y)
    {
        if (pressedZone == 0)
        {
            if (viewMode == 1)
            {
                selectRowAt(y);
                return;
            }
        }
        else
        {
            int zone;

            if ((zone = hitBounds(x, y)) != pressedZone)
                zone = 0;

            if (zone != hoverZone)
            {
                hoverZone = zone;
                requestRedraw();
            }
        }
    }

    private void selectRowAt(int y)
    {
        if (rowCount < 1)
            return;

        if (y < rowBounds[0])
        {
            setDragDirection(-1);
            return;
        }

        if (y > rowBounds[rowCount])
        {
            setDragDirection(1);
            return;
        }

        setDragDirection(0);

        for (int row = 0; row < rowCount; row++)
        {
            if (y >= rowBounds[row] && y <= rowBounds[row + 1])
            {
                selectedIndex = scrollTop + row;
                updateScroll(true, 0);
                requestRedraw();
                return;
            }
        }
    }

    protected final void pointerRepeated(int x, int y)
    {
        pointerPressed(x, y);
    }

    protected final void pointerPressed(int x, int y)
    {
        pressedZone = hoverZone = hitBounds(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        if (pressedZone == 0)
        {
            if (viewMode == 0)
            {
                showMainMenu();
                return;
            }
        }
        else
        {
            switch (hoverZone)
            {
                case 1:
                    handleKey(54);
                    routeActive = false;
                    game.Navigator.notifyRouteChanged();
                    requestRedraw();
                    break;

                default:
                    break;
            }

            hoverZone = 0;
            pressedZone = 0;
            requestRedraw();
        }
    }

    protected final void setScrollOffset(int offset)
    {
        switch (viewMode)
        {
            case 1:
                scrollTop = routeStart + offset;
                updateScroll(false, 0);
                break;

            case 2:
            case 3:
                this.sectionStart = offset;
                break;

            case 4:
                pageStart = offset;
                break;

            default:
                break;
        }

        requestRedraw();
    }

    public final void resetView()
    {
        if (navigator.simulating)
            viewMode = 2;
        else
            viewMode = 0;

        columnMode = 0;
        entryMode = 2;
        navigator.resetSession();
        updateKeyState();
        resetState();
    }

    private void resetState()
    {
        sectionStart = 0;
        sectionMax = 0;
        pageStart = 0;
        pageMax = 0;
    }

    /**
     * Selects the route with the given number.
     */
    private void selectRoute(int index)
    {
        if (navigator.simulating)
            return;

        navigator.selectLine(index);
        requestRedraw();
    }

    /**
     * Switches the view; -2 returns to the main view and suspends navigation.
     */
    private void setMode(int mode)
    {
        boolean shutdown = false;

        if (mode == -2)
        {
            shutdown = true;
            mode = 0;
        }

        if (mode == 0)
            entryMode = 2;

        if (mode >= 0)
        {
            viewMode = mode;

            updateKeyState();
            game.Navigator.showScreen(this);
        }

        if (shutdown)
        {
            if (DataStore.mediaOnExit)
                AudioPlayer.getInstance().restart();

            navigator.suspendNavigation();
            requestRedraw();
        }
        else
        {
            navigator.resetSession();
            requestRedraw();
        }

        resetState();
        updateRepaintTimer(0);

        if (mode == -1)
            openScreen(3);
    }

    protected final void onLayoutDone()
    {
        gpsManager.ensureConnected();
        setScrollState(0);

        navigator.setActive(false);
        navigator.syncState();

        updateRefresh(true, false);

        refreshRouteState();
        skipDraw = false;
    }

    /**
     * Opens one of the screens reachable from this canvas.
     */
    private void openScreen(int screen)
    {
        setBusy(true);

        try
        {
            switch (screen)
            {
                case 0:
                    if (canStartMapViewer())
                        game.Navigator.showTripDetails(12, pairKey(entryMode));
                    break;

                case 1:
                    game.Navigator.showAddressScreen(navigator.destinationPlace, 1001, true, entryMode, 0);
                    break;

                case 2:
                {
                    NavItem selected;

                    if ((selected = selectedRowItem()) != null)
                        game.Navigator.showPointScreen(new GeoPoint(selected.longitude, selected.latitude), -1, false, 2, 0);
                    break;
                }
                case 3:
                    game.Navigator.showCurrentRoute(entryMode);
                    break;

                default:
                    break;
            }
        }
        catch (Throwable e)
        {
        }

        setBusy(false);

        updateRepaintTimer(4);
    }

    public final void showNavMenu()
    {
        entryMode = 1;

        ListMenu m = buildNavMenu();

        applyMenuVisibility(m);

        this.menuMode = 2;

        m.show();
    }

    public final void showInfoMenu()
    {
        ListMenu m = buildInfoMenu();

        applyMenuVisibility(m);

        menuMode = 1;

        m.showWith(1);
    }

    private void showDisplayOptions()
    {
        updateRepaintTimer(1);
        menuMode = 7;
        AddressScreen.createDisplayOptionsForm(2, this).show();
    }

    private void showColumnMenu(boolean sub)
    {
        ListMenu menu;

        (menu = buildTimeMenu()).selectItemById(395 + columnMode, true);

        menuMode = 6;

        if (sub)
            menu.findSubMenu(254).showWith(3);
        else
            menu.showWith(1);
    }

    private void showNavMenuSecond()
    {
        ListMenu m = buildNavMenu();

        applyMenuVisibility(m);

        menuMode = 3;

        m.showWith(3);
    }

    public final boolean showMainMenu()
    {
        this.menuMode = 8;

        ListMenu menu = navigator.simulating ? buildInfoMenu() : buildMainMenu();

        updateMainMenuLabels();
        applyMenuVisibility(menu);
        savedFix = gpsManager.getFixCopy();
        menu.show();

        return true;
    }

    /**
     * Shows the volume in the info line for a few seconds.
     */
    private void showVolume()
    {
        if (volumeTimer != null)
            volumeTimer.cancel();

        volumeTimer = CallbackTimer.scheduleOnce(this, 5000);

        requestRedraw();
    }

    private void setBusy(boolean b)
    {
        this.busy = b;

        skipDraw = true;

        requestRedrawDeferred();
    }

    private void startPauseCountdown()
    {
        startPending(1, 8000);
    }

    private void startPending(int action, int timeoutMillis)
    {
        pendingDeadline = TextUtil.currentTimeInt() + timeoutMillis;
        pendingAction = action;

        requestRedraw();
    }

    private void updateRepaintTimer(int v)
    {
        setScrollState(0);

        if (navigator.getStatusCode() == 20109 || navigator.simulating)
            return;

        if (v == 0 && viewMode == 0)
            return;

        if (!DataStore.screenTimeouts)
            return;

        setScrollState(v == 2 ? 20000 : 10000);
    }

    public final void onTick(Timer timer)
    {
        if (timer == volumeTimer)
        {
            volumeTimer = null;
            requestRedraw();
        }

        if (timer == zoomInfoTimer)
        {
            zoomInfoTimer = null;
            requestRedraw();
        }
    }

    /**
     * Called regularly, ends the pending action and the abort message after their time.
     */
    public final void onIdle()
    {
        if (pendingAction != 0)
        {
            if (pendingDeadline - TextUtil.currentTimeInt() < 0)
                runPendingAction(0, false);
            else
                requestRedraw();
        }

        if (messageStart != 0 && TextUtil.currentTimeInt() - messageStart > 3000)
        {
            messageStart = 0;
            requestRedraw();
        }
    }

    private void toggleSelectedRoute()
    {
        if (DataStore.routeEditLocked)
            return;

        NavItem selectedItem;

        if ((selectedItem = selectedRowItem()) == null)
            return;

        selectedItem.excluded = !selectedItem.excluded;
        requestRedraw();
    }

    private void toggleUnits()
    {
        selectRoute(navigator.routeIndex == 3 ? 0 : 3);
    }

    /**
     * Sets the softkey commands and the screen layout for the current view.
     */
    private void updateKeyState()
    {
        previewMode = false;

        if (navigator.simulating)
        {
            primaryCommand = 25;
            secondaryCommand = 0;
        }
        else
        {
            primaryCommand = 0;
            secondaryCommand = 0;

            if (viewMode == 0 && routeActive)
            {
                secondaryCommand = 22;
                previewMode = true;
            }

            if (viewMode != 0)
                primaryCommand = 3;

            if (navigator.isRecording())
            {
                if (viewMode == 0)
                {
                    secondaryCommand = 18;
                    primaryCommand = 25;
                }

                if (viewMode == 3)
                    secondaryCommand = 2;
            }
            else if (viewMode == 2 || viewMode == 3)
                secondaryCommand = 4;
        }

        if (viewMode == 1)
            secondaryCommand = 16;

        listMode = viewMode != 0;

        if (viewMode == 0)
            screenType = 3;
        else
            screenType = 2;

        updateSoftkeys();
    }

    /**
     * Works out how often the screen has to be refreshed and applies the backlight mode.
     */
    private void updateRefresh(boolean apply, boolean force)
    {
        int delay = 0;
        int mode;
        int refresh;

        if (!isShowing() && apply || viewMode != 0)
        {
            mode = 3;
            refresh = 4000;
        }
        else if (pendingAction == 0 && (DataStore.speedAlertMode != 2 || !navigator.isSpeeding()) && !navigator.simulating)
        {
            boolean fixed = navigator.isPositionFixed();
            int code = navigator.currentCode();
            boolean fast = navigator.getSpeedValue() != 500;
            int dist = navigator.currentDistance();
            int interval = 120000;

            if (code != 210)
            {
                fast = fast
                        | (DataStore.backlightMode != 4 && DataStore.backlightMode != 3)
                        | (code == 53 || code == 54 || dist < 700)
                        | (navigator.isOffRoute() && navigator.thresholdDistance() <= 2000);

                if (dist < 2000 && (code == 41 || code == 42 || code == 50 || code == 51 || code == 48 || code == 49 || code == 55 || code == 56))
                    fast = true;
            }

            if (fast && DataStore.backlightMode == 3 && dist > 700 && navigator.isOnHighway() && navigator.trackDistance < 40000)
            {
                if (lastAlertTime != 0 && TextUtil.currentTimeInt() - lastAlertTime < 60000)
                    fast = false;
                else
                {
                    interval = 4000;
                    lastAlertTime = TextUtil.currentTimeInt();
                }
            }

            if (DeviceInfo.fastRefreshNearTurns && dist < 4500)
                fast = true;

            boolean update = fast | (navigator.currentCode() == 2 || navigator.isOnTrack());

            if (navigator.isWarningActive())
            {
                update = true;
                force = true;
            }

            if (update)
            {
                mode = !fixed && !force && (!DataStore.routeLocked || !navigator.isGpsOn()) ? 3 : 1;
                delay = interval;
                refresh = interval;
            }
            else
            {
                mode = 3;
                delay = 5000;
                refresh = 4000;
            }
        }
        else
        {
            mode = 2;
            refresh = 4000;
        }

        refreshDelay = refresh;

        if (mode != 0 && apply)
            ProgressUi.applyBacklight(mode, delay);
    }

    /**
     * Enables or disables the elements of the menu.
     * <p>
     * Does not change the menuMode used to interpret the selections on the menu.
     */
    private void applyMenuVisibility(ListMenu m)
    {
        boolean noData = navigator.hasNoData();
        boolean noGps = !navigator.isGpsAvailable();
        boolean blocked = navigator.getStatusCode() == 20109;
        boolean driving = DataStore.lockMenusWhileDriving && gpsManager.hasFixAbove(20000);

        m.setItemEnabled(68, !noGps && !noData && !blocked && !driving);
        m.setItemEnabled(250, !noGps && !driving);
        m.setItemEnabled(64, !noGps && !noData && !blocked && !driving);
        m.setItemEnabled(1902, !blocked);
        m.setItemEnabled(808, !blocked);
        m.setItemEnabled(804, !blocked);
        m.setItemEnabled(52, !blocked);
        m.setItemEnabled(805, !driving);
        m.setItemEnabled(807, !blocked);
        m.setItemEnabled(426, !blocked && !driving);
        m.setItemEnabled(1370, !blocked);
        m.setItemEnabled(49, !noGps);
        m.setItemEnabled(800, !noGps);
        m.setItemEnabled(243, !noGps && !noData);
        m.setItemEnabled(251, !noGps && !noData);
    }

    private void updateMainMenuLabels()
    {
        if (this.mainMenu == null)
            return;

        this.mainMenu.setItemTitleById(803, navigator.isGpsLost() ? 829 : 828);
        this.mainMenu.setItemTitleById(801, ProgressUi.getBacklightMode() == 1 ? 831 : 830);
        this.mainMenu.setItemTitleById(795, ProgressUi.isDarkTheme() ? 833 : 832);
        this.mainMenu.setItemTitleById(808, navigator.routeIndex == 3 ? 808 : 811);

        ListMenu menu = this.mainMenu;

        AudioPlayer.getInstance();
        menu.setCheckedAndNotify(807, !AudioPlayer.isMuted());

        this.mainMenu.setTimeout(DataStore.screenTimeouts ? 10000 : 0);
    }

    /**
     * Moves the selection of the route list and keeps the list window around it.
     */
    private void updateScroll(boolean keepVisible, int step)
    {
        if (this.rowCount <= 0)
            return;

        RouteData routeData;

        if ((routeData = navigator.currentRoute()) == null)
            return;

        int top = this.scrollTop;
        int cursel = this.selectedIndex;

        if (routeKey != RouteData.KEY)
        {
            top = 0;
            cursel = 0;
            this.routeStart = 0;
            routeKey = RouteData.KEY;
        }

        if (routeData.startIndex >= 0)
            this.routeStart = routeData.startIndex;

        if (navigator.simulating)
            this.routeStart = 0;

        int first = this.routeStart;
        int total = routeData.itemCount + 1;
        int rows = this.rowCount;
        int limit;

        if ((limit = total - rows) < 0)
            limit = 0;

        if (cursel >= 0 || step != 0)
        {
            if ((cursel += step) > total - 1)
                cursel = step != 0 ? first : total - 1;

            if (cursel < first)
                cursel = step != 0 && total > 0 ? total - 1 : first;

            if (keepVisible)
            {
                if (cursel < top)
                    top = cursel;
                if (cursel > top + rows - 1)
                    top = cursel - rows + 1;
            }
        }

        if (top >= limit)
            top = limit;
        if (top < first)
            top = first;

        this.scrollTop = top;
        scrollLimit = limit;
        this.selectedIndex = cursel;
    }

    private void refreshRouteState()
    {
        boolean state = navigator.isRecalculating();

        if (routeActive != state)
        {
            routeActive = state;

            if (!state)
                game.Navigator.notifyRouteChanged();
        }

        if (isRouteView())
            updateKeyState();
    }
}
