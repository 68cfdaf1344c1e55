/*
 * Shows a modal text screen with wrapped body text, an optional icon from a shared frame sprite,
 * an optional bar (progress steps, a bouncing pulse or a countdown), an optional masked digit
 * entry, and two softkey commands picked from the flags. The static create methods build an
 * instance, store it in the shared focused field and show it through Navigator. Softkeys, keys, an
 * expired countdown and a matching digit answer all go through dispatchAction2, which acts only
 * while the instance is the focused one. Closing runs through resetBlink, which clears focused and
 * shows either the instance's returnTo screen or the shared previousFocus screen.
 */
package game.UI;

import game.IO.Connection;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.Navigator;
import game.StringManager;
import game.TextUtil;

public class TextField2 extends WidgetScreen {
    // Static state
    private static WidgetScreen previousFocus;
    /**
     * The only dialog allowed to dispatch actions; createAndShow sets it before showing,
     * resetBlink clears it.
     */
    private static TextField2 focused;
    /**
     * Icon sprite shared by all instances, loaded lazily by paintIcon and insertSelectedChar; if
     * it stays null, no icon is drawn and its height counts as 0.
     */
    protected static Sprite background;

    protected char[] chars;
    protected CommandListener2 listener;
    /**
     * Cached text layout, rebuilt by paintFrame when null or when the text width differs from
     * lastWidth.
     */
    protected TextRenderer layout;
    protected int lastWidth;
    /**
     * Kept in [0, maxProgress] by setProgress; drawn as up to 20 bar segments.
     */
    protected int progress;
    protected int maxProgress;
    /**
     * Swings between 0 and 100 in steps of step (+2 or -2) on each onIdle call while pulsing.
     */
    protected int pulseLevel;
    protected int step = 2;
    protected int flags;
    protected boolean pulsing;
    /**
     * Set on the first expiry so onIdle sends MSG_TIMEOUT once and afterwards only redraws.
     */
    protected boolean timedOut;
    /**
     * Expected digit string; text holds the digits typed so far (at most 8). Entry is active only
     * after setAnswer.
     */
    protected String answer;
    protected String text;
    private WidgetScreen returnTo;

    protected String cancelTarget;
    /**
     * Countdown bounds in TextUtil.currentTimeInt units (milliseconds, per the "sec." label);
     * deadline 0 means no countdown.
     */
    protected int deadline;
    protected int startTime;

    // Action codes sent to the listener
    static final int MSG_TIMEOUT = 20102;
    static final int MSG_DONE = 20;

    // Layout constants
    protected static final int FRAME_VARIANT_MASK = 3840;

    /**
     * True exactly when needsInputBorder(flags) is false: the variant is not 1536 and no bit of
     * 150994944 is set.
     */
    protected final boolean cancelRepeatTimer() {
        return (flags & FRAME_VARIANT_MASK) != 1536 && (flags & 150994944) == 0;
    }

    protected final boolean canEdit() {
        return cancelRepeatTimer();
    }

    public final void setPulsing(boolean pulsing) {
        this.pulsing = pulsing;
    }

    protected void handleCommand(int command) {
        // Command 27 opens cancelTarget and never reaches the listener; other commands are
        // forwarded only if they are one of the current softkey commands.
        if (command == 27) {
            Connection.openUrl(cancelTarget, 1);
            return;
        }
        if (command == primaryCommand || command == extraFlagR || command == secondaryCommand) {
            dispatchAction2(command);
        }
    }

    public final void deleteOrClear() {
        // With bit 268435456 set, the replaced screen is kept per instance in returnTo, so closing
        // returns to it even if it is another dialog.
        if ((flags & 268435456) != 0) {
            returnTo = Navigator.getShownScreen();
        } else if (!(Navigator.getShownScreen() instanceof TextField2)) {
            previousFocus = Navigator.getShownScreen();
        }
        Navigator.showScreenAt(this, 2);
    }

