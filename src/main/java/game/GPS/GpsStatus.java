/*
 * Holds one snapshot of a location receiver's status and derives from it the texts, signal level
 * and query parameters that other code shows or sends. Whether a fix counts depends on state,
 * active, fixValid and how long ago lastUpdate was set, measured against TextUtil.currentTimeInt.
 * Courses are kept as 9000 minus the angle, so setCourse and update write the stored form and
 * courseAngle, filteredCourseAngle and appendQuery turn it back. update copies rawCourse into
 * course, and into filteredCourse only when the status is usable and moving. copyState copies
 * every field but the three positions and a few flags, and copyTo adds the positions.
 */
package game.GPS;

import game.ADR.Place;
import game.DataStore;
import game.DateTime;
import game.IO.Connection;
import game.StringManager;
import game.TextUtil;
import math.CelestialPosition;
import math.GeoPoint;

/**
 * Holds one receiver status: fix state, clock, speed, the stored course pair and several
 * positions. The copy constructor and copyTo give a second instance its own positions.
 */
public final class GpsStatus {
   /**
    * Twelve slots; copyState copies the slot references, so two statuses share the same
    * SatelliteSlot objects.
    */
   public SatelliteSlot[] satellites = new SatelliteSlot[12];
   public int fixType;
   public int state = 0;
   public String label;
   public DateTime clock = new DateTime();
   public int speed;
   public int providerState;
   /**
    * Stored as 9000 minus the angle; read it through courseAngle.
    */
   public int course;
   public int locationMethod;
   public boolean updated;
   public CelestialPosition velocity = new CelestialPosition();
   public boolean active;
   public boolean timeSet;
   public int satellitesUsed;
   public int pdop;
   public Place dataListener;
   public int hdop;
   public int altitude;
   /**
    * Compared with TextUtil.currentTimeInt: a gap of 10000 makes the fix degraded, 20000 makes it
    * timed out.
    */
   public int lastUpdate;
   public int timeSinceFix;
   public boolean hasCourse = true;
   public boolean hasAltitude = true;
   public boolean hasSpeed = true;
   public int vdop;
   public CelestialPosition startPosition = new CelestialPosition();
   public CelestialPosition previousPosition = new CelestialPosition();
   public boolean pendingFix;
   public CelestialPosition position = new CelestialPosition();
   public int mark;
   public int[] usedSatellitePrns = new int[12];
   public boolean locked;
   /**
    * Follows course only while usable and faster than 800 or with no speed known; formatCourse and
    * appendQuery read this value.
    */
   public int filteredCourse;
   public int rawCourse;
   public boolean simulated;
   public int satellitesInView;
   public int signal;
   public boolean valid;
   public DateTime fixTime;
   public boolean fixValid;
   public boolean timeValid;
   public CelestialPosition trail = new CelestialPosition();

   /**
    * Copies the point into position, then reset(true) marks an active 3D fix in state 2 with 12
    * satellites, so a status built this way is usable at once; the clock is set to now.
    */
   public GpsStatus(GeoPoint point) {
      point.emitTo(this.position);
      this.reset(true);
      this.setTime(DateTime.nowMillis());
   }

   /**
    * A null source leaves every field at its default.
    */
   public GpsStatus(GpsStatus source) {
      if (source != null) {
         source.copyTo(this);
      }
   }

   public GpsStatus() {
   }

   /**
    * Example: fixValid true and fixType 1 gives false unless simulated; fixType 2 or 3 gives true.
    */
   public final boolean isUsable() {
      return this.hasValidFix() && (this.fixType >= 2 || this.simulated);
   }

   /**
    * Gates the course parameter in appendQuery.
    */
   private boolean hasFullFix() {
      return this.updated && this.hasCourse;
   }

   // Both values are stored as 9000 minus the given value.
   public final void setCourse(int value) {
      this.course = this.filteredCourse = 9000 - value;
      this.updated = true;
   }

   /**
    * Example: setCourse(4500) stores 4500 and this returns 4500; setCourse(0) stores 9000 and this
    * returns 0.
    */
   public final int courseAngle() {
      return 9000 - this.course;
   }

   /**
    * Shows the stored values scaled by 100, not courseAngle. Compact output is "-" below speed
    * 1500, else the filtered course with no decimals; full output shows course and, in
    * parentheses, the filtered course, each with two decimals.
    */
   public final String formatCourse(boolean compact) {
      if (!this.hasCourse) {
         return "n/a";
      } else {
         return compact && this.speed < 1500 ? "-"
               : (compact ? TextUtil.formatDecimal(this.filteredCourse, 100, 0) + "°"
                     : TextUtil.formatDecimal(this.course, 100, 2) + "° ("
                           + TextUtil.formatDecimal(this.filteredCourse, 100, 2) + "°)");
      }
   }

