package game.KRT;

import static org.junit.Assert.*;

import game.DataStore;
import game.DeviceInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import math.CelestialPosition;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystem;

/** The polyline sketch saved through FileConnection as CSV and as DXF. */
public class PolylineExportTest {

    @Test
    public void sketchIsWrittenAsCsvAndDxf() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { MapCanvasTest.DeviceMidlet.class.getName() });
        DataStore.initStores();
        // MicroEmulator's FileConnection, rooted in a temporary folder with one root "c/"
        File root = Files.createTempDirectory("sketch").toFile();
        new File(root, "c").mkdir();
        Map<String, String> params = new HashMap<String, String>();
        params.put("fsRoot", root.getAbsolutePath());
        new FileSystem().registerImplementation(params);
        DeviceInfo.fileApiFlag = true;

        PolylineEditor sketch = new PolylineEditor();
        CelestialPosition a = new CelestialPosition();
        a.setOffsets(136776600, 455837680);
        CelestialPosition b = new CelestialPosition();
        b.setOffsets(136864600, 455837680);
        sketch.addPoint(a, 0, true);
        sketch.addPoint(b, 0, false);

        sketch.setFile("c/sketch", 3);
        assertEquals(1, sketch.saveFile());
        String csv = new String(Files.readAllBytes(new File(root, "c/sketch.csv").toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("1,0,2,136776.600000,455837.680000,136864.600000,455837.680000"));

        sketch.setFile("c/sketch", 0);
        assertEquals(1, sketch.saveFile());
        String dxf = new String(Files.readAllBytes(new File(root, "c/sketch.").toPath()), "UTF-8");
        assertTrue(dxf, dxf.indexOf("ENTITIES") > 0 && dxf.indexOf("136864.600000") > 0);
    }
}
