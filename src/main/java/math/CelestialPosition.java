/*
 * Holds a position either as longitude/latitude in millis (thousandths of the unit getLon returns)
 * or as integer grid offsets, and converts lazily between the two with fixed-point polynomials.
 * The offsetsValid and coordsValid flags record which form is current. Each setter makes one form
 * authoritative and invalidates the other, and ensureOffsets or ensureCoords rebuild the stale
 * form on the next read. Conversions pass values through static registers and FixedDecimal scratch
 * shared by every instance, so they run under sharedLock. Great-circle distance and bearing use a
 * separate scratch set under cacheLock and are cached per target.
 */
package math;

import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.ServerLink;

/**
 * Writes GeoPoint's lonMillis and latMillis fields directly; the getters here run ensureCoords
 * before returning them, so a position set through offsets is converted first.
 */
public final class CelestialPosition extends GeoPoint {
   // Reference latitude/longitude (scaled by 1e8) and their negations.
   private static final FixedDecimal negRefLat;
   private static final FixedDecimal refLat;
   private static final FixedDecimal negRefLon;
   private static final FixedDecimal refLon;
   /**
    * The two delta scales multiply offsets from the reference point before a polynomial:
    * rdDeltaScale for grid input, wgsDeltaScale for lon/lat input. The two output scales multiply
    * the summed polynomials: rdOutputScale into grid units, wgsOutputScale into millis.
    */
   private static final FixedDecimal rdDeltaScale;
   private static final FixedDecimal rdOutputScale;
   private static final FixedDecimal wgsDeltaScale;
   private static final FixedDecimal wgsOutputScale;
   // Latitude polynomial (grid to lon/lat), index = powers of dx and dy.
   private static final FixedDecimal coefK01;
   private static final FixedDecimal coefK02;
   private static final FixedDecimal coefK03;
   private static final FixedDecimal coefK04;
   private static final FixedDecimal coefK20;
   private static final FixedDecimal coefK21;
   private static final FixedDecimal coefK22;
   private static final FixedDecimal coefK23;
   private static final FixedDecimal coefK24;
   private static final FixedDecimal coefK40;
   private static final FixedDecimal coefK41;
   private static final FixedDecimal coefK42;
   // Longitude polynomial (grid to lon/lat), index = powers of dx and dy.
   private static final FixedDecimal coefL10;
   private static final FixedDecimal coefL11;
   private static final FixedDecimal coefL12;
   private static final FixedDecimal coefL13;
   private static final FixedDecimal coefL14;
   private static final FixedDecimal coefL15;
   private static final FixedDecimal coefL30;
   private static final FixedDecimal coefL31;
   private static final FixedDecimal coefL32;
   private static final FixedDecimal coefL33;
   private static final FixedDecimal coefL50;
   private static final FixedDecimal coefL51;
   // Grid x polynomial (lon/lat to grid), index = powers of dLat and dLon.
   private static final FixedDecimal coefR01;
   private static final FixedDecimal coefR03;
   private static final FixedDecimal coefR05;
   private static final FixedDecimal coefR11;
   private static final FixedDecimal coefR13;
   private static final FixedDecimal coefR21;
   private static final FixedDecimal coefR23;
   private static final FixedDecimal coefR31;
   private static final FixedDecimal coefR41;
   // Grid y polynomial (lon/lat to grid), index = powers of dLat and dLon.
   private static final FixedDecimal coefS02;
   private static final FixedDecimal coefS04;
   private static final FixedDecimal coefS10;
   private static final FixedDecimal coefS12;
   private static final FixedDecimal coefS14;
   private static final FixedDecimal coefS20;
   private static final FixedDecimal coefS22;
   private static final FixedDecimal coefS30;
   private static final FixedDecimal coefS32;
   private static final FixedDecimal coefS40;
   /**
    * Registers passed between conversion steps. sharedLonMillis holds longitude and sharedLatMillis
    * latitude; sharedGridX holds grid x and sharedGridY grid y.
    */
   private static long sharedLatMillis;
   private static long sharedLonMillis;
   private static long sharedGridX;
   private static long sharedGridY;
   /**
    * The position being converted by offsetsToCoords or coordsToOffsets.
    */
   private static CelestialPosition sharedInstance;
   /**
    * Guards the four registers, sharedInstance, the power registers, the accumulators and term.
    * Java monitors are reentrant, so ensureOffsets and ensureCoords can hold it while calling
    * coordsToOffsets or offsetsToCoords, which take it again.
    */
   private static Object sharedLock = new Object();
   /**
    * The sines, cosines and work values here are scratch for updateCache alone and are guarded by
    * cacheLock.
    */
   private static FixedDecimal cosDeltaLon;
   private static FixedDecimal cosLat1;
   private static FixedDecimal cosLat2;
   /**
    * Powers of the scaled deltas, refilled at the start of each polynomial pass. lonLatToGrid
    * derives dx from longitude and dy from latitude; gridToLonLat derives them from grid x and
    * grid y.
    */
   private static FixedDecimal dyPow1;
   private static FixedDecimal dyPow2;
   private static FixedDecimal dyPow3;
   private static FixedDecimal dyPow4;
   private static FixedDecimal dyPow5;
   private static FixedDecimal dxPow1;
   private static FixedDecimal dxPow2;
   private static FixedDecimal dxPow3;
   private static FixedDecimal dxPow4;
   private static FixedDecimal dxPow5;
   private static FixedDecimal workLon1;
   private static FixedDecimal workLon2;
   private static FixedDecimal workLat1;
   private static FixedDecimal workLat2;
   /**
    * Static, so one lock covers the static scratch that every instance's updateCache writes.
    */
   private static Object cacheLock;
   /**
    * Bearing and distance to the point keyed by cachedTargetLon/cachedTargetLat. They are meaningful only
    * while cacheValid is true.
    */
   private int cachedBearing;
   private int cachedDistanceDm;
   private int cachedTargetLon;
   private int cachedTargetLat;
   private boolean cacheValid;
   /**
    * Each mutator here leaves offsetsValid, coordsValid or both true, so ensureOffsets and
    * ensureCoords have a current form to convert from.
    */
   private boolean offsetsValid;
   public boolean coordsValid;
   /**
    * Returned by toLonLatPoint and overwritten on every call.
    */
   private Point reusedPoint;
   /**
    * Grid offsets, current only while offsetsValid is true; ensureOffsets fills them by casting
    * the long registers to int.
    */
   private int xOffset;
   private int yOffset;
   private static FixedDecimal sinDeltaLon;
   private static FixedDecimal sinLat1;
   private static FixedDecimal sinLat2;
   /**
    * Running sums of the two polynomials; term holds one coefficient-times-powers product at a
    * time before it is added.
    */
   private static FixedDecimal accumulatorX;
   private static FixedDecimal accumulatorY;
   private static FixedDecimal term = FixedDecimal.newZero();
   public int tag;

