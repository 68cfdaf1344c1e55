/*
 * Checks the GPS features of a phone started once with a recorded NMEA feed, where outgoing
 * messages land in a temporary outbox file. fix() plants one known position in both the raw and
 * the filtered status. waitForOutbox then polls the file for the expected recipient line. All
 * tests share the static phone and DataStore state, so each one sets the DataStore fields it
 * relies on before it starts the send.
 */
package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.GPS.GpsManager;
import game.GPS.GpsStatus;
import game.UI.Form2;
import game.UI.MenuItem;
import game.UI.TextField2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** GPS jobs on a JSR-179 phone (an N95) whose messages land in the outbox file. */
public class GpsJobsTest {
    private static File outbox;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Both system properties are set before Phone.start, and the temp file is removed when the
        // JVM exits.
        outbox = File.createTempFile("outbox", ".txt");
        outbox.deleteOnExit();
        System.setProperty("messaging.outbox", outbox.getPath());
        System.setProperty("location.nmea", "stubs/gps-sample.nmea");
        Phone.start(new String[] { "--propertiesjad", "src/main/resources/game.jad" });
        DataStore.initAll();
        // These flags are set after initAll, so whatever settings were loaded, the tests run on a
        // phone with the location API.
        DeviceInfo.locationApiFlag = true;
        DeviceInfo.nokiaLegacyFlag = true;
    }

    private static String waitForOutbox(String part) throws Exception {
        String text = "";
        // The file is polled at most 100 times, 100 ms apart, about 10 s in all. If the text never
        // appears, the last content read is still returned, so the caller's assertion message
        // shows the whole outbox.
        for (int i = 0; i < 100 && text.indexOf(part) < 0; i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        }
        return text;
    }

    // A usable fix, in the receiver's status and in the filtered one GpsManager hands on.
    private static void fix() {
        // The receiver is stopped first, then both statuses get the same valid position, 538999
        // and 5215699, which the assertions below look for.
        GpsManager.stopGps();
        GpsStatus[] fixes = { GpsManager.getInstance().rawFix, GpsManager.getInstance().fix };
        for (int i = 0; i < fixes.length; i++) {
            fixes[i].fixValid = true;
            fixes[i].fixType = 4;
            fixes[i].position.set(538999, 5215699);
        }
    }

    /** Settings -> GPS -> "Internal GPS" on a phone without a GPS port opens JSR-179 (mode 4). */
    @Test(timeout = 30000)
    public void internalGpsByHandGivesTheLocationApiPosition() throws Exception {
        DataStore.gpsSource = 1;
        new OptionsScreen().accept(new MenuItem(5101, 0));
        assertEquals(4, DataStore.gpsSource);
        GpsStatus fix;
        // The loop waits for a valid fix whose latitude divided by 1000 is 4811, for example
        // 4811234. Without one, only the 30 s test timeout ends it.
        while ((fix = GpsManager.getInstance().getValidFix()) == null || fix.position.getLat() / 1000 != 4811)
            Thread.sleep(100);
    }

    /** Follow-me in SMS mode sends the position to the number as an SMS. */
    @Test(timeout = 30000)
    public void followMeSmsReachesTheOutbox() throws Exception {
        DataStore.useConnection = true;
        DataStore.followMeMode = 2;
        DataStore.trackingSmsNumber = "0612345678";
        DataStore.trackingInterval = 0;
        fix();
        Method send = GpsManager.class.getDeclaredMethod("updateTrackingMode", boolean.class);
        send.setAccessible(true);
        // The private updateTrackingMode is called through reflection with true, so the tracking
        // send happens now.
        send.invoke(GpsManager.getInstance(), true);
        DataStore.useConnection = false;
        String sent = waitForOutbox("To: sms://0612345678");
        assertTrue(sent, sent.indexOf("To: sms://0612345678\nType: binary\nLength: ") >= 0);
        // The check uses > 0 rather than >= 0 because the position follows the header lines and
        // can't open the file.
        assertTrue(sent, sent.indexOf("N0CALL,538999,5215699,") > 0);
    }

    /** SMS servers saved; GPS status: typing 19 sends the position, time and speed at the next fix to them. */
    @Test(timeout = 30000)
    public void gpsStatusMessageWaitsForTheFix() throws Exception {
        ConfigScreen info = Navigator.getInfoScreen();
        info.showSmsServers();
        Field form = ConfigScreen.class.getDeclaredField("serversForm");
        form.setAccessible(true);
        ((Form2) form.get(info)).setItemTextWithRange(5200, "+31201234567", 10, 20);
        Method save = ConfigScreen.class.getDeclaredMethod("applySave");
        save.setAccessible(true);
        save.invoke(info);
        AddressScreen screen = Navigator.getActiveMapScreen();
        screen.showStatus();
        Field panel = AddressScreen.class.getDeclaredField("alertPanel");
        panel.setAccessible(true);
        screen.onAction((TextField2) panel.get(screen), 20);
        fix();
        // The fix is planted only after the status request, so the message can only go out once
        // refreshLocation sees that fix.
        screen.refreshLocation(true);
        String sent = waitForOutbox("To: sms://+31201234567");
        // (?s) lets .* cross newlines. One line must hold Lon and Lat and end in a decimal speed
        // followed by km/h.
        assertTrue(sent, sent.matches("(?s).*Lon=538999,Lat=5215699,[^\n]*,[0-9.]+ km/h\n.*"));
    }
}