   public final String formatAltitude(boolean compact) {
      if (!this.hasAltitude) {
         return "n/a";
      } else {
         // Scaled by 1000: three decimals in full form, none in compact form.
         return TextUtil.formatDecimal(this.altitude, 1000, compact ? 0 : 3) + " m";
      }
   }

   private int filteredCourseAngle() {
      return 9000 - this.filteredCourse;
   }

   /**
    * Appends lt with the device's current time, gt with the receiver clock and sp with the speed,
    * cs only when hasFullFix, and x and y only when asked. Returns isUsable so the caller learns
    * whether the appended position can be relied on.
    */
   public final boolean appendQuery(boolean withPosition, StringBuffer query) {
      query.append("&lt=" + Connection.urlEncode(DateTime.now(2).toCompactDateTime()) + "&gt="
            + Connection.urlEncode(this.clock.toCompactDateTime()) + "&sp=" + this.speed);
      if (this.hasFullFix()) {
         // Integer division drops the fraction: filteredCourse -3345 gives angle 12345 and cs=123.
         query.append("&hc=1&cs=" + this.filteredCourseAngle() / 100);
      }

      if (withPosition) {
         query.append("&x=" + this.position.getLon() + "&y=" + this.position.getLat());
      }

      return this.isUsable();
   }

   /**
    * Returns 0 to 6. State 12 gives 5 without checking usability. Usable states drop to 2, 1 or 0
    * as satellitesUsed rises past 3 and 4. A usable simulated status is always 0.
    */
   public final int getSignalLevel() {
      // State 0 is the only case that gives 6.
      if (this.state == 0) {
         return 6;
      } else {
         switch(this.state) {
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 11:
            return 4;
         case 12:
            return 5;
         default:
            // Covers states 1, 2, 10 and any state above 12. Example when usable and not
            // simulated: 3 satellites gives 2, 4 gives 1, 5 or more gives 0.
            if (!this.isUsable()) {
               return 3;
            } else if (this.satellitesUsed < 4 && !this.simulated) {
               return 2;
            } else {
               return this.satellitesUsed < 5 && !this.simulated ? 1 : 0;
            }
         }
      }
   }

   public final String formatSpeed(boolean compact) {
      if (!this.hasSpeed) {
         return "n/a";
      } else {
         // Same 1500 threshold and dash as formatCourse; speed is scaled by 1000.
         return compact && this.speed < 1500 ? "-"
               : TextUtil.formatDecimal(this.speed, 1000, compact ? 0 : 3) + " km/h";
      }
   }

   /**
    * Returns null when no message is needed: a usable status in state 2, a usable state 12 that
    * has not timed out, or any unlisted state.
    */
   public final String getStatusText() {
      String text;
      switch(this.state) {
      case 1:
         text = StringManager.getText(143);
         break;
      case 12:
         if (this.isTimedOut()) {
            text = StringManager.getText(848);
            break;
         }
         // not timed out: same check as state 2
      case 2:
         if (!this.isUsable()) {
            text = StringManager.getText(143);
            break;
         }

         text = null;
         break;
      case 3:
         text = StringManager.getText(141);
         break;
      case 4:
         text = StringManager.getText(607);
         break;
      case 5:
         text = StringManager.getText(140);
         break;
      case 6:
         text = StringManager.getText(850);
         break;
      case 7:
         text = StringManager.getText(849);
         break;
      case 8:
         // The suffix depends on DataStore.gpsSource; any value but 2 gets the literal "GPS".
         if (DataStore.gpsSource == 2) {
            text = StringManager.getText(888) + ": " + StringManager.getText(879);
         } else {
            text = StringManager.getText(888) + ": " + "GPS";
         }
         break;
      case 9:
         text = StringManager.getText(142);
         break;
      case 11:
         text = StringManager.getText(142);
         break;
      default:
         text = null;
      }

      return text;
   }

   public final String formatTime() {
      // Shows "---" when the last setTime or setPosition did not set the clock.
      return this.timeSet ? this.clock.formatDateTime() + " GMT+0" : "---";
   }

   /**
    * fixValid alone is enough; otherwise the status must be active, in state 2 or 12, and updated
    * within the last 10000 units.
    */
   public final boolean hasValidFix() {
      return this.fixValid || this.active && this.isNavigating() && !this.isDegraded()
            && this.state != 1;
   }

   public final boolean isTimedOut() {
      return TextUtil.currentTimeInt() - this.lastUpdate >= 20000;
   }

