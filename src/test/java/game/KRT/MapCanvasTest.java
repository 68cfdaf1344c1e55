/*
 * Starts a headless emulated device and sets the canvas and map area to 240 by 320 pixels. It then
 * serves one map reply from an HttpServer on loopback. The test builds MapCanvas's overview query
 * and runs a Connection directly on the test thread, with MapCanvas as its listener. It checks the
 * query sent, the map type and the layer read from the reply's text part, and the pixel-to-map
 * conversions over the vector payloads that follow it. DataStore.initStores runs only after the
 * device is up.
 */
package game.KRT;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import game.DataStore;
import game.DeviceInfo;
import game.IO.Connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** A map server reply on 127.0.0.1 read by MapCanvas into its map and layers. */
public class MapCanvasTest {
    private static HttpServer server;
    /**
     * Written on the server thread and read by the test's assertion, hence volatile.
     */
    private static volatile String query;

    // the MIDlet the headless device starts, for the record stores and images the map uses
    public static class DeviceMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** The vector payload: bounds, pixel size, scale, then shapes of (kind, colour, label, points). */
    static byte[] payload(int minX, int maxY, int maxX, int minY, int[][] lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bounds go in the order left, top (maxY), right, bottom (minY), each as a 32-bit int.
        out.writeInt(minX);
        out.writeInt(maxY);
        out.writeInt(maxX);
        out.writeInt(minY);
        // 240 by 320 matches the canvas size set in start.
        out.writeShort(240);
        out.writeShort(320);
        out.writeShort(-1);
        out.writeShort(lines.length);
        for (int i = 0; i < lines.length; i++) {
            out.writeByte(0);
            out.writeInt(-1);
            out.writeUTF("line " + i);
            // The point count is half the array length, since each point is an x, y pair written
            // as two ints.
            out.writeShort(lines[i].length / 2);
            for (int k = 0; k < lines[i].length; k++) {
                out.writeInt(lines[i][k]);
            }
        }
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { DeviceMidlet.class.getName() });
        DeviceInfo.canvasWidth = 240;
        DeviceInfo.canvasHeight = 320;
        DeviceInfo.mapAreaWidth = 240;
        DeviceInfo.mapAreaHeight = 320;
        DataStore.initStores();

        // a WGS84 map of 0.024 x 0.032 degrees and one cable layer with a horizontal line across it
        final byte[] base = payload(538000, 5216000, 540400, 5212800, new int[0][]);
        // The line runs at y 5214400, midway between 5216000 and 5212800, from the left edge to
        // the right.
        final byte[] cable = payload(538000, 5216000, 540400, 5212800, new int[][] { {538000, 5214400, 540400, 5214400} });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/j2me/J2MEKaart.asp", new HttpHandler() {
          public void handle(HttpExchange exchange) throws java.io.IOException {
            byte[] body = new byte[4096];
            // A single read of up to 4096 bytes holds the short query; a negative count becomes an
            // empty string.
            int n = exchange.getRequestBody().read(body);
            query = new String(body, 0, Math.max(n, 0), "UTF-8");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Each descriptor names a .vec path and the byte length of its payload, and the
            // payloads follow the text in the same order. The test expects the first descriptor to
            // become the map of type 8. It expects the second to become the one layer, labelled
            // Gas:Lage druk, with ff0000, the first colour of its style line, as displayValue.
            reply.write(("0\n\n1\n0\n2\n"
                    + "/kaart/base.vec\n" + base.length + "\n-1\n8\n538000\n5216000\n540400\n5212800\n0\n0\n\n\n\n"
                    + "/kaart/gas.vec\n" + cable.length + "\n-1\n7\n538000\n5216000\n540400\n5212800\n12\n71\nGas\nLage druk\n"
                    + "1,ff0000,ffcccc,800000,3,0,2\n"
                    + "\n\n\n\n").getBytes("UTF-8"));
            reply.write(base);
            reply.write(cable);
            exchange.sendResponseHeaders(200, reply.size());
            OutputStream out = exchange.getResponseBody();
            out.write(reply.toByteArray());
            out.close();
          }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void replyBecomesTheMapWithItsLayers() {
        MapCanvas map = MapCanvas.getInstance();
        String request = map.buildOverviewQuery();
        Connection connection = new Connection("http://127.0.0.1:" + server.getAddress().getPort()
                + "/j2me/J2MEKaart.asp", request, true, map);
        // run is called directly, so the request and the listener callbacks finish on this thread
        // before the assertions.
        connection.run();

        // The query is the failure message, so a miss shows what was sent.
        assertTrue(query, query.indexOf("t=8") >= 0 && query.indexOf("w=240") >= 0);
        assertEquals(0, map.getStatus());
        assertTrue(map.isValid());
        assertEquals(8, map.getType());
        assertEquals(1, map.getLayerCount());
        Region layer = map.getLayer(0);
        assertEquals("Gas:Lage druk", layer.getLayerLabel());
        assertEquals(0xff0000, layer.displayValue);

        // the map fills the canvas, so its corners are the canvas corners
        assertEquals(538000, map.screenToMapX(0));
        assertEquals(5216000, map.screenToMapY(0));
        // 2400 units across 240 pixels is 10 units per pixel, so 539200, which is 1200 units right
        // of 538000, is pixel 120.
        assertEquals(120, map.toScreenX(539200));
        // 3200 units down 320 pixels is also 10 per pixel, and 5216000 - 5214400 = 1600 units, so
        // pixel 160.
        assertEquals(160, map.toScreenY(5214400));
    }
}
