package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Navigator;
import game.Phone;
import game.KRT.MapCanvas;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.WidgetScreen;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.WebServer;

/**
 * The user's way to a report: the options item 858 opens the report number screen (420), report
 * 1001's feedback list (421) and one feedback's menu (422), whose "Toon kaart" loads the report
 * onto the map, where a new cable report takes it as its parent; all against the stand-in server
 * on 127.0.0.1.
 */
public class ReportFeedbackPathTest {
    private static WebServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.startWithServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object field(AddressScreen screen, String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    // Waits until the screen has moved on to the given step and shows its list in place of the
    // one shown before; a server answer moves it on the connection's thread, which sets the step
    // before it builds the list.
    private static void waitForScreen(AddressScreen screen, int id, WidgetScreen before) throws Exception {
        for (int i = 0; i < 200 && !(((Integer) field(screen, "screenId")).intValue() == id
                && Navigator.getShownScreen() != before && Navigator.getShownScreen() instanceof ListMenu); i++)
            Thread.sleep(50);
        assertEquals(id, ((Integer) field(screen, "screenId")).intValue());
    }

    @Test(timeout = 60000)
    public void optionsReachTheReportItsFeedbackAndTheMap() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        new OptionsScreen().accept(new MenuItem(858));
        waitForScreen(screen, 420, before);
        ((ListMenu) field(screen, "reportNumberInput")).setFilterText("1001");
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 421, before);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 422, before);

        screen.accept(new MenuItem(19205));
        // the report this "Toon kaart" loads, not one an earlier test left on the map
        game.ADR.DamageReport loading = game.ADR.FeedbackClient.getInstance().message;
        for (int i = 0; i < 200 && MapCanvas.getInstance().getReport() != loading; i++)
            Thread.sleep(50);
        assertEquals("Utrecht/Binnenstad/1001", MapCanvas.getInstance().getReport().pathSpec);

        // a cable report started from the map belongs to the report shown there
        java.lang.reflect.Method start = AddressScreen.class.getDeclaredMethod("startFeedback", int.class);
        start.setAccessible(true);
        start.invoke(screen, Integer.valueOf(2));
        assertEquals(MapCanvas.getInstance().getReport(), ((game.ADR.DamageReport) field(screen, "draft")).parent);
    }

    // A new cable report on the report shown on the map: an unmapped cable (kind 3) of the
    // checked types, confirmed, is saved by the stand-in server as a new feedback entry.
    @Test(timeout = 60000)
    public void aNewCableReportIsSavedToTheServer() throws Exception {
        game.ADR.FeedbackClient.getInstance().loadMessage("1001");
        for (int i = 0; i < 200 && MapCanvas.getInstance().getReport() == null; i++)
            Thread.sleep(50);
        AddressScreen screen = Navigator.getActiveMapScreen();
        java.lang.reflect.Method start = AddressScreen.class.getDeclaredMethod("startFeedback", int.class);
        start.setAccessible(true);
        start.invoke(screen, Integer.valueOf(3));
        screen.accept(new MenuItem(4));
        screen.onAction((game.UI.TextField2) field(screen, "alertPanel"), 22);

        java.io.File saved = Phone.data.resolve("reports/1001/feedback/1001-2.txt").toFile();
        for (int i = 0; i < 200 && !saved.exists(); i++)
            Thread.sleep(50);
        java.util.Properties entry = new java.util.Properties();
        entry.load(new java.io.FileInputStream(saved));
        assertEquals("3", entry.getProperty("kind"));
        assertEquals("Buisleiding", entry.getProperty("note"));
        assertEquals("Utrecht/Binnenstad/1001", entry.getProperty("parent"));
    }

    // Without a report on the map a cable report is not sent: the user is told so (564) and
    // goes on from the "Kabel feedback" menu.
    @Test(timeout = 60000)
    public void aCableReportWithoutAReportIsNotSent() throws Exception {
        MapCanvas.getInstance().setReport(null, false);
        AddressScreen screen = Navigator.getActiveMapScreen();
        java.lang.reflect.Method start = AddressScreen.class.getDeclaredMethod("startFeedback", int.class);
        start.setAccessible(true);
        start.invoke(screen, Integer.valueOf(3));
        screen.accept(new MenuItem(4));
        screen.onAction((game.UI.TextField2) field(screen, "alertPanel"), 22);
        assertEquals(564, ((Integer) field(screen, "currentCommand")).intValue());
    }

    // An unknown number answers with a message; its OK goes back to the number entry.
    @Test(timeout = 60000)
    public void anUnknownReportNumberGoesBackToTheEntry() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        new OptionsScreen().accept(new MenuItem(858));
        waitForScreen(screen, 420, before);
        ((ListMenu) field(screen, "reportNumberInput")).setFilterText("9999");
        screen.accept(new MenuItem(4));
        for (int i = 0; i < 200 && ((Integer) field(screen, "currentCommand")).intValue() != 573; i++)
            Thread.sleep(50);
        before = Navigator.getShownScreen();
        screen.onAction((game.UI.TextField2) field(screen, "alertPanel"), 21);
        waitForScreen(screen, 420, before);
    }

    // Send option "Web" (752) asks the stand-in for its names and lists them (screen 303).
    @Test(timeout = 60000)
    public void aSendOptionListsItsNames() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(752));
        waitForScreen(screen, 303, before);
        assertEquals("Schades Amersfoort", ((String[]) field(screen, "choices"))[1]);
    }

    // Cable info at position (home 239: step 7 of mode 26) at a GPS fix in central Utrecht: the
    // cable map is asked there and its cables hit at the place are listed (screen 401); at an
    // address in Amersfoort (the path of "at address" and the place menu's 901) it has none.
    @Test(timeout = 60000)
    public void cableInfoListsTheCablesAtThePlace() throws Exception {
        game.DataStore.showPipeMap = true;
        MapCanvas.getInstance().setReport(null, false);
        game.GPS.GpsStatus fix = game.GPS.GpsManager.getInstance().fix;
        fix.active = true;
        fix.state = 2;
        fix.lastUpdate = game.TextUtil.currentTimeInt();
        fix.fixType = 4;
        fix.position.setMillisPair(512130, 5209050);
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(7, 26);
        waitForScreen(screen, 401, before);

        game.ADR.Place place = new game.ADR.Place();
        place.position.set(538780, 5215610);
        java.lang.reflect.Method start = AddressScreen.class.getDeclaredMethod("startReport", game.ADR.Place.class, int.class, int.class);
        start.setAccessible(true);
        start.invoke(screen, place, Integer.valueOf(1), Integer.valueOf(26));
        for (int i = 0; i < 200 && ((Integer) field(screen, "currentCommand")).intValue() != 564; i++)
            Thread.sleep(50);
        assertEquals(0, MapCanvas.getInstance().hitCount);
    }

    // Cable info at lon/lat (as "Cable info at position" takes it), without a report on the map;
    // waits for its list of cables hit (screen 401) or none found (564). With pan set, a pan there
    // is still loading when it is asked: a slow server, as the stand-in answers nothing while it is
    // held.
    private static void cableInfoAt(AddressScreen screen, int lon, int lat, game.ADR.Place pan) throws Exception {
        game.DataStore.showPipeMap = true;
        MapCanvas.getInstance().setReport(null, false);
        game.ADR.Place place = new game.ADR.Place();
        place.position.set(lon, lat);
        Field id = AddressScreen.class.getDeclaredField("screenId");
        id.setAccessible(true);
        id.setInt(screen, 0);
        Field command = AddressScreen.class.getDeclaredField("currentCommand");
        command.setAccessible(true);
        command.setInt(screen, 0);
        Field cables = AddressScreen.class.getDeclaredField("cableMenu");
        cables.setAccessible(true);
        cables.set(screen, null);
        java.lang.reflect.Method start = AddressScreen.class.getDeclaredMethod("startReport", game.ADR.Place.class, int.class, int.class);
        start.setAccessible(true);
        MapCanvas map = MapCanvas.getInstance();
        synchronized (server) {
            if (pan != null)
                map.moveTo(pan.position.getXAt(map.useAltCoordinates()), pan.position.getYAt(map.useAltCoordinates()));
            start.invoke(screen, place, Integer.valueOf(1), Integer.valueOf(26));
        }
        // the list is shown once it is built (showCableList sets the step first); a new one each time
        for (int i = 0; i < 200 && !(cables.get(screen) != null && Navigator.getShownScreen() == cables.get(screen))
                && command.getInt(screen) != 564; i++)
            Thread.sleep(50);
    }

    // Oudegracht 156 gives the same answer with the map left zoomed out (at zoom 2 both cables are
    // within the hit distance), asked while a pan in Amersfoort is still loading: that load ends,
    // and the place is shown at the scale a loaded report is shown at and hit-tested on its own map.
    @Test(timeout = 60000)
    public void cableInfoDoesNotDependOnTheZoomTheMapWasLeftAt() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        MapCanvas map = MapCanvas.getInstance();
        cableInfoAt(screen, 512106, 5209076, null);
        map.moveTo(map.getCurrent().left, map.getCurrent().bottom, 2);
        for (int i = 0; i < 200 && map.isBusy(); i++)
            Thread.sleep(50);
        game.ADR.Place amersfoort = new game.ADR.Place();
        amersfoort.position.set(538780, 5215610);
        cableInfoAt(screen, 512106, 5209076, amersfoort);
        assertEquals(1, map.hitCount);
    }

    // Cable info asked again at a place without cables: the map answers from its cache, and
    // "none found" comes over the map, not under it, though the display's thread is quicker than
    // the one that asked (here a screen that is slow to leave).
    @Test(timeout = 60000)
    public void cableInfoAskedAgainIsToldOverTheMap() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        cableInfoAt(screen, 538780, 5215610, null);
        final Thread asking = Thread.currentThread();
        Navigator.showScreen(new WidgetScreen() {
            protected void onLayoutDone() {
                try {
                    Thread.sleep(Thread.currentThread() == asking ? 500 : 0);
                } catch (InterruptedException e) {
                }
            }
        });
        cableInfoAt(screen, 538780, 5215610, null);
        Thread.sleep(1000);
        assertTrue(String.valueOf(Navigator.getShownScreen()), Navigator.getShownScreen() instanceof game.UI.TextField2);
    }

    // With Pipes switched off (only Cables picked in the layer menu), Domplein 1 lists the cable
    // alone, though the pipe was hit just before where they cross.
    @Test(timeout = 60000)
    public void aLayerSwitchedOffIsNotListed() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        MapCanvas map = MapCanvas.getInstance();
        cableInfoAt(screen, 512033, 5209100, null);
        MenuItem cables = new MenuItem(100);
        for (int i = 0; i < map.getLayerCount(); i++)
            if ("Net Cables".equals(map.getLayers()[i].getFullLabel()))
                cables.data = map.getLayers()[i];
        Navigator.getTripScreen().accept(cables);
        cableInfoAt(screen, 512130, 5209050, null);
        map.overrideMode = 1;
        assertEquals(1, map.hitCount);
    }

    // Two cables hit where they cross: the one picked, then "Kabel feedback" and a kind, is the
    // cable the report is on (not the list again).
    @Test(timeout = 60000)
    public void thePickedCableIsKeptForTheReport() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        cableInfoAt(screen, 512033, 5209100, null);
        ListMenu cables = (ListMenu) field(screen, "cableMenu");
        cables.selectById(6101);
        Object picked = cables.getSelectedItem().data;
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(19011));
        assertEquals(picked, ((game.ADR.DamageReport) field(screen, "draft")).symbol);
    }
}
