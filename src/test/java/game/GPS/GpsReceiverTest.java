/*
 * Feeds NMEA text to a GpsReceiver through an in-memory stream and checks the GpsStatus it fills,
 * reading one sentence with each readSentence and isValidSentence pair. The tests cover GGA, GSA,
 * GSV, RMC and VTG sentences, the way VTG speed takes priority over RMC speed, and a checksum
 * mismatch that leaves the status untouched.
 */
package game.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GpsReceiverTest {

   /**
    * The receiver gets null where the other code passes a URL, and its input stream is replaced,
    * so sentences come from the string instead of a device.
    */
   private static GpsReceiver receiverFor(String sentences, GpsStatus status) {
      GpsReceiver receiver = new GpsReceiver(null, status);
      receiver.input = new ByteArrayInputStream(sentences.getBytes());
      return receiver;
   }

   // reads one line and parses it into the status, as runLoop does
   private static boolean next(GpsReceiver receiver) {
      assertTrue(receiver.readSentence());
      return receiver.isValidSentence();
   }

   @Test
   public void sentencesFillTheStatus() {
      GpsStatus status = new GpsStatus();
      GpsReceiver receiver = receiverFor(
            "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n"
            + "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75\r\n"
            + "$GPGSV,2,2,08,04,70,000,50,05,61,090,49,09,30,270,38,24,12,180,40*7D\r\n"
            + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n", status);

      // Each of the five lines must parse as valid, and the status values checked below build up
      // across them.
      for (int i = 0; i < 5; i++) {
         assertTrue(next(receiver));
      }

      // GGA: satellites used and altitude in mm
      assertEquals(8, status.satellitesUsed);
      assertEquals(545400, status.altitude);
      // GSA: fix type, used satellites, PDOP/HDOP/VDOP
      assertEquals(3, status.fixType);
      // Empty GSA fields keep their slots: 04,05,,09,12,,,24 puts 24 at index 7, not at index 4.
      assertEquals(4, status.usedSatellitePrns[0]);
      assertEquals(24, status.usedSatellitePrns[7]);
      // Dilution values are scaled by 1000: 2.5 gives 2500, 1.3 gives 1300 and 2.1 gives 2100.
      assertEquals(2500, status.pdop);
      assertEquals(1300, status.hdop);
      assertEquals(2100, status.vdop);
      // GSV: eight satellites in view over two messages
      assertEquals(8, status.satellitesInView);
      // Index 2 is the third satellite of the first GSV message; its elevation 07 and azimuth 344
      // are scaled by 100 to 700 and 34400.
      assertEquals(12, status.satellites[2].prn);
      assertEquals(700, status.satellites[2].elevation);
      assertEquals(34400, status.satellites[2].azimuth);
      assertEquals(24, status.satellites[7].prn);
      // The signal is the sum of the SNRs of all eight satellites across both GSV messages.
      assertEquals(46 + 41 + 39 + 45 + 50 + 49 + 38 + 40, status.signal);
      // RMC: active fix, position, knots to m/h, course, UTC time
      assertTrue(status.active);
      assertEquals(4811728, status.position.getLat());
      assertEquals(1151666, status.position.getLon());
      // 22.4 knots scaled by 1000 gives 22400, and times 1852 m per nautical mile over 1000 that
      // gives 41484 m/h.
      assertEquals(22400 * 1852 / 1000, status.speed);
      // The course of 084.4 degrees scaled by 100 gives 8440.
      assertEquals(8440, status.rawCourse);
      // The date field 230394 is day, month, year; it comes back as yyyymmdd, with 94 read as
      // 1994.
      assertEquals(19940323, status.clock.toDateInt());
      assertEquals(123519, status.clock.toTimeInt());
   }

   @Test
   public void vtgSpeedWinsOverRmc() {
      GpsStatus status = new GpsStatus();
      GpsReceiver receiver = receiverFor(
            "$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48\r\n"
            + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n", status);

      assertTrue(next(receiver));
      // VTG's km/h field 010.2 gives 10200 m/h; the RMC that follows would give 41484 but must
      // leave 10200 in place.
      assertEquals(10200, status.speed);
      assertTrue(next(receiver));
      assertEquals(10200, status.speed);
   }

   @Test
   public void badChecksumIsRejected() {
      GpsStatus status = new GpsStatus();
      GpsReceiver receiver = receiverFor(
            "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6B\r\n", status);

      // This sentence differs from the valid RMC only in its checksum (6B instead of 6A); the line
      // is still read but rejected, and neither the active flag nor the speed is set.
      assertFalse(next(receiver));
      assertFalse(status.active);
      assertEquals(0, status.speed);
   }
}
