/*
 * Main MIDP Canvas that turns platform key, pointer, soft-command and timer callbacks into calls
 * on the current WidgetScreen. It paints that screen, an optional underlying previous screen and
 * an overlay list of text lines. Key handling is split across press, repeat and release. Keys that
 * need a long-press decision are held back at press time, and later either the one-shot timer or
 * the release dispatches them; claimDispatch, under lock, lets only one of them win. showScreen
 * swaps screens, starts the 125 ms periodic timer that drives screen ticks and delayed actions,
 * and briefly blocks input; key input stays gated until the new screen has been painted once.
 */
package game.UI;

import game.CallbackTimer;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.KeyMap;
import game.Navigator;
import game.TextUtil;
import game.TimerCallback;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// 主画布。处理输入事件分发、屏幕之间的切换以及消息列表的显示。
public final class GameCanvas extends Canvas implements CommandListener, TimerCallback {

    // 状态标记参数
    private int viewMode = 0;
    /**
     * setPendingExit sets this flag. A gpsOffset key press or a long press of extraKeyCode reaches
     * exitGame only while it is true.
     */
    public static boolean pendingExit;
    /**
     * True only while showScreen runs; during that time isNotReady swallows key presses.
     */
    private boolean screenChanging;
    /**
     * Periodic 125 ms timer, created on the first showScreen call and reused afterwards. onTick
     * uses it to tick the current screen and check the delayed action.
     */
    private Timer repaintTimer;

    // 绘图封装对象
    private ShapePainter graphics = new ShapePainter();
    /**
     * Shared list of String lines drawn by paintMessageList. While the list is non-empty,
     * dispatchKey offers each key to handleNavigationKey first.
     */
    private static Vector textLines;
    /**
     * Number of lines the list view is moved back from its newest entries; scrollList keeps it in
     * 0..size-1.
     */
    private int scrollOffset;

    // 按键输入状态
    private int lastKey;
    /**
     * Copy of the current screen's alignMode, refreshed by updateScreenState.
     */
    private int menuState;
    /**
     * False from showScreen until the next paint; while it is false, isNotReady swallows key
     * presses.
     */
    private boolean painted;
    /**
     * True when the pressed key waits for a long-press decision (see isMenuKey) instead of being
     * dispatched on press.
     */
    private boolean keyHandled;
    private Timer keyRepeatTimer;
    /**
     * Hold time in ms after which a held-back key counts as a long press: 1100 for extraKeyCode
     * and 1000 for other keys.
     */
    private int repeatDelay;
    /**
     * Set when a press is swallowed, so that the matching repeats and release are ignored.
     */
    private boolean keyConsumed;
    /**
     * True once this press has been dispatched or claimed. Held-back keys read and set it only
     * through claimDispatch.
     */
    private boolean keyDispatched;

    // 状态追踪器。
    private int pauseDepth;
    /**
     * Start of the delayed-action countdown. updateInputState resets it on every input, so the
     * delay runs from the last input.
     */
    private int timeMark;
    private int delayMs;
    private Object lock;
    public boolean running;
    private int keyDownTime;
    /**
     * Keys are treated as not ready until this time. blockInput sets it 200 ms ahead, and the
     * first paint after a screen change pulls it back to the paint time.
     */
    private int blockUntil;

    // 按键字符映射表
    private static final String[] keyMapAlt;
    /**
     * Lookup tables for translateKey. Character 0 of an entry is the key code it matches, and
     * characters 1 to 3 are the results for menuPage 0 to 2.
     */
    private static final String[] keyMap;

    /**
     * Screen painted underneath currentScreen while an overlay is shown; showScreen sets it when
     * the id stays above zero.
     */
    public WidgetScreen previousScreen;
    /**
     * Character page 0..2 used by translateKey and advanced by the -50 key.
     */
    public static int menuPage;
    public WidgetScreen currentScreen;

    public Command middleCommand;
    public Command leftCommand;
    public Command rightCommand;

