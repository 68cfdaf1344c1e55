package game.UI;

import com.nokia.mid.ui.DeviceControl;

import game.CallbackTimer;
import game.DataStore;
import game.Navigator;
import game.ServerLink;
import game.TextUtil;
import game.TimerCallback;

import java.util.Timer;

/**
 * Backlight, day/night theme and input state of the canvas. The light is switched on by input
 * and by the screens' requests (applyBacklight) and off after the current mode's time; a key
 * pressed while it is off only switches it on.
 */
public final class ProgressUi implements TimerCallback {
    // The program drives the light (stored with the settings as "enalight")
    public static boolean lightEnabled;

    private static ProgressUi instance = new ProgressUi();
    private static Timer timer;
    private static boolean lightOn = true;
    // Backlight mode: 1 on while shown, 2 on for the default time, 3 on for the given time
    private static int mode = 2;
    private static int delay;
    private static int timeout = 30000;
    private static int offAt;
    private static int api;

    public static void init() {
        api = DataStore.lightApi;
        lightEnabled = DataStore.backlightMode != 0;
        startProgress();
    }

    public static void configure(int newMode, int newTimeout) {
        timeout = newTimeout;
        applyBacklight(newMode, 0);
    }

    public static void startProgress() {
        if (timer == null) {
            timer = CallbackTimer.schedule(instance, 1000, 1000);
        }
        setLight(true);
    }

    public static void stopProgress() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void dispose() {
        stopProgress();
        setLight(true);
    }

    public static void restore() {
        setLight(true);
        updateBacklight(-1);
    }

    // A screen was shown or the program is busy: as input does, restarts the time
    public static void update() {
        updateBacklight(-1);
    }

    public static void updateProgress(int unused, int unused2) {
        WidgetScreen screen = Navigator.currentScreen == null ? null : Navigator.currentScreen.currentScreen;
        if (screen != null && screen.screenType == 3) {
            applyBacklight(1, 0);
        } else {
            if (mode == 1) {
                mode = 2;
            }
            updateBacklight(-1);
        }
    }

    public static void showProgress(int unused) {
        setLight(true);
        updateBacklight(-1);
    }

    // Some connections switch the light off; it is set again
    public static void refresh() {
        if (lightOn) {
            setLight(true);
        }
    }

    /**
     * 0 key or pointer down, 1 repeat, 2 release, -1 key handled. Returns non-zero when the input
     * only switched the light on and is to be dropped.
     */
    public static int setInputState(int state) {
        if (state == 0 && !lightOn) {
            setLight(true);
            updateBacklight(-1);
            return 1;
        }
        if (state >= 0) {
            updateBacklight(-1);
        }
        return 0;
    }

    public static void applyBacklight(int newMode, int newDelay) {
        mode = newMode;
        delay = newDelay;
        setLight(true);
        updateBacklight(-1);
    }

    // Restarts the time of the current mode; a newDelay of -1 keeps the delay
    public static void updateBacklight(int newDelay) {
        if (newDelay >= 0) {
            delay = newDelay;
        }
        int ms = mode == 3 && delay > 0 ? delay : timeout;
        offAt = mode == 1 || DataStore.backlightMode == 1 ? 0 : TextUtil.currentTimeInt() + ms;
    }

    public static void clearProgress() {
        setLight(false);
    }

    // The map menu's switch between light mode 1 (always on) and 0
    public static void cancelProgress() {
        setLightMode(DataStore.backlightMode == 1 ? 0 : 1);
    }

    public static int getBacklightMode() {
        return DataStore.backlightMode;
    }

    public static void setLightMode(int lightMode) {
        DataStore.backlightMode = lightMode;
        lightEnabled = lightMode != 0;
        ServerLink.reloadSettings();
        setLight(true);
        updateBacklight(-1);
    }

    public static void reloadLightApi() {
        api = DataStore.lightApi;
        setLight(lightOn);
    }

    // Switches the light off for a second, then on again
    public static void runTest() {
        setLight(false);
        TextUtil.sleep(1000);
        setLight(true);
        updateBacklight(-1);
    }

    public static void toggleNightMode() {
        DataStore.nightColors = !DataStore.nightColors;
    }

    public static boolean isDarkTheme() {
        return DataStore.nightColors;
    }

    public static boolean isDarkListTheme() {
        return DataStore.nightColors;
    }

    private static void setLight(boolean on) {
        lightOn = on || !lightEnabled;
        if (!lightEnabled) {
            return;
        }
        int level = on ? 100 : 0;
        if (api == 0) {
            DeviceControl.setLights(0, level);
        } else {
            ServerLink.setBrightness(level);
        }
    }

    public final void onTick(Timer t) {
        if (lightOn && offAt != 0 && TextUtil.currentTimeInt() - offAt > 0) {
            setLight(false);
        }
    }
}
