/*
 * Draws a two-point sketch on the map and checks both files the export writes. The map's overview
 * is first fetched synchronously from the server. Key presses on the trip screen then set points
 * on either side of a pan and start the export, and the files are found under the temporary home.
 */
package game.SCR;

import static org.junit.Assert.assertTrue;

import game.DeviceInfo;
import game.Navigator;
import game.Phone;
import game.IO.Connection;
import game.KRT.MapCanvas;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import server.WebServer;

/** The map screen's sketch: 2 sets a point at the map centre, # writes the sketch as CSV and DXF through FileConnection. */
public class SketchExportTest {

    @Test(timeout = 30000)
    public void sketchIsWrittenAsCsvAndDxf() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        WebServer server = Phone.startWithServer("--impl", "org.microemu.cldc.file.FileSystem");
        DeviceInfo.fileApiFlag = true;
        DeviceInfo.canvasWidth = DeviceInfo.mapAreaWidth = 240;
        DeviceInfo.canvasHeight = DeviceInfo.mapAreaHeight = 320;
        MapCanvas map = MapCanvas.getInstance();
        // run() is called directly, so the overview answer is handled before any of the keys below
        // are sent.
        new Connection("http://127.0.0.1:" + server.port() + "/j2me/J2MEKaart.asp", map.buildOverviewQuery(), true, map).run();

        ItemRenderer screen = Navigator.getTripScreen();
        screen.onKeyEvent('2', false);
        // Panning between the two presses puts the second point at a different map centre.
        map.setPan(-40, 0);
        screen.onKeyEvent('2', false);
        screen.onKeyEvent('#', false);

        File csv = FavoritesExportTest.find(home, "_sketch.csv");
        assertTrue(String.valueOf(csv), csv != null);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("1,0,2,"));
        File dxf = new File(csv.getPath().replace(".csv", "."));
        assertTrue(new String(Files.readAllBytes(dxf.toPath()), "UTF-8").indexOf("ENTITIES") > 0);
    }
}