    /**
     * Bitmask of pointer actions currently held: set on press or drag and cleared on release.
     */
    private int pointerFlags;
    private int lastPointerTime;
    private boolean inputBlocked;
    /**
     * Screen whose onBackPressed runs when the delayed action expires.
     */
    private WidgetScreen pendingScreen;
    /**
     * Screen that was current when the key went down; repeats and releases are ignored once the
     * screen has changed.
     */
    private WidgetScreen keyScreen;
    /**
     * Pointer input is refused until this time, unless DeviceInfo.bypassInputBlock is set.
     */
    private int blockInputUntil;
    /**
     * While true, the softkeyOffset key no longer cycles viewMode.
     */
    private boolean multiTapDisabled;

    static {
        String buf = "";
        // Both tables hold 31 entries. translateKey reads character 0 of each entry it scans and
        // character menuPage + 1 of the entry that matches.
        keyMapAlt = new String[] { buf, buf, buf, buf, buf, buf, buf, buf, buf, buf,
                buf, buf, buf, buf, buf, buf, buf, buf, buf, buf,
                buf, buf, buf, buf, buf, buf, buf, buf, buf, buf, buf };
        String ms = "";
        keyMap = new String[] { ms, ms, ms, ms, ms, ms, ms, ms, ms, ms,
                ms, ms, ms, ms, ms, ms, ms, ms, ms, ms,
                ms, ms, ms, ms, ms, ms, ms, ms, ms, ms, ms };
    }

    public GameCanvas() {
        lock = new Object();
        this.initCommands();
    }

    public static void setPendingExit() {
        GameCanvas.pendingExit = true;
    }

    // 调整暂停绘制的层数并重绘；层数大于 0 时 paint 不绘制内容。
    public final synchronized void changePauseDepth(boolean paused) {
        // Calls must be balanced: each true needs a later false, or painting stays suppressed.
        this.pauseDepth = paused ? this.pauseDepth + 1 : this.pauseDepth - 1;
        this.repaint();
    }

    public final void updateCurrentScreen() {
        WidgetScreen screen = this.currentScreen;
        if (screen != null) {
            screen.updateSoftkeys();
            this.currentScreen.forceRedraw();
        }
    }

