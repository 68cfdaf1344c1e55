package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.CMidlet;
import game.DataStore;
import game.Navigator;
import game.Phone;
import game.StringManager;
import game.ADR.Place;
import game.GPS.GpsManager;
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

import server.WebServer;

/**
 * "Where am I?" flags the place found (first kind of the flag menu, OK on its details form); "Send
 * flag-it queue" sends it to J2MESetAddr.asp, which the stand-in keeps in addresses.txt, with the
 * place's address, once. The owner form of the start came first; the program goes on after the flag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlagItTest {
    private static WebServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = Phone.startWithServer();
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

    /** "Flag on the route" without a route: the notice (dialog 550) comes up, its OK shows the status screen; the place keeps its name; after the status screen's Cancel the details form left under it answers Back. */
    @Test(timeout = 30000)
    public void bNoRouteNoticeShowsTheStatus() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        screen.start(12, 28);
        Place here = new Place();
        here.name = "Langestraat 120, Amersfoort";
        Method found = AddressScreen.class.getDeclaredMethod("setNextAddress", Place.class, GpsStatus.class);
        found.setAccessible(true);
        found.invoke(screen, here, null);
        ((ListMenu) field(screen, "projectTypeMenu")).selectById(6012);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        assertEquals(StringManager.getText(843), Navigator.getShownScreen().toString());
        Method command = TextField2.class.getDeclaredMethod("handleCommand", int.class);
        command.setAccessible(true);
        command.invoke(Navigator.getShownScreen(), 20);
        assertEquals(here.name, ((Place) field(screen, "nextAddress")).name);
        assertEquals(StringManager.getText(190), Navigator.getShownScreen().toString());
        command.invoke(Navigator.getShownScreen(), 21);
        assertEquals(field(screen, "detailForm"), Navigator.getShownScreen());
        screen.accept(new MenuItem(3));
        assertTrue(field(screen, "detailForm") != Navigator.getShownScreen());
    }

    /** "Where am I?" without a GPS source asks for one; its GPS wait stays up through a GPS update without a fix, and its Cancel ends the wait: a GPS update then shows nothing. */
    @Test(timeout = 30000)
    public void cCancelledGpsWaitEnds() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        DataStore.hasQuery = false;
        screen.start(12, 28);
        assertEquals(StringManager.getText(104), Navigator.getShownScreen().toString());
        DataStore.hasQuery = true;
        screen.start(12, 28);
        screen.refreshLocation(true);
        assertTrue(Navigator.getShownScreen().toString().startsWith(StringManager.getText(351)));
        screen.onAction((TextField2) field(screen, "alertPanel"), 21);
        screen.refreshLocation(true);
        assertEquals(StringManager.getText(80), Navigator.getShownScreen().toString());
        Navigator.showTripDetails(0, 6);
        assertEquals(StringManager.getText(236), Navigator.getShownScreen().toString());
    }

    /** "Where am I?" whose fix comes during the GPS wait: the flag carries that fix's own position after the place's. */
    @Test(timeout = 30000)
    public void dFixOfTheGpsWaitKeepsItsLongitude() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        GpsStatus fix = GpsManager.getInstance().fix;
        fix.fixValid = false;
        DataStore.hasQuery = true;
        screen.start(12, 28);
        GpsManager.stopGps();
        fix.active = true;
        fix.state = 2;
        fix.lastUpdate = game.TextUtil.currentTimeInt();
        fix.fixType = 4;
        fix.position.set(512140, 5209070);
        screen.refreshLocation(true);
        while (field(screen, "extras") == null)
            Thread.sleep(100);
        ((ListMenu) field(screen, "projectTypeMenu")).selectById(6009);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        screen.sendFlagQueue();
        File stored = Phone.data.resolve("addresses.txt").toFile();
        String text = "";
        while (text.indexOf("&sc=6009") == text.lastIndexOf("&sc=6009")) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
        }
        assertTrue(text, text.endsWith("&x=512140&y=5209070\n"));
    }

    /** "Where am I?" at the same fix again after a GPS wait's Cancel (to the address search): the place is looked up again, the lookup does not stay up. */
    @Test(timeout = 30000)
    public void eSameFixAfterCancelledWaitIsLookedUp() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        GpsStatus fix = GpsManager.getInstance().fix;
        fix.active = false;
        DataStore.hasQuery = true;
        screen.start(12, 28);
        screen.onAction((TextField2) field(screen, "alertPanel"), 21);
        screen.start(12, 28);
        GpsManager.stopGps();
        fix.active = true;
        fix.lastUpdate = game.TextUtil.currentTimeInt();
        screen.refreshLocation(true);
        while (Navigator.getShownScreen().toString().startsWith(StringManager.getText(375)))
            Thread.sleep(100);
        assertEquals(StringManager.getText(702), Navigator.getShownScreen().toString());
    }

    /** One place flagged with two kinds before the queue is sent, its id that of the first flag's record: both flags are sent. */
    @Test(timeout = 30000)
    public void fTwoKindsOfOnePlaceAreBothSent() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        Place here = new Place();
        here.name = "Kamp 12, Amersfoort";
        Method found = AddressScreen.class.getDeclaredMethod("setNextAddress", Place.class, GpsStatus.class);
        found.setAccessible(true);
        found.invoke(screen, here, null);
        ((ListMenu) field(screen, "projectTypeMenu")).selectById(6007);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        here.id = ((Place) field(screen, "nextAddress")).id;
        found.invoke(screen, here, null);
        ((ListMenu) field(screen, "projectTypeMenu")).selectById(6014);
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        screen.sendFlagQueue();
        File stored = Phone.data.resolve("addresses.txt").toFile();
        String text = "";
        while (text.indexOf("&sc=6014") < 0) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
        }
        assertTrue(text, text.indexOf("Kamp_12") > 0 && text.indexOf("&sc=6007") > 0);
    }

    /** "Pending items" with the server stopped: Cancel/Retry (dialog 555); its Retry once the server is back sends each queued flag once, as its record holds it, and marks it synchronised in the queue, not among the favourites; the Flags list then shows the queue. */
    @Test(timeout = 30000)
    public void gPendingItemsGoOutOnceOnRetry() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        File stored = Phone.data.resolve("addresses.txt").toFile();
        int sent = new String(Files.readAllBytes(stored.toPath()), "UTF-8").length();
        int port = server.port();
        server.stop();
        screen.checkPending();
        assertEquals(555, field(screen, "currentCommand"));
        server = WebServer.start(port, Phone.data.toFile());
        screen.onAction((TextField2) field(screen, "alertPanel"), 24);
        String text = new String(Files.readAllBytes(stored.toPath()), "UTF-8").substring(sent);
        assertEquals(text, DataStore.countPlaces(), text.split("\n").length);
        assertTrue(text, text.indexOf("&as=Langestraat&ah=120&x=538999&y=5215699&sc=6009") > 0);
        ListMenu flags = (ListMenu) field(screen, "flagQueueList");
        assertEquals(flags, Navigator.getShownScreen());
        assertEquals(DataStore.countPlaces(), flags.getItemCount());
        DataStore queue = DataStore.newPlaceCursor();
        for (Place place; (place = queue.nextPlace()) != null;)
            assertEquals(1, place.flagsB & 1);
        DataStore favourites = DataStore.placeCursor(0);
        for (Place place; (place = favourites.nextPlace()) != null;)
            assertEquals(0, place.flagsB & 1);
    }

    /** The owner form opened from the settings after the start's e-mail-only form has all its fields. */
    @Test(timeout = 30000)
    public void hOwnerFormFromTheSettingsHasAllFields() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        screen.dispatchAction(0);
        Form2 owner = (Form2) field(screen, "ownerInfoMenu");
        assertTrue(owner.getItemText(100) != null && owner.getItemText(103) != null);
    }
}
