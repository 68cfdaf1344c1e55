/*
 * Runs BlueCove's emulator in-process with two stacks: one on a separate thread serving a GPS
 * device that replays a temporary NMEA file, and one bound to the test thread. One test lets
 * GpsManager's search find the device and checks its name and category. The other looks up the
 * device's service URL and runs a BluetoothGpsReceiver probe on it, which must read the fix from
 * the file. Setup must finish before either test runs, and the device is closed before the
 * in-process server stops.
 */
package game.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.DeviceInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import emu.BtGpsDevice;

// BlueCove's emulator in this JVM, with the GPS device stand-in on a stack of its own.
public class BluetoothSearchTest {
   private static final String GPS_ADDRESS = "0B10000000F1";
   private static BtGpsDevice device;

   @BeforeClass
   public static void startEmulator() throws Exception {
      // Marks GPS as available for the code under test before any search runs.
      DeviceInfo.gpsAvailable = true;
      File nmea = File.createTempFile("gps", ".nmea");
      nmea.deleteOnExit();
      FileWriter out = new FileWriter(nmea);
      // The file holds one GGA and one RMC sentence; the GGA altitude of 545.4 m is what the probe
      // test expects as 545400.
      out.write("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n");
      out.close();

      // The stack choice and the emulator properties are set before the in-process server starts
      // and before any stack is created.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emulator.properties", new File("stubs/bluecove.emulator.properties").getAbsolutePath());
      EmulatorTestsHelper.startInProcessServer();
      // Set only while the device's stack starts, so that stack gets the fixed address the probe
      // test connects to.
      System.setProperty("bluecove.deviceAddress", GPS_ADDRESS);
      final String path = nmea.getPath();
      final Object ready = new Object();
      // The monitor is held while the stack starts, so the runnable's notifyAll cannot run until
      // ready.wait below releases it, and the signal cannot be missed.
      synchronized (ready) {
         EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
               try {
                  device = new BtGpsDevice(path, "NMEA GPS");
               } catch (Exception e) {
                  throw new RuntimeException(e);
               } finally {
                  synchronized (ready) {
                     ready.notifyAll();
                  }
               }
               // run is called after the notify, on the emulator stack's own thread, and serves
               // the device from there.
               device.run();
            }
         });
         // Waits at most ten seconds, after which setup goes on whether or not the device was
         // built.
         ready.wait(10000);
      }
      // Cleared before this thread's stack is set up below, so only the device's stack was created
      // with the fixed address.
      System.getProperties().remove("bluecove.deviceAddress");
      // this thread's stack; BlueCove does not hand it on to threads this thread starts
      EmulatorTestsHelper.useThreadLocalEmulator();
   }

   @AfterClass
   public static void stopEmulator() throws Exception {
      // The device is closed first, while the server it runs against is still up.
      device.close();
      EmulatorTestsHelper.stopInProcessServer();
   }

   @Test
   public void searchFindsTheGpsDevice() throws Exception {
      GpsManager manager = GpsManager.getInstance();
      // the result list startScan opens before the search steps run
      Field field = GpsManager.class.getDeclaredField("results");
      field.setAccessible(true);
      Vector results = new Vector();
      field.set(manager, results);

      // initialize must return 0 before the polling below begins.
      assertEquals(0, GpsManager.getHelper().initialize());

      // Polls every 100 ms, at most 200 times, so for up to 20 seconds, until the search adds a
      // device.
      for (int i = 0; i < 200 && results.isEmpty(); i++) {
         Thread.sleep(100);
      }
      assertEquals(1, results.size());
      BluetoothDevice found = (BluetoothDevice) results.elementAt(0);
      assertEquals("NMEA GPS", found.getDisplayName());
      // class 0x1F00 is probed on the first pass
      assertEquals(2, found.getCategory());
   }

   @Test
   public void probeReadsAFixFromTheDevice() throws Exception {
      String url = serviceUrl();
      // The URL must name the device's fixed address, with a channel following the colon.
      assertTrue(url, url.startsWith("btspp://" + GPS_ADDRESS + ":"));

      GpsStatus status = new GpsStatus();
      BluetoothGpsReceiver probe = new BluetoothGpsReceiver(url, status);
      // run here, on this thread's Bluetooth stack
      probe.run();

      // a valid sentence ends the probe with success
      assertTrue(status.label, probe.probeSucceeded);
      // 545.4 m from the GGA sentence in the file, times 1000, gives 545400.
      assertEquals(545400, status.altitude);
   }

   // the 0x1101 service record of the device, found as BtDeviceDiscovery finds it
   private static String serviceUrl() throws Exception {
      // Uses the discovery agent of this thread's own emulator stack, the one
      // useThreadLocalEmulator set up.
      final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      // A one-element array lets the anonymous listener hand the URL back, since it can only
      // capture final locals.
      final String[] url = new String[1];
      final Object done = new Object();
      synchronized (done) {
         // RemoteDevice's constructor is protected, so an empty anonymous subclass builds one for
         // the known address; the null attribute set asks for the default attributes.
         agent.searchServices(null, new UUID[]{new UUID(0x1101)}, new RemoteDevice(GPS_ADDRESS) { }, new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice remote, DeviceClass cod) {
            }

            public void inquiryCompleted(int discType) {
            }

            public void servicesDiscovered(int transID, ServiceRecord[] records) {
               // Only the first record is used; the URL asks for no authentication and no
               // encryption, and false means the connection does not have to be master.
               url[0] = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            }

            public void serviceSearchCompleted(int transID, int respCode) {
               // Taking the monitor here means the notify can only run once the test thread is
               // inside done.wait, because the search was started while that thread held the
               // monitor.
               synchronized (done) {
                  done.notifyAll();
               }
            }
         });
         done.wait(10000);
      }
      // Null when no record arrived within the ten seconds.
      return url[0];
   }
}