    // 延时到期且未阻止输入时，触发待处理画面的返回操作
    private void checkDelayedAction() {
        synchronized (this.lock) {
            if (this.delayMs != 0 && !this.inputBlocked) {
                // Fires once more than delayMs ms have passed since timeMark. For example,
                // timeMark 10000 and delayMs 3000 fire from 13001 on. Each input refreshes
                // timeMark and pushes expiry back, and nothing fires while the screen refuses
                // input.
                if (TextUtil.currentTimeInt() - (this.timeMark + this.delayMs) > 0) {
                    WidgetScreen temp = this.pendingScreen;
                    // Clearing pendingScreen means later ticks find nothing to run until
                    // setDelayedAction is called again.
                    this.timeMark = 0;
                    this.pendingScreen = null;
                    if (temp != null) {
                        temp.onBackPressed();
                    }
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        int code;
        // Soft commands are turned into the device's soft-key or OK key code and fed through a
        // press and then a release. They therefore follow the same hold-back and dispatch rules as
        // hardware keys. Other commands are ignored.
        if (command == this.leftCommand) {
            code = DeviceInfo.leftSoftKey;
        } else if (command == this.rightCommand) {
            code = DeviceInfo.rightSoftKey;
        } else {
            if (command != this.middleCommand)
                return;
            code = DeviceInfo.okKey;
        }

        this.handleKeyPress(code, 0);
        this.handleKeyRelease(code, 0);
    }

    // 绘制消息列表；在模式 1 下先用白色填满整个屏幕，并返回 true
    private boolean paintMessageList(ShapePainter dc) {
        boolean painted = false;
        if (GameCanvas.textLines != null && this.viewMode != 2) {
            boolean mode0;

            int displayW = this.getWidth();
            int displayH = this.getHeight();
            // Mode 1 hides the screens: the list is drawn on a full white background, and
            // returning true tells paint to skip the screens.
            if (mode0 = (this.viewMode == 1)) {
                dc.setColor(0xffffff);
                dc.fillRect(0, 0, displayW, displayH);
            }

            TextRenderer font = GuiResources.getFont(26);
            int highLight = font.getLineHeight();
            dc.setColor(0x404040);
            int bottomCoord = displayH;

            // 从最后一行向上累计高度，找出能放进屏幕的第一行
            int row = GameCanvas.textLines.size() - 1;
            while (row >= 0) {
                bottomCoord -= highLight * TextRenderer.countLines((String) GameCanvas.textLines.elementAt(row),
                        font, displayW);
                // Stops at the first line, counting back from the newest, that no longer fits. For
                // example, with height 100, line height 20 and ten single-line entries,
                // bottomCoord goes 80, 60, 40, 20, 0 over rows 9 to 5. The loop breaks at row 5,
                // so rows 6 to 9 are drawn.
                if (bottomCoord <= 0)
                    break;
                --row;
            }

            // 按滚动偏移向前移动起始行
            int startIndex = row + 1;
            // scrollOffset moves the start back toward older lines; with offset 2, the example
            // above starts at row 4. The start is clamped at 0.
            startIndex = startIndex - this.scrollOffset;
            if (startIndex < 0) {
                startIndex = 0;
            }

            // 从起始行开始自上而下绘制，超出屏幕高度后停止
            int topCoord = 0;
            for (int i = startIndex; i < GameCanvas.textLines.size(); ++i) {
                String strLine = (String) GameCanvas.textLines.elementAt(i);
                // wrapText's result is multiplied by the line height, so topCoord advances by the
                // wrapped line's full height. The last line drawn may extend past the bottom
                // before the loop stops.
                topCoord += highLight * TextRenderer.wrapText(strLine, dc, font, 0, topCoord, displayW, 0, 0, null, 20,
                        false);
                if (topCoord > displayH)
                    break;
            }
            // Only mode 1 reports true; in the other modes the method returns false.
            painted = mode0;
        }
        return painted;
    }

    protected final void hideNotify() {
        try {
            // Clearing running lets the next showNotify redo its setup.
            this.running = false;
            ProgressUi.stopProgress();

            if (this.currentScreen != null) {
                this.currentScreen.onHide();
            }
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    public final boolean isSpecialScreen() {
        if (this.currentScreen == null) {
            return false;
        }
        return this.currentScreen instanceof ListMenu || this.currentScreen instanceof TextField2;
    }

    public final boolean isCurrentScreen(WidgetScreen screen) {
        if (screen == this.currentScreen) {
            return true;
        }
        return false;
    }

    public final boolean isShownScreen(WidgetScreen screen) {
        if (this.isShown() && screen == this.currentScreen) {
            return true;
        }
        return false;
    }

    private void exitIfIdle() {
        // Calls exitGame only when there is no screen or the screen reports canScroll as false.
        if (this.currentScreen == null || !this.currentScreen.canScroll()) {
            GameCanvas.exitGame();
        }
    }

    // 按键按下：记录状态；需要长按判定的键先启动计时器，其余按键直接派发
    private void handleKeyPress(int key, int unused) {
        try {
            this.updateInputState();

            // The previous key and press time are saved before being overwritten, because the
            // model 186 check below needs them.
            int lastActKey = this.lastKey;
            int lastDownTimeMark = this.keyDownTime;

            this.lastKey = key;
            this.keyDownTime = TextUtil.currentTimeInt();

            this.keyDispatched = false;
            this.keyScreen = this.currentScreen;
            this.keyHandled = false;
            this.keyConsumed = false;

            // 画面尚未就绪或进度提示拦截输入时，吞掉本次按键
            if (this.isNotReady() || ProgressUi.setInputState(0) != 0) {
                this.keyConsumed = true;
                return;
            }

            // The gpsOffset key is not dispatched on press; when pendingExit is set, it calls
            // exitGame.
            if (key == DeviceInfo.gpsOffset) {
                if (GameCanvas.pendingExit) {
                    GameCanvas.exitGame();
                }
                return;
            }

            // 平台 186 上，-50 键只有在 400ms 内连按时才生效
            if (DeviceInfo.modelCode == 186 && key == -50) {
                // For example, a -50 press at 1000 ms followed by another at 1300 ms keeps -50,
                // since 300 ≤ 400. A second press at 1500 ms becomes key 0 instead. lastKey still
                // holds -50, so the release still matches.
                if (lastActKey != -50 || TextUtil.currentTimeInt() - lastDownTimeMark > 400) {
                    key = 0;
                }
            }

            // Held-back keys are not dispatched here. The one-shot timer fires at repeatDelay +
            // 500 ms (1500 or 1600), and onTick drives handleKeyRepeat past the long-press
            // threshold. Releasing earlier cancels the timer, and the release dispatches a short
            // press.
            if (this.keyHandled = this.isMenuKey(key)) {
                this.repeatDelay = key == DeviceInfo.extraKeyCode ? 1100 : 1000;
                this.keyRepeatTimer = CallbackTimer.scheduleOnce(this, this.repeatDelay + 500);
                return;
            }

            this.keyDispatched = true;
            this.dispatchKey(key, false);
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    protected final void keyPressed(int keyCode) {
        this.handleKeyPress(keyCode, 0);
    }

    // 按键松开：若按下时未派发（等待长按判定），在此补发
    private void handleKeyRelease(int key, int unused) {
        try {
            // Cancelling first keeps a pending long-press tick from running after this release.
            if (this.keyRepeatTimer != null) {
                this.keyRepeatTimer.cancel();
            }
            this.updateInputState();
            ProgressUi.setInputState(2);

            // 画面已切换、键码不同或本次按键已被吞掉时忽略
            if (this.currentScreen != this.keyScreen || key != this.lastKey || this.keyConsumed) {
                return;
            }

            this.keyScreen = null;
            // claimDispatch succeeds only for a held-back key not yet dispatched, so a short press
            // of such a key is dispatched here. Otherwise only the release notification is sent.
            if (this.claimDispatch()) {
                this.dispatchKey(key, false);
                this.notifyKeyReleased(key);
                return;
            }

            this.notifyKeyReleased(key);
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.handleKeyRelease(keyCode, 0);
    }

    // 按键重复：按下 500ms 内的重复被忽略；长按键超过阈值后只触发一次长按动作
    private void handleKeyRepeat(int key, int unused) {
        try {
            this.updateInputState();
            if (ProgressUi.setInputState(1) != 0) {
                return;
            }
            if (this.currentScreen != this.keyScreen
                    || key != this.lastKey
                    || this.keyConsumed) {
                return;
            }

            // Repeats within 500 ms of the press are ignored.
            if (TextUtil.currentTimeInt() - this.keyDownTime < 500) {
                return;
            }

            if (this.keyHandled) {
                // The long-press action runs once: claimDispatch marks the press as dispatched, so
                // the release only calls notifyKeyReleased. extraKeyCode may exit; a key that
                // KeyMap maps to * (42), or clearKey, clears the progress; other keys are
                // dispatched with isLong true.
                if (TextUtil.currentTimeInt() - this.keyDownTime > this.repeatDelay && this.claimDispatch()) {
                    if (key == DeviceInfo.extraKeyCode) {
                        if (pendingExit) {
                            this.exitIfIdle();
                        }
                    } else if (KeyMap.mapKey(key) == 42 || key == DeviceInfo.clearKey) {
                        ProgressUi.clearProgress();
                        this.requestRepaint(false);
                    } else {
                        this.dispatchKey(key, true);
                    }

                    if (this.keyRepeatTimer != null) {
                        this.keyRepeatTimer.cancel();
                    }
                }
            } else {
                // Keys that are not held back are dispatched as long presses on every repeat past
                // 500 ms.
                if (this.keyRepeatTimer != null) {
                    this.keyRepeatTimer.cancel();
                }
                this.dispatchKey(key, true);
            }
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    protected final void keyRepeated(int keyCode) {
        this.handleKeyRepeat(keyCode, 0);
    }

    // 需要等待长按判定的按键
    private boolean isMenuKey(int key) {
        if (key == DeviceInfo.extraKeyCode) {
            return true;
        }
        if (this.currentScreen != null && this.currentScreen.isActionKey(key)) {
            return true;
        }
        return false;
    }

    protected final void paint(Graphics nativeG) {
        ShapePainter g = this.graphics;
        // The wrapper is re-initialised with the native Graphics and canvas size even when
        // painting is paused.
        g.init(nativeG, this.getWidth(), this.getHeight());
        if (this.pauseDepth > 0) {
            return;
        }
        try {
            // In view mode 1, a non-null list replaces the screens; if the list is null, the
            // screens are still painted.
            if (this.viewMode != 1 || !this.paintMessageList(g)) {
                // 有上一个画面时先画它，再叠加当前画面
                if (this.previousScreen != null) {
                    this.previousScreen.paintAll(g);
                    if (this.currentScreen != null) {
                        this.currentScreen.paintAll(g);
                    }
                } else if (this.currentScreen != null) {
                    this.currentScreen.paintAll(g);
                }
            }

            // In the other modes the list is drawn over the screens; in mode 2, paintMessageList
            // draws nothing.
            if (this.viewMode != 1) {
                this.paintMessageList(g);
            }
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
        // The first paint after showScreen moves blockUntil to now, so isNotReady accepts keys
        // from this point on, even inside the 200 ms set by blockInput.
        if (!this.painted) {
            this.blockUntil = TextUtil.currentTimeInt();
        }
        this.painted = true;
    }

    private void dispatchPointerDrag(int x, int y, int action) {
        this.dispatchPointerPress(x, y, action);
    }

    protected final void pointerDragged(int x, int y) {
        this.dispatchPointerDrag(x, y, 1);
    }

    private void dispatchPointerPress(int x, int y, int action) {
        // The ready checks run only for the first action of a gesture, or after 3 s without an
        // accepted one, so drags of an accepted press are not cut off. The flag bit is set before
        // the checks, so a refused press still marks the pointer as held.
        if (this.pointerFlags == 0 || TextUtil.currentTimeInt() - this.lastPointerTime > 3000) {
            this.pointerFlags |= action;
            this.updateInputState();
            if (ProgressUi.setInputState(0) != 0) {
                return;
            }
            if (this.isInputBlocked()) {
                return;
            }
            this.lastPointerTime = TextUtil.currentTimeInt();
        }

        if (this.currentScreen != null) {
            this.currentScreen.handlePointerEvent(x, y, action);
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.dispatchPointerPress(x, y, 1);
    }

    private void dispatchPointerRelease(int x, int y, int action) {
        // action ^ -1 equals ~action, so only that bit is cleared. Releases always reach the
        // screen and skip the block checks.
        this.pointerFlags &= (action ^ -1);
        this.updateInputState();

        if (this.currentScreen != null) {
            this.currentScreen.handlePointerUp(x, y, action);
        }
        ProgressUi.setInputState(2);
    }

    protected final void pointerReleased(int x, int y) {
        this.dispatchPointerRelease(x, y, 1);
    }

    // 消息列表显示时的按键：清空列表、切换显示模式，# 与 * 键上下滚动
    private boolean handleNavigationKey(int key) {
        // The clear key is keyUnused1, or * (42) when keyUnused1 is -99999. The mode key is
        // softkeyOffset, or # (35) when softkeyOffset is -99999, and it cycles viewMode 0, 1, 2,
        // 0. Both branches need currentScreen to be set.
        if (key == DeviceInfo.keyUnused1 || (DeviceInfo.keyUnused1 == -99999 && key == 42)) {
            GameCanvas.textLines.removeAllElements();
            this.currentScreen.needsRedraw = true;
            this.requestRepaint(false);
        } else if ((key == DeviceInfo.softkeyOffset || (DeviceInfo.softkeyOffset == -99999 && key == 35)) && !this.multiTapDisabled) {
            if (++this.viewMode > 2) {
                this.viewMode = 0;
            }
            this.currentScreen.needsRedraw = true;
            this.requestRepaint(false);
        }
        // Only # and * are consumed, scrolling by 1 and -1. Other keys, including a clear or mode
        // key with a different code, still reach the screen.
        switch (key) {
            case 35: {
                this.scrollList(1);
                return true;
            }
            case 42: {
                this.scrollList(-1);
                return true;
            }
        }
        return false;
    }

    // 把按键交给当前画面；消息列表先处理，需要时先做按键字符转换
    private void dispatchKey(int key, boolean isLong) {
        if (GameCanvas.textLines != null
                && GameCanvas.textLines.size() > 0
                && this.handleNavigationKey(key)) {
            return;
        }

        if (DeviceInfo.keyRemapEnabled) {
            key = this.translateKey(key);
        }

        if (this.currentScreen != null) {
            this.currentScreen.handleKeyEvent(key, isLong);
        }
        ProgressUi.setInputState(-1);
    }

    // 原子地标记本次按键已派发；已派发时返回 false
    private boolean claimDispatch() {
        synchronized (this.lock) {
            if (this.keyDispatched) {
                return false;
            }
            this.keyDispatched = true;
            return true;
        }
    }

    private void notifyKeyReleased(int key) {
        // -50 is not translated here because translateKey advances menuPage on -50; translating it
        // again on release would advance the page twice per press.
        if (DeviceInfo.keyRemapEnabled && key != -50) {
            key = this.translateKey(key);
        }
        if (this.currentScreen != null) {
            this.currentScreen.onItemSelected(key);
        }
    }

    // 移除所有软键命令
    private void clearCommands() {
        if (this.rightCommand != null) {
            this.removeCommand(this.rightCommand);
        }
        if (this.leftCommand != null) {
            this.removeCommand(this.leftCommand);
        }
        if (this.middleCommand != null) {
            this.removeCommand(this.middleCommand);
        }
        this.middleCommand = null;
        this.leftCommand = null;
        this.rightCommand = null;
    }

    // 画布可见时请求重绘；flush 为 true 时立即完成重绘
    public final void requestRepaint(boolean flush) {
        // Nothing is requested while the canvas is hidden. With flush set, serviceRepaints waits
        // for the paint to finish.
        if (this.isShown()) {
            this.repaint();
            if (flush) {
                this.serviceRepaints();
            }
        }
    }

    private void updateInputState() {
        this.timeMark = TextUtil.currentTimeInt();
        this.inputBlocked = this.currentScreen != null ? !this.currentScreen.allowsInput() : false;
    }

    // 短时间内屏蔽按键与触屏输入
    public final void blockInput(boolean immediate) {
        // blockUntil gates keys for 200 ms. blockInputUntil gates pointer input for 500 ms, or not
        // at all when immediate is true, because a time equal to now already passes the check.
        this.blockUntil = TextUtil.currentTimeInt() + 200;
        this.blockInputUntil = TextUtil.currentTimeInt() + (immediate ? 0 : 500);
    }

    private void scrollList(int action) {
        this.scrollOffset += action;
        // For example, with 5 lines scrollOffset stays in 0..4. With an empty list, the upper
        // clamp gives -1 and the lower clamp then gives 0.
        if (this.scrollOffset > GameCanvas.textLines.size() - 1) {
            this.scrollOffset = GameCanvas.textLines.size() - 1;
        }

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        this.requestRepaint(false);
    }

    // 设置左右软键的文字；只有文字变化时才重建命令
    public final void setSoftKeyLabels(int leftValid, int rightValid) {
        if (!DeviceInfo.showSoftkeys) {
            return;
        }

        // A value of 0 means no label; other values are looked up through MenuItem.stringOf.
        String left = leftValid == 0 ? "" : MenuItem.stringOf(leftValid);
        String right = rightValid == 0 ? "" : MenuItem.stringOf(rightValid);
        String middle = "";
        String originLeft = this.leftCommand == null ? "" : this.leftCommand.getLabel();
        String originRight = this.rightCommand == null ? "" : this.rightCommand.getLabel();
        String originMid = this.middleCommand == null ? "" : this.middleCommand.getLabel();

        // Commands are rebuilt only when a label has changed.
        if (!originLeft.equals(left) || !originRight.equals(right) || !originMid.equals(middle)) {
            this.clearCommands();

            // 平台 902 上先添加右软键，且左右软键总是添加
            if (DeviceInfo.modelCode == 902) {
                // Command type 1 is Command.SCREEN, with priority 1.
                this.rightCommand = new Command(right, 1, 1);
                this.addCommand(this.rightCommand);
                this.leftCommand = new Command(left, 1, 1);
                this.addCommand(this.leftCommand);
            } else {
                // Otherwise only labels with text get a command, so an empty side leaves its field
                // null and commandAction cannot match it.
                if (left.length() > 0) {
                    this.leftCommand = new Command(left, 1, 1);
                    this.addCommand(this.leftCommand);
                }
                if (right.length() > 0) {
                    this.rightCommand = new Command(right, 1, 1);
                    this.addCommand(this.rightCommand);
                }
                if (middle.length() > 0) {
                    this.middleCommand = new Command(middle, 1, 1);
                    this.addCommand(this.middleCommand);
                }
            }
        }
    }

    // 设定延时动作；ms 为 0 时取消。到期由定时回调中的 checkDelayedAction 触发
    public final void setDelayedAction(int ms, WidgetScreen controller) {
        synchronized (this.lock) {
            this.timeMark = TextUtil.currentTimeInt();
            this.delayMs = ms;
            // A zero delay also clears pendingScreen, so checkDelayedAction has nothing to run.
            this.pendingScreen = this.delayMs != 0 ? controller : null;
        }
    }

    // 切换到新画面；id 大于 0 时保留上一个画面用于叠加绘制
    public final void showScreen(WidgetScreen screen, int id) {
        if (screen == this.currentScreen) {
            return;
        }

        this.screenChanging = true;
        int trageLocation = id;
        // Unless animations are off or the input block is bypassed, ids below 3 are treated as 0
        // and drop the underlay. For example, id 5 keeps the underlay and stores 5 in the new
        // screen's itemCount. Id 2 stores -1 and clears previousScreen, but with animations off,
        // id 2 is kept.
        if (!(DataStore.animationsOff || DeviceInfo.bypassInputBlock)) {
            if (id < 3) {
                trageLocation = 0;
            }
        }

        if (this.repaintTimer == null) {
            // Created only once; later screen changes reuse it.
            this.repaintTimer = CallbackTimer.schedule(this, 125, 125);
        }

        if (this.currentScreen != null) {
            this.currentScreen.onHide();
        }

        if (trageLocation > 0) {
            // Only the first underlay is kept: nested overlays do not replace an existing
            // previousScreen.
            if (this.previousScreen == null && this.currentScreen != null) {
                this.previousScreen = this.currentScreen;
                this.previousScreen.itemCount = 0;
            }
        } else {
            this.previousScreen = null;
            trageLocation = -1;
        }

        if (screen != null) {
            screen.itemCount = trageLocation;
        }

        // After the old screen's onHide, painted is cleared, the layout and input state are set up
        // for the new screen, then onEnter and the input block run. screenChanging stays true
        // throughout, so key presses in between are swallowed.
        this.currentScreen = screen;
        this.painted = false;
        this.updateLayout();
        this.updateInputState();
        if (this.currentScreen != null) {
            this.currentScreen.onEnter();
        }
        this.blockInput(false);

        this.screenChanging = false;
    }

    protected final void showNotify() {
        try {
            // Setup runs once per show, because running stays true until hideNotify.
            if (this.running) {
                return;
            }
            this.running = true;
            this.updateLayout();
            ProgressUi.startProgress();
            this.updateInputState();
            if (this.currentScreen != null) {
                this.currentScreen.onEnter();
            }
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    private static void exitGame() {
        Navigator.refreshScreen();
    }

    protected final void sizeChanged(int w, int h) {
        try {
            this.updateLayout();
        } catch (Throwable throwable) {
            System.out.println("" + throwable);
        }
    }

    // 定时回调：长按计时器到期时模拟按键重复；周期计时器驱动当前画面并检查延时动作
    public final void onTick(Timer timer) {
        // The one-shot long-press timer replays lastKey as a repeat, but only while the canvas is
        // visible.
        if (timer == this.keyRepeatTimer && this.isShown()) {
            this.keyRepeated(this.lastKey);
        }

        if (timer == this.repaintTimer && this.currentScreen != null) {
            this.currentScreen.onTick();
            this.checkDelayedAction();
        }
    }

    // 按键字符转换：-50 键循环切换字符页；在映射表中查找按键，返回当前页对应的字符
    private int translateKey(int key) {
        if (key == -50) {
            // -50 advances menuPage 0, 1, 2, 0 and is then returned unchanged, since every code ≤
            // 32 passes through, including negative soft-key codes.
            if (++GameCanvas.menuPage > 2) {
                GameCanvas.menuPage = 0;
            }
            this.requestRepaint(false);
        }
        if (key <= 32) {
            return key;
        }

        // 画面要求保留数字键时不转换 0-9
        if (this.currentScreen != null && this.currentScreen.focusFlag && key >= 48 && key <= 57) {
            return key;
        }

        int keysGroup;
        // Scans for the entry whose first character equals the key; no match returns -10000. For
        // example, with menuPage 1 the result is character 2 of the matching entry.
        String[] strMap = (DataStore.altKeymapMode != 0) ? GameCanvas.keyMapAlt : GameCanvas.keyMap;
        for (keysGroup = 0; keysGroup < strMap.length && strMap[keysGroup].charAt(0) != key; ++keysGroup) {
        }
        if (keysGroup >= strMap.length) {
            return -10000;
        }

        return strMap[keysGroup].charAt(GameCanvas.menuPage + 1);
    }

    private void initCommands() {
        // The listener is cleared first and set again only when soft keys are shown; otherwise
        // commandAction is not called.
        super.setCommandListener(null);
        if (DeviceInfo.showSoftkeys) {
            super.setCommandListener(this);
        }
    }

    public final void updateScreenState() {
        int alignTemp = this.currentScreen != null ? this.currentScreen.alignMode : 0;
        if (alignTemp == this.menuState) {
            return;
        }
        this.menuState = alignTemp;
    }

    private void updateLayout() {
        // The current size is passed to DeviceInfo before the screen's onResume.
        DeviceInfo.setScreenSize(this.getWidth(), this.getHeight());
        if (this.currentScreen != null) {
            this.currentScreen.onResume();
        }
    }

    private boolean isNotReady() {
        // Not ready while there has been no paint since the last screen change, during showScreen,
        // or before blockUntil.
        return this.painted && !this.screenChanging
                && (this.blockUntil == 0 || TextUtil.currentTimeInt() - this.blockUntil >= 0) ? false : true;
    }

    private boolean isInputBlocked() {
        if (DeviceInfo.bypassInputBlock) {
            return false;
        }
        return this.blockInputUntil != 0 && TextUtil.currentTimeInt() - this.blockInputUntil < 0 ? true : false;
    }

    public final void setMultiTapDisabled(boolean flag) {
        this.multiTapDisabled = flag;
    }
}