   static {
      // All scratch values are created once here, and the conversion methods then only overwrite
      // these objects.
      accumulatorX = FixedDecimal.newZero();
      accumulatorY = FixedDecimal.newZero();
      dyPow1 = FixedDecimal.newZero();
      dyPow2 = FixedDecimal.newZero();
      dyPow3 = FixedDecimal.newZero();
      dyPow4 = FixedDecimal.newZero();
      dyPow5 = FixedDecimal.newZero();
      dxPow1 = FixedDecimal.newZero();
      dxPow2 = FixedDecimal.newZero();
      dxPow3 = FixedDecimal.newZero();
      dxPow4 = FixedDecimal.newZero();
      dxPow5 = FixedDecimal.newZero();
      // negRefLon and negRefLat shift lon/lat to the reference point before lonLatToGrid; refLon
      // and refLat are added back at the end of gridToLonLat.
      negRefLon = FixedDecimal.fromParts(-5387638889L, -1L);
      negRefLat = FixedDecimal.fromParts(-52156160556L, -1L);
      refLon = FixedDecimal.fromParts(5387638889L, -1L);
      refLat = FixedDecimal.fromParts(52156160556L, -1L);
      coefR01 = FixedDecimal.fromParts(19006698903L, -5L);
      coefR11 = FixedDecimal.fromParts(-1183085831L, -5L);
      coefR21 = FixedDecimal.fromParts(-11419754L, -5L);
      coefR03 = FixedDecimal.fromParts(-3238360L, -5L);
      coefR31 = FixedDecimal.fromParts(-234078L, -5L);
      coefR13 = FixedDecimal.fromParts(-60639L, -5L);
      coefR23 = FixedDecimal.fromParts(15774L, -5L);
      coefR41 = FixedDecimal.fromParts(-4158L, -5L);
      coefR05 = FixedDecimal.fromParts(-661L, -5L);
      coefS10 = FixedDecimal.fromParts(30902031810L, -5L);
      coefS02 = FixedDecimal.fromParts(363836193L, -5L);
      coefS12 = FixedDecimal.fromParts(-15795222L, -5L);
      coefS20 = FixedDecimal.fromParts(7297141L, -5L);
      coefS30 = FixedDecimal.fromParts(5979734L, -5L);
      coefS22 = FixedDecimal.fromParts(-643481L, -5L);
      coefS04 = FixedDecimal.fromParts(9351L, -5L);
      coefS32 = FixedDecimal.fromParts(-7379L, -5L);
      coefS14 = FixedDecimal.fromParts(-5419L, -5L);
      coefS40 = FixedDecimal.fromParts(-3444L, -5L);
      wgsDeltaScale = FixedDecimal.fromParts(36L, -10L);
      wgsOutputScale = FixedDecimal.fromParts(27777777778L, -6L);
      rdDeltaScale = FixedDecimal.fromParts(1L, -8L);
      rdOutputScale = FixedDecimal.fromParts(1L, 3L);
      coefK01 = FixedDecimal.fromParts(32360331637L, -7L);
      coefK20 = FixedDecimal.fromParts(-325915821L, -7L);
      coefK02 = FixedDecimal.fromParts(-2472814L, -7L);
      coefK21 = FixedDecimal.fromParts(-8501341L, -7L);
      coefK03 = FixedDecimal.fromParts(-655238L, -7L);
      coefK22 = FixedDecimal.fromParts(-171137L, -7L);
      coefK40 = FixedDecimal.fromParts(52771L, -7L);
      coefK23 = FixedDecimal.fromParts(-3859L, -7L);
      coefK41 = FixedDecimal.fromParts(3314L, -7L);
      coefK04 = FixedDecimal.fromParts(371L, -7L);
      coefK42 = FixedDecimal.fromParts(143L, -7L);
      coefK24 = FixedDecimal.fromParts(-90L, -7L);
      coefL10 = FixedDecimal.fromParts(52613028966L, -7L);
      coefL11 = FixedDecimal.fromParts(1059780241L, -7L);
      coefL12 = FixedDecimal.fromParts(24576469L, -7L);
      coefL30 = FixedDecimal.fromParts(-8192156L, -7L);
      coefL31 = FixedDecimal.fromParts(-560092L, -7L);
      coefL13 = FixedDecimal.fromParts(560089L, -7L);
      coefL32 = FixedDecimal.fromParts(-25614L, -7L);
      coefL14 = FixedDecimal.fromParts(12770L, -7L);
      coefL50 = FixedDecimal.fromParts(2574L, -7L);
      coefL33 = FixedDecimal.fromParts(-973L, -7L);
      coefL51 = FixedDecimal.fromParts(293L, -7L);
      coefL15 = FixedDecimal.fromParts(291L, -7L);
      cacheLock = new Object();
      workLon1 = FixedDecimal.newZero();
      workLat1 = FixedDecimal.newZero();
      workLon2 = FixedDecimal.newZero();
      workLat2 = FixedDecimal.newZero();
      sinLat1 = FixedDecimal.newZero();
      sinLat2 = FixedDecimal.newZero();
      sinDeltaLon = FixedDecimal.newZero();
      cosLat1 = FixedDecimal.newZero();
      cosLat2 = FixedDecimal.newZero();
      cosDeltaLon = FixedDecimal.newZero();
   }