   private boolean isDegraded() {
      return TextUtil.currentTimeInt() - this.lastUpdate >= 10000;
   }

   public final boolean isNavigating() {
      return this.state == 2 || this.state == 12;
   }

   /**
    * States 3 to 9; these also give signal level 4, as does state 11, which is not tracking.
    */
   public final boolean isTracking() {
      switch(this.state) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         return true;
      default:
         return false;
      }
   }

   public final boolean isGoodFix() {
      return this.satellitesUsed <= 3 && !this.simulated;
   }

   /**
    * timeSet follows whether the clock accepted the value, so formatTime shows "---" after a
    * rejected one.
    */
   public final void setTime(long millis) {
      this.timeSet = this.clock.setFromMillis(millis, 1);
   }

   /**
    * Passes both values to clock.setDateTime and records whether it succeeded.
    */
   public final void setPosition(int first, int second) {
      this.timeSet = this.clock.setDateTime(first, second);
   }

   /**
    * Used by the copy constructor; emitTo writes into the target's own position objects, which
    * stay separate from this one's.
    */
   private void copyTo(GpsStatus target) {
      this.copyState(target);
      this.startPosition.emitTo(target.startPosition);
      this.previousPosition.emitTo(target.previousPosition);
      this.position.emitTo(target.position);
   }

   /**
    * Leaves the three positions and flags such as locked, pendingFix and timeValid untouched in
    * the target; velocity, trail and clock are written into the target's own objects.
    */
   public final void copyState(GpsStatus target) {
      target.state = this.state;
      target.label = this.label;
      target.valid = this.valid;
      target.locationMethod = this.locationMethod;
      target.providerState = this.providerState;
      target.lastUpdate = this.lastUpdate;
      target.active = this.active;
      target.fixType = this.fixType;
      target.pdop = this.pdop;
      target.hdop = this.hdop;
      target.vdop = this.vdop;
      target.altitude = this.altitude;
      target.rawCourse = this.rawCourse;
      target.course = this.course;
      target.filteredCourse = this.filteredCourse;
      target.updated = this.updated;
      target.speed = this.speed;
      target.timeSinceFix = this.timeSinceFix;
      target.timeSet = this.timeSet;
      target.satellitesUsed = this.satellitesUsed;
      target.satellitesInView = this.satellitesInView;
      target.signal = this.signal;
      target.simulated = this.simulated;
      target.hasSpeed = this.hasSpeed;
      target.hasCourse = this.hasCourse;
      target.hasAltitude = this.hasAltitude;
      target.fixValid = this.fixValid;
      this.velocity.emitTo(target.velocity);
      this.trail.emitTo(target.trail);
      this.clock.copyTo(target.clock);
      // The array is replaced only when too short; a longer target keeps its extra entries beyond
      // the copied length.
      if (target.usedSatellitePrns.length < this.usedSatellitePrns.length) {
         target.usedSatellitePrns = new int[this.usedSatellitePrns.length];
      }

      int i = 0;

      while(i < this.usedSatellitePrns.length) {
         target.usedSatellitePrns[i] = this.usedSatellitePrns[i];
         ++i;
      }

      if (target.satellites.length < this.satellites.length) {
         target.satellites = new SatelliteSlot[this.satellites.length];
      }

      for(i = 0; i < this.satellites.length; ++i) {
         target.satellites[i] = this.satellites[i];
      }
   }

   /**
    * With false only active and fixValid are cleared; state, fixType and satellitesUsed keep their
    * values, so hasValidFix can still hold while state is 2 or 12.
    */
   public final void reset(boolean enable) {
      if (enable) {
         this.active = true;
         this.state = 2;
         this.fixValid = true;
         this.fixType = 3;
         this.satellitesUsed = 12;
      } else {
         this.active = false;
         this.fixValid = false;
      }
   }

   public final void update() {
      // When speed and source are both 0, the previous course is kept instead of being
      // overwritten with 0.
      if (this.speed != 0 || this.rawCourse != 0) {
         this.course = this.rawCourse;
      }

      // Example: at speed 500 with hasSpeed true, filteredCourse keeps its previous value while
      // course follows rawCourse.
      if (this.isUsable() && (this.speed > 800 || !this.hasSpeed)) {
         this.filteredCourse = this.course;
      }

      this.updated = true;
   }

   /**
    * timeSinceFix stays at its last value while the status is not usable; the difference is cast
    * to int.
    */
   public final void updateFixAge() {
      if (this.isUsable()) {
         this.timeSinceFix = (int)(DateTime.nowMillis() - this.clock.getEpochMillis());
      }

   }
}
