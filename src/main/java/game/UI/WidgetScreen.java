package game.UI;

import game.DeviceInfo;
import game.GuiResources;
import game.KeyMap;
import game.Navigator;

import java.util.Timer;
import java.util.Vector;

/**
 * A screen shown inside GameCanvas. The canvas hands it paint, key, pointer and tick events; it
 * draws the frame, maps the softkeys to its command ids and calls the hooks its subclasses
 * override. A plain instance is a log screen for addMessage.
 */
public class WidgetScreen {
    // Palette shared by all screens
    public static final int colorInk = 0x000000;
    public static final int colorDark = 0x404040;
    public static final int colorMid = 0x3070d0;
    public static final int colorWhite = 0xffffff;
    public static final int colorShadow = 0x808080;
    public static final int colorOutline = 0x202020;
    public static final int colorLine = 0xa0a0a0;
    public static final int colorBackground = 0xffffff;
    public static final int selectedBgColor = 0x3070d0;
    public static final int selectedTextColor = 0xffffff;
    public static final int selectedDisabledColor = 0xa0b0d0;
    public static final int disabledColor = 0x909090;
    public static final int readOnlyColor = 0x606060;
    public static final int selectionEdgeColor = 0x184080;
    public static final int separatorColor = 0xc0c0c0;
    public static final int BUTTON_COLOR = 0xd0d0d0;
    public static final int BUTTON_PRESSED_COLOR = 0x3070d0;
    public static final int BUTTON_TEXT_COLOR = 0x000000;
    public static final int BUTTON_BORDER_COLOR = 0x404040;

    public static ListMenu optionsMenu;

    // Content area left by the frame; paintAll and paintOutline set it before each paint
    public int innerX;
    public int innerY;
    public int innerWidth;
    public int innerHeight;
    // Track of the scroll bar, relative to innerY
    protected int scrollAreaTop;
    protected int scrollAreaHeight;
    // Height of the softkey bar drawn at the bottom, 0 with native softkeys
    protected int flagsMainPanel;

    public boolean needsRedraw = true;
    protected boolean isOffscreen;
    protected boolean memoryOk;
    protected boolean alignedFlag;
    public String title;
    protected int textColor = colorInk;
    protected int normalColor = colorWhite;
    protected int titleColor = colorInk;
    protected EditItem inputField;

    // Command ids of the left, right and middle softkeys and of the fire key; 0 = none
    protected int primaryCommand;
    protected int secondaryCommand;
    protected int extraFlagR;
    protected int softkeyMode;
    // Labels replacing the left and right command names
    protected String width;
    protected String bgColor;

    protected boolean hidden;
    protected boolean pointerActive;
    protected boolean routeData;
    protected int keyCodeSoft;
    public boolean focusFlag;
    protected boolean shownFlag = true;
    protected boolean showPendingScreen = true;
    public int screenType;
    public int alignMode;
    // Level given to GameCanvas.showScreen; above 0 the screen is a popup over the previous one
    public int itemCount;

    private int scrollPos;
    private int scrollMax;
    private int dragDirection;
    private boolean redrawPending;
    private boolean pointerTaken;
    private Vector lines;

    // ----- called by GameCanvas -----

    public final void paintAll(ShapePainter g) {
        flagsMainPanel = DeviceInfo.showSoftkeys ? 0 : GuiResources.getFont(26).getLineHeight() + 4;
        innerX = 0;
        innerY = 0;
        innerWidth = getScreenWidth();
        innerHeight = getScreenHeight() - flagsMainPanel;
        scrollAreaTop = 0;
        scrollAreaHeight = innerHeight;
        paintFrame(g);
        needsRedraw = false;
    }

    /**
     * Softkeys and the fire key run their command ids through handleCommand; other keys, and keys
     * with no command, go to onKeyEvent.
     */
    public final void handleKeyEvent(int key, boolean isLong) {
        int command = 0;
        if (key == DeviceInfo.leftSoftKey) {
            command = primaryCommand;
        } else if (key == DeviceInfo.rightSoftKey) {
            command = secondaryCommand;
        } else {
            if (key == DeviceInfo.okKey) {
                command = extraFlagR;
            }
            if (command == 0 && getGameAction(key) == 8) {
                command = softkeyMode;
            }
        }
        if (command == 0) {
            onKeyEvent(key, isLong);
        } else if (!isLong) {
            handleCommand(command);
        }
    }

    public void onItemSelected(int key) {
    }