   /**
    * Copies the source's millis and marks the coordinates authoritative; offsets are computed only
    * when first read.
    */
   public CelestialPosition(GeoPoint source) {
      this.lonMillis = source.getLonMillis();
      this.latMillis = source.getLatMillis();
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   /**
    * Coordinates are marked current with whatever lonMillis and latMillis GeoPoint holds, and
    * there are no offsets yet.
    */
   public CelestialPosition() {
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   /**
    * Refreshes the cache for target, then subtracts heading and adds 9000. heading must be in the
    * bearing's units, and the result is not wrapped into any range.
    */
   public int relativeBearing(GeoPoint target, int heading) {
      synchronized(cacheLock) {
         this.updateCache(target);
         return this.cachedBearing - heading + 9000;
      }
   }

   // Recomputes the cached great-circle distance and bearing to the given point when it changed.
   private void updateCache(GeoPoint target) {
      // The cache key is the target's whole lon/lat units, so a target that moves by less than one
      // unit reuses the stored results. Changes to this position are caught because each setter
      // that changes it clears cacheValid.
      int targetLon = target.getLon();
      int targetLat = target.getLat();
      if(this.cacheValid && this.cachedTargetLon == targetLon && this.cachedTargetLat == targetLat) {
         return;
      }
      // The key is stored before the coincident-point check, so a repeat call with the same target
      // returns early with the zero results.
      this.cacheValid = true;
      this.cachedTargetLon = targetLon;
      this.cachedTargetLat = targetLat;
      // getLon runs ensureCoords, so offsets-only positions are converted before their coordinates
      // are read.
      workLon1.setLong(this.getLon());
      workLat1.setLong(this.getLat());
      workLon2.setLong(targetLon);
      workLat2.setLong(targetLat);
      workLon1.multiply(FixedDecimal.MICRO_DEG_TO_RAD);
      workLat1.multiply(FixedDecimal.MICRO_DEG_TO_RAD);
      workLon2.multiply(FixedDecimal.MICRO_DEG_TO_RAD);
      workLat2.multiply(FixedDecimal.MICRO_DEG_TO_RAD);
      // Coincident points return zero distance and bearing before acos. There the cosine sum
      // would be 1, and rounding could push it past the domain.
      if(workLon1.approxEquals(workLon2) && workLat1.approxEquals(workLat2)) {
         this.cachedBearing = 0;
         this.cachedDistanceDm = 0;
         return;
      }
      // From here workLon1 holds target minus own longitude. All sines and cosines must be taken
      // before workLon1 and workLon2 are reused as scratch.
      workLon1.negate();
      workLon1.add(workLon2);
      sinLat1.sine(workLat1);
      sinLat2.sine(workLat2);
      sinDeltaLon.sine(workLon1);
      cosLat1.cosine(workLat1);
      cosLat2.cosine(workLat2);
      cosDeltaLon.cosine(workLon1);
      // distance
      workLon2.set(sinLat1);
      workLon2.multiply(sinLat2);
      workLon1.set(cosLat1);
      workLon1.multiply(cosLat2);
      workLon1.multiply(cosDeltaLon);
      workLon1.add(workLon2);
      workLon1.acos(workLon1);
      workLon1.multiply(Geodesy.equatorialRadius);
      // Truncated to int; this stored value is what distanceMetres divides by ten.
      this.cachedDistanceDm = (int)workLon1.toLong();
      // bearing
      workLon2.set(cosLat1);
      workLon2.multiply(sinLat2);
      workLon1.set(sinLat1);
      workLon1.multiply(cosLat2);
      workLon1.multiply(cosDeltaLon);
      workLon2.subtract(workLon1);
      workLon1.set(sinDeltaLon);
      workLon1.multiply(cosLat2);
      workLon1.atan2(workLon1, workLon2);
      // The angle is shifted by minus a quarter turn and scaled by ARC_UNIT before truncation, so
      // cachedBearing is not in radians.
      workLon1.add(FixedDecimal.NEG_HALF_PI);
      workLon1.multiply(FixedDecimal.ARC_UNIT);
      this.cachedBearing = (int)workLon1.toLong();
   }

   public int distanceMetres(GeoPoint target) {
      synchronized(cacheLock) {
         this.updateCache(target);
         // Integer division truncates toward zero, so a cached 19 gives 1.
         return this.cachedDistanceDm / 10;
      }
   }

   private int distanceDecimetres(GeoPoint target) {
      synchronized(cacheLock) {
         this.updateCache(target);
         return this.cachedDistanceDm;
      }
   }

   /**
    * Divisor 100 scales both branches of distanceScaled down by a hundred.
    */
   public int distanceTo(CelestialPosition other) {
      return this.distanceScaled(other, 100);
   }

   // Nearby points use the planar grid offsets, distant ones the great-circle distance.
   private int distanceScaled(CelestialPosition other, int divisor) {
      // The getters convert either position lazily, so this call may run the polynomials in both
      // directions for both positions.
      int otherLon = other.getLon();
      int otherLat = other.getLat();
      int ownLon = this.getLon();
      int ownLat = this.getLat();
      // Differences are in whole lon/lat units, made non-negative by hand.
      long lonDiff = otherLon - ownLon;
      if(lonDiff < 0L) {
         lonDiff = -lonDiff;
      }

      long latDiff = otherLat - ownLat;
      if(latDiff < 0L) {
         latDiff = -latDiff;
      }

      // Both differences below 100000 units select the planar branch. Example with divisor 100:
      // offsets 30000 and 40000 apart give dx = 300 and dy = 400, and the root of 250000 is taken.
      // Dividing before squaring truncates each delta toward zero.
      if(lonDiff < 100000L && latDiff < 100000L) {
         long dx = (this.getXOffset() - other.getXOffset()) / divisor;
         long dy = (this.getYOffset() - other.getYOffset()) / divisor;
         return (int)Geodesy.sqrt(dx * dx + dy * dy);
      }
      // The raw distance counts hundreds of offset units, so it is brought to the planar branch's
      // units: divisor 100 returns it as it is, and divisor 1 multiplies it by 100.
      return (int)((long)this.distanceDecimetres(other) * 100L / divisor);
   }

   /**
    * Undivided offset units in both branches.
    */
   public int distanceFine(CelestialPosition other) {
      return this.distanceScaled(other, 1);
   }

   // Polynomial conversion from lon/lat to grid offsets.
   private static void lonLatToGrid() {
      // Reads sharedLonMillis (longitude) and sharedLatMillis (latitude) as left by removeLinearCorrection, and
      // writes sharedGridX and sharedGridY. The caller must hold sharedLock.
      dxPow1.setLong(sharedLonMillis);
      dxPow1.add(negRefLon);
      dxPow1.multiply(wgsDeltaScale);
      dyPow1.setLong(sharedLatMillis);
      dyPow1.add(negRefLat);
      dyPow1.multiply(wgsDeltaScale);
      // Each power is built from the one below it, so dxPow2 must be filled before dxPow3 reads
      // it.
      dxPow2.set(dxPow1);
      dxPow2.multiply(dxPow1);
      dxPow3.set(dxPow2);
      dxPow3.multiply(dxPow1);
      dxPow4.set(dxPow3);
      dxPow4.multiply(dxPow1);
      dxPow5.set(dxPow4);
      dxPow5.multiply(dxPow1);
      dyPow2.set(dyPow1);
      dyPow2.multiply(dyPow1);
      dyPow3.set(dyPow2);
      dyPow3.multiply(dyPow1);
      dyPow4.set(dyPow3);
      dyPow4.multiply(dyPow1);
      // Nine x terms, each with an odd power (1, 3 or 5) of the longitude delta, so x changes sign
      // when that delta does.
      accumulatorX.setLong(0L);
      term.set(coefR01);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefR11);
      term.multiply(dyPow1);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefR21);
      term.multiply(dyPow2);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefR03);
      term.multiply(dxPow3);
      accumulatorX.add(term);
      term.set(coefR31);
      term.multiply(dyPow3);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefR13);
      term.multiply(dyPow1);
      term.multiply(dxPow3);
      accumulatorX.add(term);
      term.set(coefR23);
      term.multiply(dyPow2);
      term.multiply(dxPow3);
      accumulatorX.add(term);
      term.set(coefR41);
      term.multiply(dyPow4);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefR05);
      term.multiply(dxPow5);
      accumulatorX.add(term);
      // Ten y terms, each with an even power (0, 2 or 4) of the longitude delta, so flipping that
      // delta leaves y unchanged.
      accumulatorY.setLong(0L);
      term.set(coefS10);
      term.multiply(dyPow1);
      accumulatorY.add(term);
      term.set(coefS20);
      term.multiply(dyPow2);
      accumulatorY.add(term);
      term.set(coefS02);
      term.multiply(dxPow2);
      accumulatorY.add(term);
      term.set(coefS12);
      term.multiply(dyPow1);
      term.multiply(dxPow2);
      accumulatorY.add(term);
      term.set(coefS30);
      term.multiply(dyPow3);
      accumulatorY.add(term);
      term.set(coefS22);
      term.multiply(dyPow2);
      term.multiply(dxPow2);
      accumulatorY.add(term);
      term.set(coefS40);
      term.multiply(dyPow4);
      accumulatorY.add(term);
      term.set(coefS04);
      term.multiply(dxPow4);
      accumulatorY.add(term);
      term.set(coefS32);
      term.multiply(dyPow3);
      term.multiply(dxPow2);
      accumulatorY.add(term);
      term.set(coefS14);
      term.multiply(dyPow1);
      term.multiply(dxPow4);
      accumulatorY.add(term);
      // Both sums are brought into grid units before toLong and the fixed origin are applied.
      accumulatorX.multiply(rdOutputScale);
      accumulatorY.multiply(rdOutputScale);
      // At refLon/refLat every power is zero, so this gives x = 155000000 and y = 463000000.
      // gridToLonLat maps that pair back to refLon/refLat.
      sharedGridX = 155000000L + accumulatorX.toLong();
      sharedGridY = 463000000L + accumulatorY.toLong();
   }

   // Linear correction around 5E, 52N, inverse of removeLinearCorrection.
   private static void applyLinearCorrection() {
      // Reads the longitude and latitude gridToLonLat left in the registers, so it must run after
      // it. At lon = 5e8 and lat = 52e8 both slope terms vanish, and the shift is −37902 and
      // −96862.
      long lon = sharedLonMillis;
      long lat = sharedLatMillis;
      long scale = 100000000L;
      // Writes straight into sharedInstance's fields, which is how offsetsToCoords hands its
      // result back. Example: at lon 6e8, lat 52e8 the longitude shift is −37902 − 14667 = −52569
      // and the latitude shift is −96862 − 125 = −96987; the division truncates toward zero.
      sharedInstance.lonMillis = lon + (-37902L * scale - 14667L * (lon - 5L * scale) + 329L * (lat - 52L * scale)) / 100000000L;
      sharedInstance.latMillis = lat + (-96862L * scale - 125L * (lon - 5L * scale) - 11714L * (lat - 52L * scale)) / 100000000L;
   }

   // Polynomial conversion from grid offsets to lon/lat.
   private static void gridToLonLat() {
      // Reads the offsets ensureCoords placed in sharedGridX/B, and writes longitude to
      // sharedLonMillis and latitude to sharedLatMillis.
      dxPow1.setLong(sharedGridX - 155000000L);
      dxPow1.multiply(rdDeltaScale);
      dyPow1.setLong(sharedGridY - 463000000L);
      dyPow1.multiply(rdDeltaScale);
      dxPow2.set(dxPow1);
      dxPow2.multiply(dxPow1);
      dxPow3.set(dxPow2);
      dxPow3.multiply(dxPow1);
      dxPow4.set(dxPow3);
      dxPow4.multiply(dxPow1);
      dxPow5.set(dxPow4);
      dxPow5.multiply(dxPow1);
      dyPow2.set(dyPow1);
      dyPow2.multiply(dyPow1);
      dyPow3.set(dyPow2);
      dyPow3.multiply(dyPow1);
      dyPow4.set(dyPow3);
      dyPow4.multiply(dyPow1);
      // Only this direction needs dyPow5, for the coefL15 term.
      dyPow5.set(dyPow4);
      dyPow5.multiply(dyPow1);
      // Twelve longitude terms, all with an odd power of grid x; the twelve latitude terms below
      // have only even powers of x. Flipping the x delta therefore mirrors longitude about refLon
      // before the linear correction and leaves latitude unchanged.
      accumulatorX.setLong(0L);
      term.set(coefL10);
      term.multiply(dxPow1);
      accumulatorX.add(term);
      term.set(coefL11);
      term.multiply(dxPow1);
      term.multiply(dyPow1);
      accumulatorX.add(term);
      term.set(coefL30);
      term.multiply(dxPow3);
      accumulatorX.add(term);
      term.set(coefL12);
      term.multiply(dxPow1);
      term.multiply(dyPow2);
      accumulatorX.add(term);
      term.set(coefL31);
      term.multiply(dxPow3);
      term.multiply(dyPow1);
      accumulatorX.add(term);
      term.set(coefL13);
      term.multiply(dxPow1);
      term.multiply(dyPow3);
      accumulatorX.add(term);
      term.set(coefL50);
      term.multiply(dxPow5);
      accumulatorX.add(term);
      term.set(coefL32);
      term.multiply(dxPow3);
      term.multiply(dyPow2);
      accumulatorX.add(term);
      term.set(coefL14);
      term.multiply(dxPow1);
      term.multiply(dyPow4);
      accumulatorX.add(term);
      term.set(coefL51);
      term.multiply(dxPow5);
      term.multiply(dyPow1);
      accumulatorX.add(term);
      term.set(coefL33);
      term.multiply(dxPow3);
      term.multiply(dyPow3);
      accumulatorX.add(term);
      term.set(coefL15);
      term.multiply(dxPow1);
      term.multiply(dyPow5);
      accumulatorX.add(term);
      accumulatorY.setLong(0L);
      term.set(coefK01);
      term.multiply(dyPow1);
      accumulatorY.add(term);
      term.set(coefK20);
      term.multiply(dxPow2);
      accumulatorY.add(term);
      term.set(coefK02);
      term.multiply(dyPow2);
      accumulatorY.add(term);
      term.set(coefK21);
      term.multiply(dxPow2);
      term.multiply(dyPow1);
      accumulatorY.add(term);
      term.set(coefK03);
      term.multiply(dyPow3);
      accumulatorY.add(term);
      term.set(coefK40);
      term.multiply(dxPow4);
      accumulatorY.add(term);
      term.set(coefK22);
      term.multiply(dxPow2);
      term.multiply(dyPow2);
      accumulatorY.add(term);
      term.set(coefK04);
      term.multiply(dyPow4);
      accumulatorY.add(term);
      term.set(coefK41);
      term.multiply(dxPow4);
      term.multiply(dyPow1);
      accumulatorY.add(term);
      term.set(coefK23);
      term.multiply(dxPow2);
      term.multiply(dyPow3);
      accumulatorY.add(term);
      term.set(coefK42);
      term.multiply(dxPow4);
      term.multiply(dyPow2);
      accumulatorY.add(term);
      term.set(coefK24);
      term.multiply(dxPow2);
      term.multiply(dyPow4);
      accumulatorY.add(term);
      // Scaled into millis and shifted back by the reference values; toLong then fills the
      // registers that applyLinearCorrection reads.
      accumulatorX.multiply(wgsOutputScale);
      accumulatorX.add(refLon);
      accumulatorY.multiply(wgsOutputScale);
      accumulatorY.add(refLat);
      sharedLonMillis = accumulatorX.toLong();
      sharedLatMillis = accumulatorY.toLong();
   }

   /**
    * Both steps run under one hold of sharedLock, so no other conversion can change the registers
    * between them.
    */
   private static void offsetsToCoords(CelestialPosition position) {
      synchronized(sharedLock) {
         sharedInstance = position;
         gridToLonLat();
         applyLinearCorrection();
      }
   }

   // Linear correction around 5E, 52N, inverse of applyLinearCorrection.
   private static void removeLinearCorrection() {
      // applyLinearCorrection evaluates its expression at the unshifted point, so a round trip can drift
      // by a few units. Near 5E the longitude slope times 37902 is about 6.
      long lon = sharedInstance.lonMillis;
      long lat = sharedInstance.latMillis;
      long scale = 100000000L;
      // Subtracts the same expression applyLinearCorrection adds, so at lon 5e8, lat 52e8 it adds
      // 37902 and 96862.
      sharedLonMillis = lon - (-37902L * scale - 14667L * (lon - 5L * scale) + 329L * (lat - 52L * scale)) / 100000000L;
      sharedLatMillis = lat - (-96862L * scale - 125L * (lon - 5L * scale) - 11714L * (lat - 52L * scale)) / 100000000L;
   }

   /**
    * Converts coordinates to grid offsets, in the reverse order of offsetsToCoords. Results are
    * left in sharedGridX/B for ensureOffsets.
    */
   private static void coordsToOffsets(CelestialPosition position) {
      // Same single hold of sharedLock as offsetsToCoords, for the same reason.
      synchronized(sharedLock) {
         sharedInstance = position;
         removeLinearCorrection();
         lonLatToGrid();
      }
   }

   /**
    * Unlike setOffsetPair, this converts to coordinates at once, so the sharedLock cost is paid
    * here.
    */
   public void setOffsets(int x, int y) {
      // Unlike setXOffset, this invalidates even when x and y equal the stored values.
      this.xOffset = x;
      this.yOffset = y;
      this.offsetsValid = true;
      this.cacheValid = false;
      this.coordsValid = false;
      this.ensureCoords();
   }

   public void setMillisPair(int lon, int lat) {
      // Multiplying by 1000L widens to long first, so the int input cannot overflow the product.
      // ensureOffsets then computes offsets at once.
      this.lonMillis = lon * 1000L;
      this.latMillis = lat * 1000L;
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
      this.ensureOffsets();
   }

   public void copyFromPosition(GeoPoint source) {
      // When coordinates are current and equal to the source's, it returns without dropping the
      // derived offsets or the cache.
      if(this.coordsValid && this.lonMillis == source.getLonMillis() && this.latMillis == source.getLatMillis()) {
         return;
      }
      this.lonMillis = source.getLonMillis();
      this.latMillis = source.getLatMillis();
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public void emitTo(CelestialPosition target) {
      // Copies both forms, the flags and the cached result, so target answers the same queries
      // without recomputing; reusedPoint and tag are left as they are.
      target.lonMillis = this.lonMillis;
      target.latMillis = this.latMillis;
      target.xOffset = this.xOffset;
      target.yOffset = this.yOffset;
      target.offsetsValid = this.offsetsValid;
      target.coordsValid = this.coordsValid;
      target.cacheValid = this.cacheValid;
      target.cachedTargetLon = this.cachedTargetLon;
      target.cachedTargetLat = this.cachedTargetLat;
      target.cachedDistanceDm = this.cachedDistanceDm;
      target.cachedBearing = this.cachedBearing;
   }

   /**
    * Drops the derived offsets and the cached distance, so the coordinates as they stand (for
    * instance after GeoPoint.copyTo, which writes them directly) are authoritative.
    */
   public void clear() {
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public static CelestialPosition createAt(int x, int y) {
      // Offsets are set lazily, so the polynomial runs only when coordinates are first read.
      CelestialPosition position = new CelestialPosition();
      position.setOffsetPair(x, y);
      return position;
   }

   public final Point toLonLatPoint() {
      // One Point per instance is reused, so callers that keep a result must copy x and y before
      // the next call.
      if(this.reusedPoint == null) {
         this.reusedPoint = new Point();
      }

      this.reusedPoint.x = this.getLon();
      this.reusedPoint.y = this.getLat();
      return this.reusedPoint;
   }

   public int getXOffset() {
      this.ensureOffsets();
      return this.xOffset;
   }

   public int getYOffset() {
      this.ensureOffsets();
      return this.yOffset;
   }

   public int getLon() {
      this.ensureCoords();
      // Integer division truncates toward zero, so −1500 millis gives −1.
      return (int)(this.lonMillis / 1000L);
   }

   public long getLonMillis() {
      this.ensureCoords();
      return this.lonMillis;
   }

   public int getLat() {
      this.ensureCoords();
      return (int)(this.latMillis / 1000L);
   }

   public long getLatMillis() {
      this.ensureCoords();
      return this.latMillis;
   }

   public int getXAt(boolean geographic) {
      // true selects lon/lat units, false grid offsets; both getters convert lazily.
      return geographic?this.getLon():this.getXOffset();
   }

   public int getYAt(boolean geographic) {
      return geographic?this.getLat():this.getYOffset();
   }

   private void ensureOffsets() {
      if(!this.offsetsValid) {
         // The registers are read inside the same hold of sharedLock that filled them; otherwise
         // another thread's conversion could overwrite sharedGridX and sharedGridY in between.
         synchronized(sharedLock) {
            coordsToOffsets(this);
            this.xOffset = (int)sharedGridX;
            this.yOffset = (int)sharedGridY;
         }
         this.offsetsValid = true;
      }
   }

   /**
    * The offsets must be in sharedGridX/B before offsetsToCoords runs, because its polynomial
    * reads them there.
    */
   private void ensureCoords() {
      if(!this.coordsValid) {
         synchronized(sharedLock) {
            sharedGridX = this.xOffset;
            sharedGridY = this.yOffset;
            offsetsToCoords(this);
         }
         // By now applyLinearCorrection has written lonMillis and latMillis through
         // sharedInstance.
         this.coordsValid = true;
      }
   }

   public void setLatitudeDms(int degrees, int minutes, int seconds, int fraction, char hemisphere) {
      // Only latitude is written; longitude keeps whatever lonMillis holds.
      this.latMillis = (long)Coordinate.packDms(degrees, minutes, seconds, fraction, hemisphere) * 1000L;
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public void setLatitudeDeg(int value, char hemisphere) {
      this.latMillis = (long)Coordinate.unpackDms(value, hemisphere) * 1000L;
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public void setLongitudeDms(int degrees, int minutes, int seconds, int fraction, char hemisphere) {
      this.lonMillis = (long)Coordinate.packDms(degrees, minutes, seconds, fraction, hemisphere) * 1000L;
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public void setLongitudeDeg(int value, char hemisphere) {
      this.lonMillis = (long)Coordinate.unpackDms(value, hemisphere) * 1000L;
      this.offsetsValid = false;
      this.cacheValid = false;
      this.coordsValid = true;
   }

   public void setOffsetPair(int x, int y) {
      // Each half runs its own change check; if anything changed, coordsValid is false afterwards.
      this.setXOffset(x);
      this.setYOffset(y);
   }

   public void setXOffset(int x) {
      // The !offsetsValid clause makes the write count even when x equals a stale stored value,
      // such as setXOffset(0) on a position whose offsets were never computed.
      if(this.xOffset != x || !this.offsetsValid) {
         this.xOffset = x;
         this.offsetsValid = true;
         this.cacheValid = false;
         this.coordsValid = false;
      }
   }

   public void setYOffset(int y) {
      if(this.yOffset != y || !this.offsetsValid) {
         this.yOffset = y;
         this.offsetsValid = true;
         this.cacheValid = false;
         this.coordsValid = false;
      }
   }

   public void setLonLat(int lon, int lat) {
      // Unlike setMillisPair, offsets stay stale until read.
      this.setXMillis(lon * 1000L);
      this.setYMillis(lat * 1000L);
   }

   public void setMillisXY(long lonMillis, long latMillis) {
      this.setXMillis(lonMillis);
      this.setYMillis(latMillis);
   }

   public void setLon(int lon) {
      this.setXMillis(lon * 1000L);
   }

   public void setXMillis(long lonMillis) {
      // The !coordsValid clause makes the write take effect even when lonMillis already equals a
      // stale value.
      if(this.lonMillis != lonMillis || !this.coordsValid) {
         this.lonMillis = lonMillis;
         this.offsetsValid = false;
         this.cacheValid = false;
         this.coordsValid = true;
      }
   }

   public void setLat(int lat) {
      this.setYMillis(lat * 1000L);
   }

   public void setYMillis(long latMillis) {
      if(this.latMillis != latMillis || !this.coordsValid) {
         this.latMillis = latMillis;
         this.offsetsValid = false;
         this.cacheValid = false;
         this.coordsValid = true;
      }
   }

   public void setXAt(boolean geographic, int value) {
      if(geographic) {
         this.setLon(value);
      } else {
         this.setXOffset(value);
      }
   }

   public void setYAt(boolean geographic, int value) {
      if(geographic) {
         this.setLat(value);
      } else {
         this.setYOffset(value);
      }
   }

   public void applyMotion() {
      if(DataStore.mapShiftEnabled) {
         // ensureCoords runs first, so a position held as offsets is shifted from its converted
         // coordinates. coordsValid stays true, and offsets and the cache are rebuilt later.
         // Example: mapX = 2 adds 2000 to lonMillis.
         this.ensureCoords();
         this.lonMillis += DataStore.mapX * 1000L;
         this.latMillis += DataStore.mapY * 1000L;
         this.offsetsValid = false;
         this.cacheValid = false;
      } else if(DataStore.positionQueryEnabled && (DeviceInfo.compactFlag || DeviceInfo.idle)) {
         // In this branch the method changes no field itself; it only passes this position and the
         // current time to queryPosition.
         ServerLink.queryPosition(this, DateTime.nowMillis());
      }
   }
}