    // Chooses the softkey commands from the low byte of the flags
    private void clearMultiTap() {
        // Cases 4 and 12 also set extraFlagR; the other cases leave it as it was. Values above 18
        // behave like 0.
        switch (flags & 255) {
            case 0:
                primaryCommand = 0;
                secondaryCommand = 20;
                break;
            case 1:
                primaryCommand = 23;
                secondaryCommand = 22;
                break;
            case 2:
                primaryCommand = 21;
                secondaryCommand = 0;
                break;
            case 3:
                primaryCommand = 0;
                secondaryCommand = 0;
                break;
            case 4:
                primaryCommand = 23;
                extraFlagR = 13;
                secondaryCommand = 22;
                break;
            case 5:
                primaryCommand = 0;
                secondaryCommand = 4;
                break;
            case 6:
                primaryCommand = 3;
                secondaryCommand = 4;
                break;
            case 7:
                primaryCommand = 0;
                secondaryCommand = 3;
                break;
            case 8:
                primaryCommand = 3;
                secondaryCommand = 22;
                break;
            case 9:
                primaryCommand = 16;
                secondaryCommand = 20;
                break;
            case 10:
                primaryCommand = 21;
                secondaryCommand = 4;
                break;
            case 11:
                primaryCommand = 3;
                secondaryCommand = 19;
                break;
            case 12:
                primaryCommand = 23;
                extraFlagR = 21;
                secondaryCommand = 22;
                break;
            case 13:
                primaryCommand = 21;
                secondaryCommand = 8;
                break;
            case 14:
                primaryCommand = 21;
                secondaryCommand = 24;
                break;
            case 15:
                primaryCommand = 653;
                secondaryCommand = 652;
                break;
            case 16:
                primaryCommand = 3;
                secondaryCommand = 16;
                break;
            case 17:
                primaryCommand = 21;
                secondaryCommand = 16;
                break;
            case 18:
                primaryCommand = 2;
                secondaryCommand = 4;
                break;
            default:
                primaryCommand = 0;
                secondaryCommand = 20;
                break;
        }
        // softkeyMode takes the secondary command only if nothing has set it yet.
        if (softkeyMode == 0) {
            softkeyMode = secondaryCommand;
        }
        updateSoftkeys();
    }

    // Reports the action to the listener and closes the dialog unless it is meant to stay open
    protected final void dispatchAction2(int index) {
        // A dialog that has closed or been replaced as focused by a newer createAndShow cannot
        // fire actions.
        if (focused != this) {
            return;
        }
        // Full-screen mode and stopping the pulse happen before the listener runs; the listener
        // may then close or change the dialog itself.
        setFullScreen(true);
        setPulsing(false);
        if (listener != null) {
            listener.onAction(this, index);
        }
        if ((flags & 1048576) != 0) {
            return;
        }
        resetBlink();
    }

    /**
     * Style 18 selects softkey commands 2 and 4 in clearMultiTap; createStyled adds icon variant
     * 256.
     */
    public static TextField2 createFromIndex(int i, CommandListener2 commandListener2) {
        return TextField2.createStyled(StringManager.getText(i), 18, commandListener2);
    }

    @Override
    public final int getTimeout() {
        // Only variant 1536, the bordered bar style, reports a 60000 timeout; all others report 0.
        if ((flags & FRAME_VARIANT_MASK) == 1536) {
            return 60000;
        }
        return 0;
    }

    /**
     * Uses the same font bits as paintFrame's title font, though without the 1792 variant.
     * Example: canvasHeight 320, line height 16, no variant or border bits gives (320 - 16) / 16 =
     * 19 lines. A zero line height returns 0 instead of dividing by zero.
     */
    public static int getMaxLines(int i) {
        int lineHeight = GuiResources.getFont((i & 2097152) != 0 ? 19 : (i & 4194304) != 0 ? 25 : 21).getLineHeight();
        int i2 = DeviceInfo.canvasHeight - lineHeight;
        if ((i & FRAME_VARIANT_MASK) != 0) {
            i2 -= insertSelectedChar();
        }
        if (needsInputBorder(i)) {
            i2 -= GuiResources.fontSize * 2;
        }
        if (lineHeight == 0) {
            return 0;
        }
        return i2 / lineHeight;
    }

