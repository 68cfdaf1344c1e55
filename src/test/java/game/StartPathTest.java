package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.ADR.Place;
import game.SCR.MainScreen;
import game.UI.TextField2;
import game.UI.WidgetScreen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The start through CMidlet in the headless device: splash, the loading stages, the start steps
 * with their dialogs, then the home screen with its menu.
 */
public class StartPathTest {

    // A phone used before: the user's own details and the built-in language were chosen then.
    public static class UsedPhoneMidlet extends CMidlet {
        public void startApp() {
            DataStore.initStores();
            DataStore.settings = new Place();
            DataStore.settings.name = "Tester";
            DataStore.saveRouteOptions();
            DataStore.writeStringRecord(1, 0, "default");
            DataStore.closeEveryStore();
            // The start has to open the stores itself.
            try {
                Field lock = DataStore.class.getDeclaredField("storeLock");
                lock.setAccessible(true);
                lock.set(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            super.startApp();
        }
    }

    @Test(timeout = 120000)
    public void startShowsHomeMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/resources/game.jad",
                UsedPhoneMidlet.class.getName() });
        boolean licenceShown = false;
        while (Navigator.currentScreen == null || Navigator.getHomeScreen() != Navigator.homeScreen) {
            WidgetScreen shown = Navigator.currentScreen == null ? null : Navigator.getHomeScreen();
            // The start asks its questions in dialogs: the licence text (strings section 8) takes
            // Accept on the right soft key; the others take the left one.
            if (shown instanceof TextField2 && command(shown, "secondaryCommand") == 8) {
                licenceShown = true;
                shown.handleKeyEvent(DeviceInfo.nextKey, false);
            } else if (shown instanceof TextField2) {
                shown.handleKeyEvent(DeviceInfo.prevKey, false);
            }
            Thread.sleep(200);
        }
        assertTrue(licenceShown);
        MainScreen home = Navigator.homeScreen;
        assertSame(home, Navigator.getHomeScreen());
        assertEquals("Main menu", home.title);
        assertEquals("Settings", home.getItemById(300).text);
        assertEquals("Exit", home.getItemById(2).text);
    }

    private static int command(WidgetScreen screen, String name) throws Exception {
        Field field = WidgetScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(screen);
    }
}
