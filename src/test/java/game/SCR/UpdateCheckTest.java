/*
 * Calls the version check twice and reads the dialog text each time. The first call runs against
 * the server's data as started, and the second runs after version.txt is rewritten to announce the
 * program's own version.
 */
package game.SCR;

import static org.junit.Assert.assertEquals;

import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.UI.TextField2;
import game.UI.WidgetScreen;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/** "Check for updates" offers the server's version (J2MEVersion.asp) only when it is newer than the program's 1.0.0. */
public class UpdateCheckTest {
    @Test(timeout = 30000)
    public void newerServerVersionIsOffered() throws Exception {
        Phone.startWithServer();
        DeviceInfo.appVersionFull = "1.0.0"; // MIDlet-Version of game.jad
        assertEquals("1.0.1\nA newer version is available. Download it now?", check());
        // Same version as appVersionFull, so nothing newer is offered.
        Files.write(Phone.data.resolve("version.txt"), "1.0.0;http://www.vendor.example/a.jad\n".getBytes("UTF-8"));
        assertEquals("You have the latest version.", check());
    }

    private static String check() throws Exception {
        WidgetScreen before = Navigator.getShownScreen();
        Navigator.getActiveMapScreen().checkVersion();
        Field chars = TextField2.class.getDeclaredField("chars");
        chars.setAccessible(true);
        String text = "";
        // Polls until a newly shown text dialog holds "version"; the private chars array is read
        // by reflection, and the test timeout ends the wait if no such dialog appears.
        while (text.indexOf("version") < 0) {
            Thread.sleep(100);
            WidgetScreen shown = Navigator.getShownScreen();
            text = shown != before && shown instanceof TextField2 ? new String((char[]) chars.get(shown)) : "";
        }
        return text;
    }
}