    // Keys whose long press does something else: the star key and the clear key
    public boolean isActionKey(int key) {
        return KeyMap.mapKey(key) == 42 || key == DeviceInfo.clearKey;
    }

    public boolean allowsInput() {
        return true;
    }

    public boolean canScroll() {
        return false;
    }

    public final void handlePointerEvent(int x, int y, int action) {
        if (pointerActive) {
            if (!pointerTaken) {
                pointerDragged(x, y);
            }
            return;
        }
        pointerActive = true;
        pointerTaken = true;
        if (flagsMainPanel > 0 && y >= getScreenHeight() - flagsMainPanel) {
            int w = getScreenWidth();
            int command = x < w / 3 ? primaryCommand : x >= w - w / 3 ? secondaryCommand : extraFlagR;
            if (command != 0) {
                handleCommand(command);
            }
        } else if (inputField != null && x >= inputField.lineHeight && x < inputField.lineHeight + inputField.padTop
                && y >= inputField.charWidth && y < inputField.charWidth + inputField.padLeft) {
            TextInputForm.show(inputField, this);
        } else if (scrollMax > 0 && x >= innerX + innerWidth - GuiResources.spacing && y >= innerY + scrollAreaTop) {
            setScrollOffset((y - innerY - scrollAreaTop) * (scrollMax + 1) / (scrollAreaHeight > 0 ? scrollAreaHeight : 1));
        } else {
            pointerTaken = false;
            pointerPressed(x, y);
        }
    }

    public final void handlePointerUp(int x, int y, int action) {
        pointerActive = false;
        dragDirection = 0;
        if (!pointerTaken) {
            pointerReleased(x, y);
        }
        pointerTaken = false;
    }

    public final void onEnter() {
        needsRedraw = true;
        updateSoftkeys();
        setScrollState(getTimeout());
        onShow();
    }

    public final void onHide() {
        pointerActive = false;
        dragDirection = 0;
        onLayoutDone();
    }

    public void onTick() {
        if (pointerActive && dragDirection != 0) {
            scrollBy(dragDirection);
        }
        if (redrawPending) {
            redrawPending = false;
            requestRedraw();
        }
        onIdle();
    }

    public void onTick(Timer timer) {
        onTick();
    }

    public void forceRedraw() {
        needsRedraw = true;
        requestRedraw();
    }

    /**
     * Shows the softkey labels: as lcdui commands when the device has them, else in the bar
     * drawSoftkeys paints.
     */
    public void updateSoftkeys() {
        GameCanvas canvas = Navigator.currentScreen;
        if (canvas != null && canvas.isCurrentScreen(this)) {
            canvas.setSoftKeyLabels(primaryCommand, routeData ? 0 : secondaryCommand);
        }
        requestRedraw();
    }

    // Inactivity timeout: after getTimeout ms without input the canvas calls onBackPressed
    protected void onBackPressed() {
        if (primaryCommand != 0) {
            handleCommand(primaryCommand);
        }
    }

    // ----- hooks -----

    protected void paintFrame(ShapePainter g) {
        paintOutline(g);
        if (lines != null) {
            TextRenderer font = GuiResources.getFont(26);
            int height = font.getLineHeight();
            int y = innerY + innerHeight;
            g.setColor(textColor);
            for (int i = lines.size() - 1; i >= 0 && y > innerY; i--) {
                String line = (String) lines.elementAt(i);
                y -= height * TextRenderer.countLines(line, font, innerWidth);
                TextRenderer.wrapText(line, g, font, innerX, y, innerWidth, 0, 0, null, 20, false);
            }
        }
    }

    protected void onKeyEvent(int key, boolean repeated) {
        handleKeyDefault(key);
    }

    protected void handleCommand(int command) {
    }

    protected void onShow() {
    }

    protected void onLayoutDone() {
    }

    protected void onResume() {
    }

    public void onIdle() {
    }

