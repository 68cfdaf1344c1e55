package game.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import game.CMidlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * An address search through the server, as the address screen runs it: the town list, the street
 * list, then the address with its house number, answered by a server on 127.0.0.1 that the JAD
 * setting AppServerUrl points at.
 */
public class AddressSearchTest {
    private static final CountDownLatch started = new CountDownLatch(1);
    private static HttpServer server;
    private static final StringBuffer requests = new StringBuffer();

    // The device's MIDlet: only the program's instance, which the requests take the server from.
    public static class Device extends CMidlet {
        public void startApp() {
            CMidlet.instance = this;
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
        server.createContext("/j2me/J2MEAdres.asp", exchange -> {
            String query = new String(readAll(exchange.getRequestBody()), "UTF-8");
            synchronized (requests) {
                requests.append(query).append('\n');
            }
            if (query.startsWith("c=12&")) {
                // state 10, flags, count, then code, town, municipality, its kind, district, its kind
                answer(exchange, "0\n\n10\n0\n2\n344\nUtrecht\nUtrecht\n1\n\n0\n345\nUtrecht\nUtrecht\n1\nOost\n2\n");
            } else if (query.startsWith("c=40&")) {
                // state 20, flags, count, then street, area, code, info
                answer(exchange, "0\n\n20\n0\n1\nDomplein\nBinnenstad\n7\n\n");
            } else {
                // state 30, kind, count, the address record, then three code/level pairs
                answer(exchange, "0\n\n30\n2\n1\n344\n9\nUtrecht\nDomplein\nBinnenstad\n9\n\n3512JE\n"
                        + "512345\n5209876\n0\n0\n1\n2\n0\n0\n0\n0\n");
            }
        });
        server.start();
        File jad = File.createTempFile("search", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("AppServerUrl: http://127.0.0.1:" + server.getAddress().getPort() + "\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), Device.class.getName() });
        started.await(10, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void waitFor(AddressSearch search, int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            int status = type == 12 ? search.placesStatus : (type == 22 ? search.streetsStatus : search.addressStatus);
            if (status != -1) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void townStreetAndHouseNumberBecomeTheAddress() throws Exception {
        AddressSearch search = AddressSearch.getInstance();
        search.setCountryCode(31);

        search.fetchPlaces("Utr");
        waitFor(search, 12);
        assertTrue(search.placesMessage, search.isPlacesCurrent("Utr"));
        assertEquals(2, search.placeNames.length);
        assertEquals("Oost", search.areaNames[1]);
        // two entries of one town in different districts form one group
        assertEquals(0, search.placeGroups[1]);
        search.selectPlace(search.placeNames[0], search.placeCodes[0], 9, 0);
        search.selectArea(0);
        search.setHouseText("9");

        search.fetchStreets("Dom");
        waitFor(search, 22);
        assertTrue(search.streetsMessage, search.isStreetsCurrent("Dom"));
        search.selectStreet(search.streetNames[0], 0);
        search.setStreetArea(search.streetAreas[0]);

        search.fetchDetails();
        waitFor(search, 30);
        assertEquals(search.addressMessage, 0, search.addressStatus);
        assertTrue(search.isAddressCurrent());
        assertEquals("Utrecht", search.title);
        assertEquals(344, search.priority);
        assertEquals("Domplein", search.description);
        assertEquals("Binnenstad", search.notes);
        assertEquals("9", search.sortKey);
        assertEquals("3512JE", search.zipCode);
        assertEquals(512345, search.position.getLon());
        assertEquals(5209876, search.position.getLat());
        assertEquals("Domplein 9, Utrecht", search.getLocationText());

        String sent = requests.toString();
        assertTrue(sent, sent.indexOf("c=12&ap=Utr&ac=31&") >= 0);
        assertTrue(sent, sent.indexOf("c=40&as=Dom&ap=Utrecht&") >= 0);
        assertTrue(sent, sent.indexOf("c=30&as=Domplein&asca=Binnenstad&ap=Utrecht&") >= 0);
        assertTrue(sent, sent.indexOf("&ah=9") >= 0);
    }
}
