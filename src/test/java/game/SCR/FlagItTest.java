package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.CMidlet;
import game.DataStore;
import game.Navigator;
import game.Phone;
import game.StringManager;
import game.ADR.Place;
import game.GPS.GpsStatus;
import game.UI.Form2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "Where am I?" flags the place found (first kind of the flag menu, OK on its details form); "Send
 * flag-it queue" sends it to J2MESetAddr.asp, which the stand-in keeps in addresses.txt, with the
 * place's address, once. The owner form of the start came first; the program goes on after the flag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlagItTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startWithServer();
    }

    private static Object field(AddressScreen screen, String name) throws Exception {
        Field field = AddressScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    @Test(timeout = 30000)
    public void aFlaggedPlaceIsSentOnce() throws Exception {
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
        while (field(screen, "sendRequest2") != null)
            Thread.sleep(100);
        screen.sendFlagQueue();
        while (field(screen, "sendRequest2") != null)
            Thread.sleep(100);
        text = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
        assertEquals(text, text.indexOf("&sc=6009"), text.lastIndexOf("&sc=6009"));
    }

    /** "Flag on the route" without a route: after the notice's OK the details form answers again. */
    @Test(timeout = 30000)
    public void bNoRouteNoticeGoesBackToTheDetails() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        Method found = AddressScreen.class.getDeclaredMethod("setNextAddress", Place.class, GpsStatus.class);
        found.setAccessible(true);
        found.invoke(screen, new Place(), null);
        ((ListMenu) field(screen, "dialCommand")).selectById(6012);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        screen.onAction((TextField2) field(screen, "alertPanel"), 22);
        screen.accept(new MenuItem(4));
        assertEquals(StringManager.getText(843), Navigator.getHomeScreen().toString());
    }

    /** Cancel on the GPS wait of "Where am I?" ends the wait: a GPS update then shows nothing. */
    @Test(timeout = 30000)
    public void cCancelledGpsWaitEnds() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        DataStore.hasQuery = true;
        screen.start(12, 28);
        screen.onAction((TextField2) field(screen, "alertPanel"), 21);
        screen.refreshLocation(true);
        assertEquals(StringManager.getText(80), Navigator.getHomeScreen().toString());
        Navigator.showTripDetails(0, 6);
        assertEquals(StringManager.getText(236), Navigator.getHomeScreen().toString());
    }

    /** A GPS update without a fix during that wait shows a notice; "Navigate to address" then shows the wait again, and its Cancel ends it. */
    @Test(timeout = 30000)
    public void dGpsWaitShownAgain() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        screen.start(12, 28);
        screen.refreshLocation(true);
        assertEquals(StringManager.getText(192), Navigator.getHomeScreen().toString());
        Navigator.showTripDetails(0, 6);
        TextField2 wait = (TextField2) Navigator.getHomeScreen();
        assertTrue(wait.toString().startsWith(StringManager.getText(351)));
        Method command = TextField2.class.getDeclaredMethod("handleCommand", int.class);
        command.setAccessible(true);
        command.invoke(wait, 21);
        assertEquals(StringManager.getText(80), Navigator.getHomeScreen().toString());
    }
}