    public int getTimeout() {
        return 0;
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void scrollBy(int direction) {
    }

    protected void setScrollOffset(int offset) {
    }

    public void commitFocused() {
    }

    public boolean validateInput(String text) {
        return true;
    }

    // ----- helpers -----

    public final void requestRedraw() {
        GameCanvas canvas = Navigator.currentScreen;
        if (canvas != null && (canvas.currentScreen == this || canvas.previousScreen == this)) {
            canvas.requestRepaint(false);
        }
    }

    // For threads other than the event thread: the next tick repaints
    public final void requestRedrawDeferred() {
        redrawPending = true;
    }

    public final boolean isShowing() {
        GameCanvas canvas = Navigator.currentScreen;
        return canvas != null && canvas.isShownScreen(this);
    }

    public static int getScreenWidth() {
        return DeviceInfo.canvasWidth;
    }

    public static int getScreenHeight() {
        return DeviceInfo.canvasHeight;
    }

    public static int getItemHeight(int fontId) {
        return GuiResources.getFont(fontId).getLineHeight() + 2;
    }

    public final void setFullScreen(boolean on) {
        if (on) {
            Navigator.enterFullScreen();
        }
    }

    // Screens that need the light on while shown, like a running navigation
    public final void setBacklight(boolean on) {
        screenType = on ? 3 : 0;
        if (isShowing()) {
            ProgressUi.updateProgress(0, 0);
        }
    }

    public final void setScrollState(int ms) {
        GameCanvas canvas = Navigator.currentScreen;
        if (canvas != null) {
            canvas.setDelayedAction(ms, this);
        }
    }

    public final void setScrollPosition(int position, int max) {
        scrollPos = position;
        scrollMax = max;
    }

    public final void setDragDirection(int direction) {
        dragDirection = direction;
    }

    public final int getGameAction(int key) {
        if (key == DeviceInfo.NO_KEY || Navigator.currentScreen == null) {
            return 0;
        }
        try {
            return Navigator.currentScreen.getGameAction(key);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static int getKeyChar(int key) {
        return KeyMap.mapKey(key);
    }

    public static boolean isCharKey(int key) {
        return key >= 32;
    }

    public static boolean isDigitChar(int c) {
        return c >= 48 && c <= 57;
    }

    protected final void handleKeyDefault(int key) {
        if (key == DeviceInfo.leftSoftKey || key == DeviceInfo.rightSoftKey || key == DeviceInfo.backKey) {
            Navigator.refreshScreen();
        }
    }

    public final int rightToLeftOrigin() {
        return 2 * innerX + innerWidth;
    }

    public final int getExtraOffset() {
        return flagsMainPanel;
    }

    public final boolean isWideSoftkeys() {
        return DeviceInfo.hasPointer;
    }

    // ----- frame -----

    /**
     * Fills the frame, draws the title and the softkey bar and leaves the rest to the subclass in
     * innerX/Y/Width/Height. A popup (itemCount above 0) is a bordered box over the previous
     * screen.
     */
    protected final void paintOutline(ShapePainter g) {
        int x = 0;
        int y = 0;
        int w = getScreenWidth();
        int h = getScreenHeight() - flagsMainPanel;
        if (itemCount > 0) {
            int margin = GuiResources.gapSmall + 4;
            x += margin;
            y += 2 * margin;
            w -= 2 * margin;
            h -= 3 * margin;
            g.setColor(colorOutline);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
        if (needsRedraw || !isOffscreen) {
            g.setColor(normalColor);
            g.fillRect(x, y, w, h);
        }
        if (title != null) {
            TextRenderer font = GuiResources.getFont(25);
            int th = font.getLineHeight() + 2 * GuiResources.gapSmall;
            g.setColor(titleColor);
            font.drawString(g, font.truncate(title, w - 4, false), x + w / 2, y + GuiResources.gapSmall, 17);
            g.setColor(colorLine);
            g.drawLine(x, y + th - 1, x + w - 1, y + th - 1);
            y += th;
            h -= th;
        }
        innerX = x;
        innerY = y;
        innerWidth = w;
        innerHeight = h;
        scrollAreaTop = 0;
        scrollAreaHeight = h;
        if (flagsMainPanel > 0) {
            drawSoftkeys(g, -1);
        }
    }

    /**
     * The softkey bar at the bottom; color -1 draws it on its own background.
     */
    protected final void drawSoftkeys(ShapePainter g, int color) {
        if (flagsMainPanel == 0) {
            return;
        }
        int w = getScreenWidth();
        int y = getScreenHeight() - flagsMainPanel;
        if (color == -1) {
            g.setColor(colorDark);
            g.fillRect(0, y, w, flagsMainPanel);
            color = colorWhite;
        }
        TextRenderer font = GuiResources.getFont(26);
        y += 2;
        g.setColor(color);
        String left = width != null ? width : primaryCommand == 0 ? null : MenuItem.stringOf(primaryCommand);
        String right = bgColor != null ? bgColor : secondaryCommand == 0 || routeData ? null : MenuItem.stringOf(secondaryCommand);
        if (left != null) {
            font.drawString(g, font.truncate(left, w / 3, false), 2, y, 20);
        }
        if (right != null) {
            font.drawString(g, font.truncate(right, w / 3, false), w - 2, y, 24);
        }
        if (extraFlagR != 0) {
            font.drawString(g, font.truncate(MenuItem.stringOf(extraFlagR), w / 3, false), w / 2, y, 17);
        }
    }

    /**
     * Draws a scroll bar at the right edge of the content for position 0..max, visible + 1 of the
     * max + visible + 1 entries being on screen.
     */
    protected final void paintScrollBar(ShapePainter g, int position, int max, int visible) {
        if (max <= 0) {
            return;
        }
        int bar = GuiResources.spacing;
        int x = innerX + innerWidth - bar;
        int top = innerY + scrollAreaTop;
        int height = scrollAreaHeight;
        int thumb = height * (visible + 1) / (max + visible + 1);
        if (thumb < 4) {
            thumb = 4;
        }
        if (position > max) {
            position = max;
        }
        g.setColor(separatorColor);
        g.fillRect(x, top, bar, height);
        g.setColor(colorDark);
        g.fillRect(x + 1, top + (height - thumb) * position / max, bar - 2, thumb);
    }

    // ----- input field -----

    protected final void setInputField(EditItem field) {
        inputField = field;
    }

    public final String getInputText() {
        return inputField == null ? "" : inputField.buffer.toString();
    }

    public final void setInputText(String text) {
        if (inputField != null) {
            inputField.setText(text, true);
            requestRedraw();
        }
    }

    public final void resetInput() {
        setInputText("");
    }

    // Text typed in the native editor that TextInputForm shows
    public final void commitText(String text) {
        if (inputField != null && validateInput(text)) {
            setInputText(text);
            commitFocused();
        }
    }

    // Deletes the character before the cursor; false when there was none
    protected final boolean handleClearKey() {
        EditItem field = inputField;
        if (field == null || field.cursor <= 0) {
            return false;
        }
        field.buffer.deleteCharAt(--field.cursor);
        commitFocused();
        requestRedraw();
        return true;
    }

    /**
     * Gives character keys to the input field; true when it took the key. A negative mode takes
     * digits only, and scrollY is the longest text.
     */
    protected final boolean preprocessKey(int key, boolean repeated) {
        EditItem field = inputField;
        if (field == null) {
            return false;
        }
        if (key == DeviceInfo.clearKey) {
            if (!repeated) {
                handleClearKey();
            }
            return true;
        }
        int c = getKeyChar(key);
        if (!isCharKey(c) || c == 35 || c == 42 || field.mode < 0 && !isDigitChar(c)) {
            return false;
        }
        if (!repeated && (field.scrollY <= 0 || field.buffer.length() < field.scrollY)) {
            String text = new StringBuffer(field.buffer.toString()).insert(field.cursor, (char) c).toString();
            if (validateInput(text)) {
                field.buffer.insert(field.cursor++, (char) c);
                commitFocused();
                requestRedraw();
            }
        }
        return true;
    }

    /**
     * Draws an edit box at the item's lineHeight/charWidth (x, y) with padTop/padLeft (width,
     * height); the bound input field shows its text and cursor.
     */
    protected final void paintEditBox(ShapePainter g, TextRenderer font, EditItem item, boolean framed) {
        int x = item.lineHeight;
        int y = item.charWidth;
        int w = item.padTop;
        int h = item.padLeft;
        boolean editing = item == inputField;
        g.setColor(colorWhite);
        g.fillRect(x, y, w, h);
        g.setColor(editing || framed && item.isPassword ? colorMid : colorShadow);
        g.drawRect(x, y, w - 1, h - 1);
        String text = editing || item.hintText == null ? item.buffer.toString() : item.hintText;
        int ty = y + (h - font.getLineHeight()) / 2;
        g.setColor(colorInk);
        font.drawString(g, font.truncate(text, w - 4, false), x + 2, ty, 20);
        if (editing) {
            int cx = x + 2 + font.measureSubstring(text, 0, item.cursor < text.length() ? item.cursor : text.length());
            if (cx < x + w - 2) {
                g.drawLine(cx, ty, cx, ty + font.getLineHeight() - 1);
            }
        }
    }

    // ----- log screen -----

    public final void addMessage(String text) {
        if (lines == null) {
            lines = new Vector();
        }
        lines.addElement(text);
        if (lines.size() > 50) {
            lines.removeElementAt(0);
        }
        requestRedrawDeferred();
    }
}
