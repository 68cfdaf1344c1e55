package game.SCR;

import static org.junit.Assert.assertTrue;

import game.CMidlet;
import game.DataStore;
import game.Navigator;
import game.Phone;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.UI.Form2;
import game.UI.MenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/**
 * "Where am I?" flags the place found (first kind of the flag menu, OK on its details form); "Send
 * flag-it queue" sends it to J2MESetAddr.asp, which the stand-in keeps in addresses.txt, with the
 * place's address. The owner form of the start came first; the program goes on after the flag.
 */
public class FlagItTest {
    @Test(timeout = 30000)
    public void flaggedPlaceIsSent() throws Exception {
        Phone.startWithServer();
        AddressScreen screen = Navigator.getActiveMapScreen();
        DataStore.settings = new Place();
        screen.dispatchAction(2);
        Field form = AddressScreen.class.getDeclaredField("ownerInfoMenu");
        form.setAccessible(true);
        ((Form2) form.get(screen)).setItemText(102, "me@x.nl");
        screen.accept(new MenuItem(4));
        Place here = new Place();
        here.name = "Langestraat 120, Amersfoort";
        here.description = "Langestraat";
        here.sortKey = "120";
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
        assertTrue(text, text.indexOf("&sc=6009") > 0 && text.indexOf("&as=Langestraat&ah=120") > 0);
        assertTrue(CMidlet.instance != null);
    }
}
