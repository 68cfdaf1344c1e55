/*
 * Runs the app's startup and shutdown. startApp calls initGame once; initGame records a
 * free-memory and clock baseline and shows the splash canvas. loadResources then sets up stores,
 * strings, the key map, screens and, when enabled, ServerLink as stages 1 to 17. After that, each
 * runStep call performs one later step, with progress shown from 18 upward, until the switch
 * reaches finishStartup. All state is static and shared by these calls, so setStage and
 * loadResources rely on initGame having created the splash screen. Shutdown releases services and
 * closes every data store before notifying the platform.
 */
package game;

import game.GPS.GpsManager;
import game.IO.Connection;
import game.MEDIA.AudioPlayer;
import game.SCR.SplashCanvas;
import game.UI.GameCanvas;
import game.UI.ProgressUi;
import game.UI.WidgetScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    /**
     * Index of the next runStep case. It starts at 0, grows by one per call plus one per
     * fall-through, and is set to 100 to jump straight to finishStartup.
     */
    private static int loadStep = 0;
    public static int stage = 0; // Tracks current loading progression
    /**
     * Read only by finishStartup, where true leaves out Navigator.refreshScreen.
     */
    private static boolean skipSetup = false;
    /**
     * Guards startApp so initGame runs at most once, even when the platform calls startApp again
     * after pauseApp.
     */
    private boolean started = false;
    private static SplashCanvas screen;

    /**
     * finishStartup compares this with Navigator.getShownScreen. A match takes the short restore
     * path and resets this to null.
     */
    private static WidgetScreen currentScreen = null;
    public static Display display;
    public static long startFreeMemory;
    public static int startTime;
    /**
     * Set by initGame and cleared by shutdown; requestExit and forceExit do nothing while it is
     * null.
     */
    public static CMidlet instance;

    /**
     * True only when the ready check is enabled, the app is online, modelCode is 901, GUI
     * resources are idle, the key map is inactive and the splash enable flag is set.
     */
    public static boolean isReady() {
        if (DataStore.readyCheckEnabled && !DataStore.offlineMode) {
            if (DeviceInfo.modelCode != 901) return false;
            if (GuiResources.getInstance().isBusy()) return false;
            if (KeyMap.getInstance().isActive()) return false;
            if (!SplashCanvas.enableFlag) return false;
            return true;
        }
        return false;
    }

    /**
     * unconditionalDestroy is ignored, so the app always shuts down.
     */
    public void destroyApp(boolean unconditionalDestroy) {
        shutdown();
    }

    /**
     * Resources are released before instance is cleared and notifyDestroyed is called, so the
     * static exit methods cannot reach this object once the platform has been told it is gone.
     */
    private void shutdown() {
        CMidlet.releaseResources();
        CMidlet.instance = null;
        notifyDestroyed();
    }

    private static void releaseResources() {
        if (Navigator.currentScreen != null) {
            Navigator.currentScreen.changePauseDepth(true);
        }
        ProgressUi.dispose();
        ServerLink.onBackground();
        GpsManager.stopGps();
        // Connection.shutdown runs only when file routes are enabled; otherwise connections are
        // left to the platform.
        if (DeviceInfo.fileRoutesEnabled) {
            Connection.shutdown();
        }
        // Stores close last, after the screen and the services above have been told to stop.
        DataStore.closeEveryStore();
    }

    public static void requestExit() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    public static void forceExit() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    public static void finishStartup() {
        Connection.setActive(false);
        // Short path: when the recorded screen is still the one shown, only the progress UI is
        // restored and GPS work restarted. Connection resume, settings reload, the pending exit,
        // gc and the navigator reset are all skipped.
        if (currentScreen != null && currentScreen == Navigator.getShownScreen()) {
            ProgressUi.restore();
            if (DataStore.hasQuery) {
                GpsManager.getInstance().start();
            }
            if (DeviceInfo.hasLocation) {
                GpsManager.getInstance().resumeTracker();
            }
            currentScreen = null;
            return;
        }
        // Failures while resuming the connection or reloading settings are swallowed, so the rest
        // of startup still runs.
        try {
            Connection.resume();
        } catch (Throwable throwable) {
        }
        if (DeviceInfo.modelCode == 901) {
            try {
                ServerLink.reloadSettings();
            } catch (Throwable throwable) {
            }
        }
        if (DataStore.hasQuery) {
            GpsManager.getInstance().start();
        }
        if (DeviceInfo.hasLocation) {
            GpsManager.getInstance().resumeTracker();
        }
        GameCanvas.setPendingExit();
        // Collects garbage after loading and before the navigator resets and redraws.
        Runtime.getRuntime().gc();
        Navigator.resetOnDeviceChange();
        if (!CMidlet.skipSetup) {
            Navigator.refreshScreen();
        }
        ProgressUi.update();
    }

    public static void collectGarbage() {
        Runtime.getRuntime().gc();
    }

    public final void initGame() {
        CMidlet.instance = this;
        // Collecting first makes startFreeMemory a baseline with earlier garbage already
        // reclaimed.
        Runtime.getRuntime().gc();
        CMidlet.startFreeMemory = Runtime.getRuntime().freeMemory();
        // Only the low 32 bits of the millisecond clock are kept, so the value wraps and may be
        // negative.
        CMidlet.startTime = (int) System.currentTimeMillis();
        DateTime.initTimeZone();
        CMidlet.display = Display.getDisplay(this);
        DeviceInfo.init();
        CMidlet.screen = new SplashCanvas();
        display.setCurrent(screen);
    }

    /**
     * Runs one loading step per call. The switch advances loadStep before a case runs, and each
     * fall-through adds one more, so after any return or break loadStep names the next case. Steps
     * 4, 5, 7 and 8 return after starting their work. After step 8, every call ends in
     * finishStartup.
     */
    public static void runStep() {
        // progress continues after the 17 loading stages
        CMidlet.setStage(18 + CMidlet.loadStep);
        ProgressUi.update();

        // 100 matches only the default case, so the switch goes straight to finishStartup. The
        // stage shown was already computed from the old loadStep.
        if (DataStore.skipStartup) {
            CMidlet.loadStep = 100; // Skip everything
        }
        // When the server link is forced, settings are reloaded just before step 3. That is after
        // step 1 has already run ServerLink.start2.
        if (CMidlet.loadStep == 3 && DeviceInfo.forceServerLink) {
            DeviceInfo.loadSettings();
        }
        switch (CMidlet.loadStep++) {
            case 0:
                StringManager.getInstance().checkStartup();
                break;
            case 3:
                StringManager.getInstance().onUpdateCheck();
                break;
            // Step 1 bumps loadStep past 2 and falls into ServerLink.start2 in the same call, so
            // the next call runs step 3. Case 2 is reached only through this fall-through.
            case 1:
                CMidlet.loadStep++;
            case 2:
                ServerLink.start2();
                break;
            // Example with audio off and location on: a call at step 4 sets loadStep to 5, bumps
            // it to 6 and runs selectDefaultSource, so the next call starts at step 6.
            case 4:
                if (DeviceInfo.audioEnabled) {
                    AudioPlayer.startPlayback();
                    return;
                }
                CMidlet.loadStep++;
            case 5:
                if (DeviceInfo.hasLocation) {
                    GpsManager.selectDefaultSource();
                    return;
                }
                CMidlet.loadStep++;
            case 6:
                StringManager.getInstance().startUpdate();
                break;
            case 7:
                if (CMidlet.screen != null) {
                    CMidlet.screen.onMenuSelected();
                    return;
                }
                CMidlet.loadStep++;
            case 8:
                // Returning here still leaves loadStep at 9, so the next call goes to default and
                // finishStartup whether or not the cache is open.
                if (DataStore.isCacheOpen()) {
                    return;
                }
                CMidlet.loadStep++;
            default:
                CMidlet.finishStartup();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    /**
     * Sends once per app version. welcomedVersion holds the last version welcomed, and the request
     * carries that old value ("null" when unset, as StringBuffer.append writes it) before it is
     * overwritten and saved.
     */
    private static void sendWelcome() {
        if (DataStore.offlineMode) {
            return;
        }
        if (DataStore.welcomedVersion == null || !DataStore.welcomedVersion.equals(DeviceInfo.appVersion)) {
            StringManager.checkHelpUrl(new StringBuffer().append("welcome.php?pver=").append(DataStore.welcomedVersion).toString());
            DataStore.welcomedVersion = DeviceInfo.appVersion;
            DataStore.saveProfile();
        }
    }

    /**
     * The total passed is always 17, including for the values from 18 up that runStep sets.
     */
    public static void setStage(int value) {
        CMidlet.stage = value;
        if (CMidlet.screen != null) {
            CMidlet.screen.setProgress(value, 17);
        }
    }

    public static void showMessage(String string) {
        if (CMidlet.screen != null) {
            CMidlet.screen.setStatusText(string);
        }
    }

    public void startApp() {
        if (!started) {
            started = true;
            try {
                initGame();
            } catch (Throwable throwable) {
                // The message is the current stage and the exception text, for example "4 "
                // followed by the exception when the failure happens during splash setup. It shows
                // only if the splash already exists.
                if (CMidlet.screen != null) {
                    showMessage(new StringBuffer().append(CMidlet.stage).append(" ").append(throwable).toString());
                }
            }
        }
    }

    public static void resumeGame() {
        // Marks the connection inactive before advancing one loading step.
        Connection.setActive(false);
        CMidlet.runStep();
    }

    /**
     * Uses the splash screen directly, so initGame must have run first. When
     * StringManager.isUnloaded() is true (no strings), this shuts down and returns false, and the caller must stop
     * loading.
     */
    public static boolean loadResources() {
        DataStore.initStores();
        CMidlet.setStage(1);
        StringManager.initialize();
        CMidlet.setStage(2);
        GuiResources.reload();

        CMidlet.setStage(3);
        KeyMap.load();
        CMidlet.setStage(4);
        screen.loadResources();
        screen.repaintIfShown();
        CMidlet.setStage(5);
        DeviceInfo.loadSettings();
        CMidlet.setStage(6);
        DataStore.initAll();
        DataStore.refreshLimit();
        CMidlet.setStage(7);
        DeviceInfo.updateFlags();
        KeyMap.apply();
        CMidlet.setStage(8);
        screen.fetchNews();
        sendWelcome();
        screen.downloadPending();

        // This check comes after fetchNews, sendWelcome and downloadPending, so those three run
        // even when the app then exits.
        if (StringManager.isUnloaded()) {
            forceExit();
            return false;
        }
        CMidlet.setStage(9);
        GuiResources.refreshMetrics();
        CMidlet.setStage(10);
        Navigator.createMainScreen();

        CMidlet.setStage(11);
        // serverMode 1 turns the server link on even when settings left it off; this line never
        // turns it off.
        DeviceInfo.serverLinkEnabled |= DataStore.serverMode == 1;
        if (DeviceInfo.serverLinkEnabled || DeviceInfo.forceServerLink) {
            ServerLink.init();
        }
        CMidlet.setStage(12);
        ProgressUi.init();
        CMidlet.setStage(13);
        Navigator.createHomeScreen();
        CMidlet.setStage(14);
        AudioPlayer.reloadData();
        // Stages 15 to 17 are set back to back with no work between them, so the bar reaches 17 of
        // 17 before this returns true.
        CMidlet.setStage(15);
        CMidlet.setStage(16);
        CMidlet.setStage(17);
        return true;
    }
}
