package game.SCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.CMidlet;
import game.DataStore;
import game.Navigator;
import game.StringManager;
import game.ADR.Place;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.WidgetScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * A POI search as the address screen runs it: the POI entry of the search menu, the user POI
 * category (its subcategories asked of the server), all its POIs; the one found is shown with the
 * place's options. A server on 127.0.0.1 (the JAD setting AppServerUrl) answers.
 */
public class PoiSearchTest {
    private static final CountDownLatch started = new CountDownLatch(1);
    private static HttpServer server;
    private static final StringBuffer requests = new StringBuffer();

    public static class Device extends CMidlet {
        public void startApp() {
            CMidlet.instance = this;
            CMidlet.display = javax.microedition.lcdui.Display.getDisplay(this);
            started.countDown();
        }
    }

    private static void answer(HttpExchange exchange, String reply) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        StringBuffer query = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            query.append((char) c);
        }
        synchronized (requests) {
            requests.append(exchange.getRequestURI().getPath()).append('?').append(query).append('\n');
        }
        // Fuel (101) around a place: nearest first, though its town code is the higher
        if (query.toString().startsWith("mc=101&")) {
            reply = "0\n\n2\n10\n" + fuel("Near", "0,0,400,0", 999) + fuel("Far", "0,0,9000,0", 1);
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String fuel(String name, String stamp, int town) {
        return name + "\n\n101\n1\n" + stamp + "\n" + town + "\n0\nT\n\nS\n1\n\n512120\n5209000\n\n\n\n\n\n\n\n\n\n\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/j2me/J2MEGetUserPoiSubCat.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                answer(exchange, "0\n\n1\n1,Manholes\n");
            }
        });
        server.createContext("/j2me/J2MEPoi.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                answer(exchange, "0\n\n1\n10\nPut 12\nOudegracht 150, Utrecht\n9998\n0\n\n"
                        + "344\n0\nUtrecht\nBinnenstad\nOudegracht\n150\n\n512120\n5209000\nPut 12\nOudegracht 150, Utrecht\n\n\n\n\n\n\n\n\n");
            }
        });
        server.start();
        File jad = File.createTempFile("poi", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("AppStringsVersion: 00000001\nAppServerUrl: http://127.0.0.1:" + server.getAddress().getPort() + "\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), Device.class.getName() });
        started.await(10, TimeUnit.SECONDS);
        DataStore.initStores();
        StringManager.initialize();
        Navigator.createMainScreen();
        // the user POI category is offered in the category list of this build
        DataStore.devBuild = true;
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = AddressScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // Waits until the screen has moved on to the given step and shows its list in place of the
    // one shown before; a server answer moves it on the connection's thread, which sets the step
    // before it builds the list.
    private static void waitForScreen(AddressScreen screen, int id, WidgetScreen before) throws Exception {
        for (int i = 0; i < 200 && !(((Integer) field(screen, "screenId")).intValue() == id
                && Navigator.getShownScreen() != before && Navigator.getShownScreen() instanceof ListMenu); i++) {
            Thread.sleep(50);
        }
        assertEquals(id, ((Integer) field(screen, "screenId")).intValue());
    }

    @Test(timeout = 60000)
    public void theUserPoiFoundIsShownWithItsOptions() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        // mode 8 shows the place found with its options; the search menu comes first
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(0, 8);
        waitForScreen(screen, 300, before);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(725));
        waitForScreen(screen, 101, before);
        // the user POIs (9999), listed under text 415
        ((ListMenu) field(screen, "categoryMenu")).selectByLabel(StringManager.getText(415));
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        // its subcategories as the server names them, "all" first and taken: the search options;
        // the first takes all the category's POIs
        waitForScreen(screen, 111, before);
        assertTrue(((ListMenu) field(screen, "subSearchMenu")).idOfLabel("Manholes") >= 0);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 102, before);
        screen.accept(new MenuItem(288));
        for (int i = 0; i < 200 && (((Place[]) field(screen, "addressArray"))[0] == null
                || !"Put 12".equals(((Place[]) field(screen, "addressArray"))[0].name)); i++) {
            Thread.sleep(50);
        }
        String sent = requests.toString();
        assertTrue(sent, sent.indexOf("/j2me/J2MEPoi.asp?mc=9999&sc=0&") >= 0 && sent.indexOf("&all=1") >= 0);
        Place shown = ((Place[]) field(screen, "addressArray"))[0];
        assertEquals("Put 12", shown.name);
        assertEquals(101, ((Integer) field(screen, "screenId")).intValue());
    }

    @Test(timeout = 60000)
    public void allCategoriesListsEachCategoryOnce() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(0, 8);
        waitForScreen(screen, 300, before);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(725));
        waitForScreen(screen, 101, before);
        ListMenu categories = (ListMenu) field(screen, "categoryMenu");
        categories.selectByLabel(StringManager.getText(503));
        screen.accept(new MenuItem(4));
        // the full list in place of the short one: no "all" entry, each category once
        Field f = ListMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        java.util.Vector items = (java.util.Vector) f.get(categories);
        java.util.HashSet<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < items.size(); i++) {
            assertTrue(seen.add(((MenuItem) items.elementAt(i)).text));
        }
        assertTrue(seen.contains(StringManager.getText(415)) && seen.contains("Fuel"));
        assertTrue(!seen.contains(StringManager.getText(503)));
    }

    // Fuel, all its subcategories, searched around a place: the server's order with each distance;
    // the one picked is shown with the place's options
    @Test(timeout = 60000)
    public void resultsAroundAPlaceComeNearestFirstAndOpenThePlacePicked() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(0, 8);
        waitForScreen(screen, 300, before);
        screen.accept(new MenuItem(725));
        ((ListMenu) field(screen, "categoryMenu")).selectByLabel("Fuel");
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        ((game.ADR.AddressSearch) field(screen, "appState")).anchor = new Place();
        before = Navigator.getShownScreen();
        java.lang.reflect.Method search = AddressScreen.class.getDeclaredMethod("startCategorySearch");
        search.setAccessible(true);
        search.invoke(screen);
        waitForScreen(screen, 104, before);
        ListMenu results = (ListMenu) field(screen, "resultMenu");
        Field f = ListMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        String first = ((MenuItem) ((java.util.Vector) f.get(results)).elementAt(0)).text;
        assertTrue(first, first.indexOf("Near") > 0 && first.startsWith(game.TextUtil.formatDistanceShort(400)));
        results.selectIndex(0);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 101, before);
        assertEquals("Near", ((game.ADR.AddressSearch) field(screen, "appState")).detailPlace.name);
    }

    // Back from the search options goes to the subcategories, and from there to the categories
    @Test(timeout = 60000)
    public void backGoesToTheScreenBefore() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(0, 8);
        waitForScreen(screen, 300, before);
        screen.accept(new MenuItem(725));
        ((ListMenu) field(screen, "categoryMenu")).selectByLabel("Fuel");
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        assertEquals(102, ((Integer) field(screen, "screenId")).intValue());
        screen.accept(new MenuItem(3));
        assertEquals(111, ((Integer) field(screen, "screenId")).intValue());
        screen.accept(new MenuItem(3));
        assertEquals(101, ((Integer) field(screen, "screenId")).intValue());
    }

    // Fuel, all its subcategories, from the search menu up to "Search in"
    private static AddressScreen searchIn() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        WidgetScreen before = Navigator.getShownScreen();
        screen.start(0, 8);
        waitForScreen(screen, 300, before);
        screen.accept(new MenuItem(725));
        ((ListMenu) field(screen, "categoryMenu")).selectByLabel("Fuel");
        screen.accept(new MenuItem(4));
        screen.accept(new MenuItem(4));
        assertEquals(102, ((Integer) field(screen, "screenId")).intValue());
        return screen;
    }

    private static int resultCount(AddressScreen screen) throws Exception {
        Field f = ListMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        return ((java.util.Vector) f.get(field(screen, "resultMenu"))).size();
    }

    // The same search again shows its results (kept: no new request)
    @Test(timeout = 60000)
    public void theSameSearchTwiceShowsItsResults() throws Exception {
        AddressScreen screen = searchIn();
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        screen = searchIn();
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        assertEquals(2, resultCount(screen));
    }

    // "Search in" -> "Max. results" (594): the pick is checked when "Search in" opens again, and
    // the search asks the server for that many
    @Test(timeout = 60000)
    public void theMaxResultsPickedIsCheckedAndAskedFor() throws Exception {
        AddressScreen screen = searchIn();
        screen.accept(new MenuItem(8050));
        screen = searchIn();
        ListMenu counts = ((ListMenu) field(screen, "searchOptionsMenu")).getItemById(594).owner;
        assertEquals(8050, counts.getCheckedItem().id);
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        String sent = requests.toString();
        assertTrue(sent, sent.endsWith("mc=101&sc=0&mth=1&mx=50&all=1\n"));
    }

    // Back from the results goes to "Search in"
    @Test(timeout = 60000)
    public void backFromTheResultsGoesToSearchIn() throws Exception {
        AddressScreen screen = searchIn();
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        screen.accept(new MenuItem(3));
        assertEquals(102, ((Integer) field(screen, "screenId")).intValue());
    }

    // After a place-menu entry (Navigate to) a search opened anew asks "Search in" again
    @Test(timeout = 60000)
    public void aNewSearchAfterAPlaceMenuEntryAsksSearchIn() throws Exception {
        AddressScreen screen = searchIn();
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        before = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 101, before);
        screen.accept(new MenuItem(294));
        searchIn();
    }

    // "Near my position": the category's POIs around the GPS fix; without a fix, the notice
    @Test(timeout = 60000)
    public void nearMyPositionSearchesAroundTheGpsFix() throws Exception {
        AddressScreen screen = searchIn();
        game.GPS.GpsManager.stopGps();
        game.GPS.GpsStatus fix = game.GPS.GpsManager.getInstance().fix;
        fix.fixValid = false;
        screen.accept(new MenuItem(289));
        assertEquals(102, ((Integer) field(screen, "screenId")).intValue());
        fix.fixValid = true;
        fix.fixType = 4;
        fix.position.set(538999, 5215699);
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(289));
        waitForScreen(screen, 104, before);
        String sent = requests.toString();
        assertTrue(sent, sent.indexOf("mc=101&sc=0&mth=1&mx=") >= 0 && sent.endsWith("&x=538999&y=5215699\n"));
    }

    // Parking from the route's grid menu (its search mode 41) after a Fuel search is named Parking
    @Test(timeout = 60000)
    public void theGridsParkingSearchIsNamedParking() throws Exception {
        AddressScreen screen = searchIn();
        WidgetScreen before = Navigator.getShownScreen();
        screen.accept(new MenuItem(288));
        waitForScreen(screen, 104, before);
        game.GPS.GpsManager.stopGps();
        game.GPS.GpsStatus fix = game.GPS.GpsManager.getInstance().fix;
        fix.fixValid = true;
        fix.fixType = 4;
        screen.start(12, 41);
        for (int i = 0; i < 200 && !"Parking".equals(String.valueOf(Navigator.getShownScreen())); i++) {
            Thread.sleep(50);
        }
        assertEquals("Parking", String.valueOf(Navigator.getShownScreen()));
    }
}
