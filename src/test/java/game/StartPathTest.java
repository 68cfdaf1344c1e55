package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.ADR.Place;
import game.SCR.MainScreen;
import game.UI.ShapePainter;
import game.UI.TextField2;
import game.UI.WidgetScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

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

    @Test(timeout = 60000)
    public void startShowsHomeMenu() throws Exception {
        // The splash and GUI downloads go to AppServerUrl: point it at a closed port of this
        // machine, so that whatever serves 127.0.0.1:8080 meanwhile can't change or stall the start.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        File jad = File.createTempFile("start", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("src/main/resources/game.jad")), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("AppServerUrl: .*", "AppServerUrl: http://127.0.0.1:" + port).getBytes("UTF-8"));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(),
                UsedPhoneMidlet.class.getName() });
        boolean licenceShown = false;
        // The canvas is made before the home screen, and shows nothing at first.
        while (Navigator.homeScreen == null || Navigator.currentScreen == null
                || Navigator.getShownScreen() != Navigator.homeScreen) {
            WidgetScreen shown = Navigator.currentScreen == null ? null : Navigator.getShownScreen();
            // The start asks its questions in dialogs: the licence text (strings section 8) takes
            // Accept on the right soft key; the others take the left one.
            if (shown instanceof TextField2 && command(shown, "secondaryCommand") == 8) {
                licenceShown = true;
                assertTrue(inkOnLeftHalf(shown));
                shown.handleKeyEvent(DeviceInfo.rightSoftKey, false);
            } else if (shown instanceof TextField2) {
                shown.handleKeyEvent(DeviceInfo.leftSoftKey, false);
            }
            Thread.sleep(200);
        }
        assertTrue(licenceShown);
        MainScreen home = Navigator.homeScreen;
        assertSame(home, Navigator.getShownScreen());
        assertEquals("Main menu", home.title);
        assertEquals("Settings", home.getItemById(300).text);
        assertEquals("Exit", home.getItemById(2).text);
        // The accepted licence and the start-up answer are kept in the profile for the next start.
        DataStore.saveState = false;
        DataStore.exitFlag = false;
        DataStore.initAll();
        assertTrue(DataStore.saveState && DataStore.exitFlag);
    }

    // The dialog text is drawn from the left edge: some pixel of the left half differs from the
    // background in the upper part of the screen.
    private static boolean inkOnLeftHalf(WidgetScreen screen) {
        int w = WidgetScreen.getScreenWidth(), h = WidgetScreen.getScreenHeight();
        Image image = Image.createImage(w, h);
        screen.paintAll(new ShapePainter(image));
        int[] rgb = new int[w * h / 2];
        image.getRGB(rgb, 0, w, 0, 0, w, h / 2);
        for (int i = 0; i < rgb.length; i++) {
            if (i % w < w / 2 && rgb[i] != rgb[w * (h / 2 - 1)]) {
                return true;
            }
        }
        return false;
    }

    private static int command(WidgetScreen screen, String name) throws Exception {
        Field field = WidgetScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(screen);
    }
}