    private static boolean needsInputBorder(int i) {
        return (i & FRAME_VARIANT_MASK) == 1536 || (i & 150994944) != 0;
    }

    @Override
    protected final void onLayoutDone() {
    }

    @Override
    protected final void onKeyEvent(int key, boolean repeat) {
        // Game action 1 scrolls the text back one line, 6 forward one line.
        switch (getGameAction(key)) {
            case 1:
                moveCaret(-1);
                return;
            case 6:
                moveCaret(1);
                return;
            default:
                // Low byte 3 has no softkeys, so any other key closes the dialog with MSG_DONE.
                if ((flags & 255) == 3) {
                    dispatchAction2(MSG_DONE);
                    return;
                }
                if (!repeat) {
                    if (answer != null) {
                        // Game action 2 removes the last digit; key codes 48 to 57 are the
                        // characters '0' to '9'. Example: with answer "1234", typing 1, 2, 3, 4
                        // makes text equal the answer and dispatches MSG_DONE on the fourth key.
                        if (getGameAction(key) == 2 && text.length() > 0) {
                            text = text.substring(0, text.length() - 1);
                            requestRedraw();
                            return;
                        } else if (key >= 48 && key <= 57 && text.length() < 8) {
                            text += (char) key;
                            requestRedraw();
                            if (text.equals(answer)) {
                                dispatchAction2(MSG_DONE);
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }

    @Override
    protected void paintFrame(ShapePainter shapePainter) {
        paintOutline(shapePainter);
        int i = innerX + GuiResources.gapSmall;
        int i2 = innerY + GuiResources.gapSmall;
        int i3 = innerWidth - 1;
        int i4 = innerHeight - 1;
        // When true, the body font node2 is the same font as the title font node instead of its
        // paired second font.
        boolean z = DataStore.soundOn && (flags & FRAME_VARIANT_MASK) != 1792 && (flags & 67108864) == 0;
        TextRenderer node = null;
        TextRenderer node2 = null;
        // Bit 2097152 picks fonts 19/20; bit 4194304 or variant 1792 picks 25/26; otherwise 21/22.
        if ((flags & 2097152) != 0) {
            node = GuiResources.getFont(19);
            node2 = GuiResources.getFont(20);
            if (z) {
                node2 = GuiResources.getFont(19);
            }
        } else if ((flags & 4194304) != 0 || (flags & FRAME_VARIANT_MASK) == 1792) {
            node = GuiResources.getFont(25);
            node2 = GuiResources.getFont(26);
            if (z) {
                node2 = GuiResources.getFont(25);
            }
        } else {
            node = GuiResources.getFont(21);
            node2 = GuiResources.getFont(22);
            if (z) {
                node2 = GuiResources.getFont(21);
            }
        }
        int lineHeight = node2.getLineHeight();
        if (paintIcon(shapePainter, flags, i + i3 - GuiResources.spacing - GuiResources.gapSmall - DeviceInfo.titleCopy, i2, 24)) {
            // If the text is too tall to fit below the icon, the screen is not taller than width +
            // 10 and bit 2097152 is clear, the text is narrowed to sit beside the icon; otherwise
            // it starts below the icon.
            if (TextRenderer.countLines(chars, node2, i3) * lineHeight >= (i4 - (background.height + GuiResources.gapSmall)) && (flags & 2097152) == 0 && getScreenWidth() + 10 >= getScreenHeight()) {
                i3 -= (background.width + GuiResources.gapSmall) - DeviceInfo.titleCopy;
            } else {
                i2 += background.height + GuiResources.gapSmall;
                i4 -= background.height + GuiResources.gapSmall;
            }
        }
        if (needsInputBorder(flags)) {
            // Bar width is cut to a multiple of 20 segments and centred. Example: i3 = 124 gives
            // segment 6, bar 120, offset (124 - 120) / 2 = 2. With a countdown the bar is at least
            // lineHeight + 4 tall so the seconds label fits.
            int i5 = (i3 - 4) / 20;
            int i6 = i5 * 20;
            int i7 = (this.deadline != 0 && GuiResources.fontSize < lineHeight + 4) ? lineHeight + 4 : GuiResources.fontSize;
            int i8 = i + ((i3 - i6) / 2);
            int i9 = ((i2 + i4) - i7) - ((i3 - i6) / 2);
            if (DeviceInfo.extraFlagQ) {
                i9 -= getExtraOffset();
            }
            shapePainter.setColor(WidgetScreen.colorDark);
            shapePainter.fillRect(i8, i9, i6, i7);
            shapePainter.setColor(WidgetScreen.colorMid);
            if (this.deadline != 0) {
                // Fill grows with elapsed time. Example: start 0, deadline 10000, now 4000 leaves
                // 6000 ms, so a 120 px bar fills 120 * 4000 / 10000 = 48 px and the label reads 6
                // sec. After the deadline the fill is capped at the bar width and the label shows
                // at least 1.
                int currentTimeInt = this.deadline - TextUtil.currentTimeInt();
                int i10 = this.deadline - this.startTime;
                int i11 = (i6 * (i10 - currentTimeInt)) / i10;
                if (i11 > i6) {
                    i11 = i6;
                }
                shapePainter.fillRect(i8 + 1, i9 + 1, i11, i7 - 2);
                int i12 = currentTimeInt / 1000;
                if (i12 < 1) {
                    i12 = 1;
                }
                String stringBuffer = new StringBuffer().append(i12).append(" sec.").toString();
                shapePainter.setColor(16711680);
                node2.drawString(shapePainter, stringBuffer, i8 + (i6 / 2), i9 + (i7 / 2), 3);
            } else if (this.pulsing) {
                // A quarter-width block slides with pulseLevel. Example: bar 120 and level 50 give
                // a 30 px block at offset 50 * 90 / 100 = 45.
                int i13 = i6 / 4;
                shapePainter.fillRect(i8 + 1 + (((this.pulseLevel * (i6 - i13)) / 100)), i9 + 1, i13 - 2, i7 - 2);
            } else {
                int i14 = 0;
                if (this.maxProgress > 0) {
                    // Example: progress 7 of 10 lights 14 of the 20 segments.
                    i14 = (20 * this.progress) / this.maxProgress;
                }
                for (int i15 = 0; i15 < i14; i15++) {
                    shapePainter.fillRect(i8 + 1 + (i15 * i5), i9 + 1, i5 - 2, i7 - 2);
                }
            }
            // The text area now ends 2 px above the bar.
            i4 = (i9 - i2) - 2;
        }
        if (this.layout == null || this.lastWidth != i3) {
            // The first attempt leaves room for the scroll bar. If the text then fits, it is laid
            // out again at full width. No flow-around box: TextRenderer's box is the whole screen
            // here, which would push every line past the right edge.
            this.layout = new TextRenderer(node2, node, i, i2, i3 - GuiResources.spacing, i4, this.chars, false);
            if (!this.layout.hasOverflow()) {
                this.layout = new TextRenderer(node2, node, i, i2, i3, i4, this.chars, false);
            }
            this.lastWidth = i3;
        }
        // Variant 2048 draws a box half the screen wide below the text, showing one '*' per typed
        // digit.
        if ((flags & FRAME_VARIANT_MASK) == 2048) {
            int screenWidth = getScreenWidth() / 2;
            int i16 = i2 + (layout.lineCount * lineHeight) + lineHeight;
            int screenWidth2 = getScreenWidth() / 2;
            shapePainter.setColor(WidgetScreen.colorWhite);
            shapePainter.fillRect(screenWidth - (screenWidth2 / 2), i16, screenWidth2, lineHeight);
            shapePainter.setColor(WidgetScreen.colorDark);
            shapePainter.drawRect(screenWidth - (screenWidth2 / 2), i16, screenWidth2, lineHeight);
            if (this.text != null) {
                String str = "";
                for (int i17 = 0; i17 < this.text.length(); i17++) {
                    str = new StringBuffer().append(str).append("*").toString();
                }
                shapePainter.setColor(WidgetScreen.colorMid);
                node2.drawString(shapePainter, str, screenWidth, i16, 17);
            }
        }
        shapePainter.setColor(textColor);
        this.layout.drawLines(shapePainter);
        if (this.layout.overflowLines > 0) {
            // The start line is clamped to overflowLines before the scroll bar and scroll position
            // use it.
            int startLine = this.layout.startLine < this.layout.overflowLines ? this.layout.startLine : this.layout.overflowLines;
            paintScrollBar(shapePainter, startLine, this.layout.overflowLines, this.layout.maxLines - 1);
            setScrollPosition(startLine, this.layout.overflowLines);
        }
    }

    protected final void setScrollOffset(int i) {
        // Redraw only when the layout reports that the first visible line changed.
        if (this.layout.setStartLine(i)) {
            this.needsRedraw = true;
            requestRedraw();
        }
    }

    private void moveCaret(int i) {
        if (this.layout.moveLine(i)) {
            this.needsRedraw = true;
            requestRedraw();
        }
    }

    /**
     * Closes only the focused dialog and clears focused first. It switches screens only if this
     * dialog is still the shown one. A returnTo that is a TextField2 becomes focused again so it
     * can dispatch; falling back to previousFocus leaves focused null.
     */
    public final void resetBlink() {
        WidgetScreen widgetScreen;
        if (focused != this) {
            return;
        }
        focused = null;
        if (Navigator.getShownScreen() == this) {
            if (this.returnTo != null) {
                if (this.returnTo instanceof TextField2) {
                    focused = (TextField2) this.returnTo;
                }
                widgetScreen = this.returnTo;
            } else {
                widgetScreen = previousFocus;
            }
            Navigator.showScreen(widgetScreen);
        }
    }

    /**
     * Clears any typed digits so the new answer is matched from scratch.
     */
    public final void setAnswer(String str) {
        this.answer = str;
        this.text = "";
        requestRedraw();
    }

    public static boolean paintIcon(ShapePainter shapePainter, int i, int i2, int i3, int i4) {
        int i5;
        if (background == null) {
            background = GuiResources.getFrame4();
        }
        if (background == null) {
            return false;
        }
        // Maps the variant to a frame of the sprite. 1280 and 1536 share frame 4, and 1024 and
        // 2048 share frame 2. Variant 0, 1792 and any other value draw nothing and return false,
        // which keeps paintFrame from reserving icon space.
        switch (i & FRAME_VARIANT_MASK) {
            case 256:
                i5 = 0;
                break;
            case 512:
                i5 = 3;
                break;
            case 768:
                i5 = 1;
                break;
            case 1024:
                i5 = 2;
                break;
            case 1280:
                i5 = 4;
                break;
            case 1536:
                i5 = 4;
                break;
            case 2048:
                i5 = 2;
                break;
            default:
                return false;
        }
        background.draw(shapePainter, i2, i3, i5, false, i4);
        return true;
    }

    public final void setProgress(int i, int i2) {
        // Example: setProgress(12, 10) stores 10 of 10, and setProgress(-3, 10) stores 0. Either
        // call also stops the pulse.
        if (i < 0) {
            i = 0;
        }
        if (i > i2) {
            i = i2;
        }
        this.progress = i;
        this.maxProgress = i2;
        setPulsing(false);
        requestRedraw();
    }

    public TextField2(char[] cArr, String str, int i, CommandListener2 commandListener2) {
        // A title is kept only if bit 33554432 or 8388608 is set; 33554432 also turns the title
        // red, and 16777216 starts the pulse.
        this.title = (i & 41943040) != 0 ? str : null;
        this.chars = cArr;
        this.flags = i;
        this.listener = commandListener2;
        if ((i & 33554432) != 0) {
            titleColor = 16711680;
        }
        clearMultiTap();
        if ((this.flags & 16777216) != 0) {
            setPulsing(true);
        }
        this.shownFlag = false;
    }

    public TextField2() {
    }

    /**
     * Height reserved for the icon, or 0 when the sprite cannot be loaded.
     */
    public static int insertSelectedChar() {
        if (background == null) {
            background = GuiResources.getFrame4();
        }
        if (background == null) {
            return 0;
        }
        return background.height;
    }

    public final void setContent(String str) {
        this.chars = str.toCharArray();
        // Nulling the layout forces paintFrame to wrap the new text again.
        this.layout = null;
        requestRedraw();
    }

    public final void setTimeout(int i) {
        // Durations under 1000 ms are ignored, leaving any earlier countdown as it was.
        if (i < 1000) {
            return;
        }
        this.startTime = TextUtil.currentTimeInt();
        this.deadline = this.startTime + i;
    }

    @Override
    protected final void onShow() {
    }

    public static TextField2 createStyled(String str, int i, CommandListener2 commandListener2) {
        // Adds icon variant 256 and uses string 202 as the title text. The title is shown only if
        // the style also has a title bit set.
        return createFromString(str, StringManager.getText(202), i | 256, commandListener2);
    }

    public static TextField2 create(String str, CommandListener2 commandListener2) {
        return createStyled(str, 0, commandListener2);
    }

    public static TextField2 createPlain(String str) {
        return createStyled(str, 0, null);
    }

    public static TextField2 createFromChars(char[] cArr) {
        // 4196099 is 4194304 + 1792 + 3: larger fonts, variant 1792 (no icon) and low byte 3, so
        // any key closes it.
        return createAndShow(cArr, StringManager.getText(14), 4196099, null);
    }

    public static TextField2 createFromResource(int i, boolean z) {
        char[] helpText = StringManager.getHelpText(i, z);
        // Returns null without showing anything when no help text exists.
        if (helpText == null) {
            return null;
        }
        return createFromChars(helpText);
    }

    public static TextField2 createMarked(String str, CommandListener2 commandListener2) {
        // The marker "@" is replaced by string 878, shown with style 18.
        if (str != null && str.equals("@")) {
            return createFromIndex(878, commandListener2);
        }
        return create(str, commandListener2);
    }

    public static synchronized TextField2 createAndShow(char[] cArr, String str, int i, CommandListener2 commandListener2) {
        // Replacing focused before showing means any earlier dialog can no longer dispatch
        // actions.
        focused = new TextField2(cArr, str, i, commandListener2);
        focused.deleteOrClear();
        return focused;
    }

    public final void onIdle() {
        if (this.pulsing) {
            // The pulse bounces at the ends. Example: level 98 plus 2 reaches 100, so step becomes
            // -2 and the next call gives 98.
            this.pulseLevel += this.step;
            if (this.pulseLevel >= 100) {
                this.step = -2;
                this.pulseLevel = 100;
            }
            if (this.pulseLevel <= 0) {
                this.step = 2;
                this.pulseLevel = 0;
            }
            requestRedraw();
        }
        if (this.deadline != 0) {
            // Redraws while time remains and after a timeout; the first expired check sets
            // timedOut and sends MSG_TIMEOUT.
            if (this.deadline - TextUtil.currentTimeInt() > 0 || this.timedOut) {
                requestRedraw();
            } else {
                this.timedOut = true;
                dispatchAction2(MSG_TIMEOUT);
            }
        }
    }

    public static synchronized TextField2 createFromString(String str, String str2, int i, CommandListener2 commandListener2) {
        return createAndShow(str.toCharArray(), str2, i, commandListener2);
    }

    public static TextField2 createWithoutListener(String str) {
        return createFromString(str, null, 0, null);
    }

    public String toString() {
        // Without a title, the body text stands for the dialog.
        if (this.title == null) {
            return new String(this.chars);
        }
        return this.title;
    }
}
