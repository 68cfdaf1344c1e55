/*
 * Starts a headless MicroEmulator with an empty MIDlet and waits for it to start, then builds
 * damage reports as in-memory ZIPs of stored entries and checks what DamageReport.parse returns
 * and fills in. A full report has a mlddata.mld record file, a lkidata.pda route map and a
 * ghosts.dat file. parse returns false and leaves complete false when the route map is missing,
 * and it refuses a ZIP that has no mlddata.mld.
 */
package game.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.DataStore;
import game.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** A saved damage report (a stored ZIP) read back by DamageReport through ZipEntryInput. */
public class DamageReportTest {
    /**
     * The MIDlet's startApp counts this down, so start can wait until the emulator has launched
     * it.
     */
    private static final CountDownLatch started = new CountDownLatch(1);

    public static class Device extends MIDlet {
        protected void startApp() {
            started.countDown();
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--usesystemclassloader", Device.class.getName() });
        // The await returns after at most ten seconds, whether or not startApp ran.
        started.await(10, TimeUnit.SECONDS);
        // The screen and map area are set to 240 by 320 before DataStore.initStores runs.
        DeviceInfo.canvasWidth = 240;
        DeviceInfo.canvasHeight = 320;
        DeviceInfo.mapAreaWidth = 240;
        DeviceInfo.mapAreaHeight = 320;
        DataStore.initStores();
    }

    /**
     * A STORED entry is not compressed, so ZipOutputStream needs its size, compressed size and
     * CRC-32 set before putNextEntry; without them it throws a ZipException.
     */
    private static void store(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** A route map in the vector payload format: bounds, pixel size, scale and no shapes. */
    private static byte[] routeMap() throws Exception {
        // DataOutputStream writes big-endian, and the four ints and four shorts make a 24-byte
        // payload.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(538000);
        out.writeInt(5216000);
        out.writeInt(540400);
        out.writeInt(5212800);
        // This 240 is what the first test reads back as layers[0].mapWidth.
        out.writeShort(240);
        out.writeShort(320);
        out.writeShort(-1);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    private static byte[] report(boolean withRouteMap) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Records are comma lines ending in CRLF, each led by a type number: one type-1 record
        // naming the report path, two type-108 segments and one type-301 record.
        store(zip, "mlddata.mld", ("1,0,0,Utrecht/Leidingen/melding7.mld\r\n"
                + "108,0,0,0,0,10,20,30,40\r\n108,0,0,0,0,30,40,50,60\r\n"
                + "301,0,0,0,0,53900,521400\r\n").getBytes("UTF-8"));
        // Leaving the route map out gives the incomplete report that the second test expects.
        if (withRouteMap) {
            store(zip, "lkidata.pda", routeMap());
        }
        // The type-304 record holds four corner pairs followed by two name parts, which come back
        // joined by a space as groupName.
        store(zip, "ghosts.dat", "304,0,0,0,0,100,500,300,500,300,900,100,900,Kabel,Noord\r\n".getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void savedReportIsReadBack() throws Exception {
        DamageReport report = new DamageReport();
        assertTrue(report.parse(report(true)));
        assertTrue(report.complete);
        // The expected key differs from the path in the type-1 record by a doubled slash before
        // the file name.
        assertEquals("Utrecht/Leidingen//melding7.mld", report.getKey());
        // the second cable segment starts where the first ends, so the line goes on
        assertEquals(3, report.layerStore.size());
        assertEquals(240, report.layers[0].mapWidth);
        // 200 and 400 equal the x span (300 - 100) and the y span (900 - 500) of the corners in
        // the type-304 record.
        assertEquals(200, report.gridX);
        assertEquals(400, report.gridY);
        assertEquals("Kabel Noord", report.groupName);
    }

    @Test
    public void reportWithoutRouteMapIsIncomplete() throws Exception {
        DamageReport report = new DamageReport();
        // Without lkidata.pda, parse returns false even though mlddata.mld is present.
        assertFalse(report.parse(report(false)));
        assertFalse(report.complete);
    }

    @Test
    public void reportWithoutMlddataIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        store(zip, "lkidata.pda", routeMap());
        zip.close();
        // A ZIP with only a route map and no record file makes parse return false.
        assertFalse(new DamageReport().parse(bytes.toByteArray()));
    }
}
