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
import game.ADR.AddressSearch;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.WidgetScreen;

import java.io.ByteArrayOutputStream;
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
 * An address search driven through the address screen as its lists and OK keys run it: all
 * countries, a town typed and one of its districts picked, the house number, then the town's
 * street with that number and the address, answered by a server on 127.0.0.1 (the JAD setting
 * AppServerUrl), shown with the place's options.
 */
public class AddressScreenTest {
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

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String reply) throws java.io.IOException {
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/j2me/J2MEAdres.asp", new HttpHandler() {
          public void handle(HttpExchange exchange) throws java.io.IOException {
            String query = new String(readAll(exchange.getRequestBody()), "UTF-8");
            synchronized (requests) {
                requests.append(query).append('\n');
            }
            if (query.startsWith("c=12&")) {
                answer(exchange, "0\n\n10\n0\n2\n344\nUtrecht\nUtrecht\n1\n\n0\n345\nUtrecht\nUtrecht\n1\nOost\n2\n");
            } else if (query.startsWith("c=40&")) {
                answer(exchange, "0\n\n20\n0\n1\nDomplein\nBinnenstad\n7\n\n");
            } else {
                answer(exchange, "0\n\n30\n2\n1\n344\n9\nUtrecht\nDomplein\nBinnenstad\n9\n\n3512JE\n"
                        + "512345\n5209876\n0\n0\n0\n0\n0\n0\n");
            }
          }
        });
        server.start();
        File jad = File.createTempFile("screen", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        // the program's JAD, with the server setting pointed at this test's server
        out.write(("AppStringsVersion: 00000001\nAppServerUrl: http://127.0.0.1:" + server.getAddress().getPort() + "\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), Device.class.getName() });
        started.await(10, TimeUnit.SECONDS);
        DataStore.initStores();
        StringManager.initialize();
        Navigator.createMainScreen();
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

    private static void type(AddressScreen screen, String list, String text) throws Exception {
        ((ListMenu) field(screen, list)).setFilterText(text);
        screen.accept(new MenuItem(4));
    }

    @Test(timeout = 60000)
    public void townDistrictAndHouseNumberReachThePlaceOptions() throws Exception {
        AddressScreen screen = Navigator.getActiveMapScreen();
        AddressSearch search = AddressSearch.getInstance();

        // Mode 9 shows the found place with its options; step 1 is a new address.
        WidgetScreen shown = Navigator.getShownScreen();
        screen.start(1, 9);
        waitForScreen(screen, 1, shown);
        shown = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 2, shown);

        shown = Navigator.getShownScreen();
        type(screen, "cityInput", "Utr");
        // one town in two districts: the districts are offered, the first is taken
        waitForScreen(screen, 22, shown);
        shown = Navigator.getShownScreen();
        screen.accept(new MenuItem(4));
        waitForScreen(screen, 3, shown);
        assertEquals("Utrecht", search.placeName);

        // the house number asks for the town's streets that have it; the only one is taken and
        // the address is asked for
        shown = Navigator.getShownScreen();
        type(screen, "houseInput", "9");
        waitForScreen(screen, 101, shown);

        String sent = requests.toString();
        assertTrue(sent, sent.indexOf("c=12&ap=Utr&") >= 0);
        assertTrue(sent, sent.indexOf("c=40&as=&ap=Utrecht&") >= 0 && sent.indexOf("&ah=9&") >= 0);
        assertTrue(sent, sent.indexOf("c=30&as=Domplein&") >= 0);
        // the place menu (292) is up with the found address in it
        game.ADR.Place place = ((game.ADR.Place[]) field(screen, "addressArray"))[0];
        assertEquals("Domplein 9, Utrecht", place.getLocationText());
        assertEquals("3512JE", place.zipCode);
        assertEquals(5209876, place.position.getLat());
    }
}
