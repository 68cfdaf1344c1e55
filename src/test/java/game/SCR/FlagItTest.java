package game.SCR;

import static org.junit.Assert.assertTrue;

import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.UI.MenuItem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/**
 * "Where am I?" flags the place found (first kind of the flag menu, OK on its details form); "Send
 * flag-it queue" sends it to J2MESetAddr.asp, which the stand-in keeps in addresses.txt.
 */
public class FlagItTest {
    @Test(timeout = 30000)
    public void flaggedPlaceIsSent() throws Exception {
        Phone.startWithServer();
        AddressScreen screen = Navigator.getActiveMapScreen();
        Place here = new Place();
        here.name = "Langestraat 120, Amersfoort";
        here.position.set(538999, 5215699);
        Method found = AddressScreen.class.getDeclaredMethod("setNextAddress", Place.class, GpsStatus.class);
        found.setAccessible(true);
        found.invoke(screen, here, null);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        screen.sendFlagQueue();

        File stored = Phone.data.resolve("addresses.txt").toFile();
        String text = "";
        while (text.indexOf("Langestraat") < 0) {
            Thread.sleep(100);
            text = stored.exists() ? new String(Files.readAllBytes(stored.toPath()), "UTF-8") : "";
        }
        assertTrue(text, text.indexOf("&sc=6009") > 0);
    }
}
