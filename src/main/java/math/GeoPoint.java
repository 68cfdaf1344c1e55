/*
 * Keeps a longitude and latitude as long counts of thousandths. Setters and int constructors
 * multiply whole values by 1000, and the int getters divide back with truncation. Copies and
 * CelestialPosition output pass the full thousandths, while atLeast, atMost and isValid work on
 * truncated whole values. Text comes from Coordinate objects built from the thousandths; the
 * boolean flag marks latitude.
 */
package math;

/** Point stored as longitude and latitude, each multiplied by 1000. */
public class GeoPoint {

    protected long latMillis, lonMillis;

    public GeoPoint (Point triple) {
        // Point x becomes longitude and y becomes latitude.
        lonMillis  = triple.x * 1000;
        latMillis  = triple.y * 1000;
    }

    public GeoPoint (int longitude, int latitude) {
        // The 1000L literal makes the multiply happen in long, so large ints do not overflow.
        lonMillis  = longitude * 1000L;
        latMillis  = latitude  * 1000L;
    }

    public GeoPoint() { }

    public void emitTo (CelestialPosition other) {
        // Passes longitude first, then latitude.
        other.setMillisXY (getLonMillis (), getLatMillis ());
    }

    public final void copyTo (GeoPoint other) {
        other.lonMillis  = getLonMillis ();
        other.latMillis  = getLatMillis ();
    }

    public final Coordinate latitudeAngle () {
        return new Coordinate (getLatMillis (), true);
    }
    
    public final Coordinate longitudeAngle () {
        return new Coordinate (getLonMillis (), false);
    }
    
    /**
     * Division truncates toward zero: -1500 thousandths gives -1.
     */
    public int getLon () { return (int) (lonMillis / 1000); }
    public long getLonMillis () {
        return lonMillis;
    }

    public int getLat () { return (int) (latMillis / 1000); }
    public long getLatMillis () {
        return latMillis;
    }

    public final boolean isValid () {
        // Checks the truncated whole values against fixed inclusive ranges.
        int longitude = getLon(), latitude = getLat();

        if (longitude < - 100000 ||
              longitude > 800000)
            return false;
        else if (latitude  < 5000000 ||
                 latitude  > 6000000)
            return false;
        return true;
    }

    /** Checks the given bounds against fixed limits. */
    public static boolean overlaps (
                         int y1, int y2, int x1, int x2) {
        // True only when all four bounds pass their fixed limits. Note the parameter order: y
        // bounds come first, then x bounds.
        if (y1 <= 285000000 &&
            x1 >= 5000000) {
            if (y2 <= 650000000 &&
                x2 >= 300000000) {
              return true;
            }
        }
        return false;
    }

    /**
     * Raises each coordinate separately. Comparison uses the truncated value, and setting drops
     * any fraction: 2500 thousandths (whole 2) with a floor of 3 becomes 3000.
     */
    public final void atLeast (int longitude, int latitude) {
        int oldLon = getLon(), oldLat = getLat();
        if (oldLon < longitude)
            setLon(longitude);
        if (oldLat < latitude)
            setLat(latitude);
    }

    /**
     * Mirror of atLeast: it lowers each coordinate separately to the ceiling.
     */
    public final void atMost (int longitude, int latitude) {
        int oldLon = getLon(), oldLat = getLat();
        if (oldLon > longitude)
            setLon(longitude);
        if (oldLat > latitude)
            setLat(latitude);
    }

    public final void setFrom (GeoPoint source) {
        lonMillis = source.getLonMillis ();
        latMillis = source.getLatMillis ();
    }

    public void set (int longitude, int latitude) {
        lonMillis  = longitude * 1000L;
        latMillis  = latitude  * 1000L;
    }

    public void setLon (int longitude) {
        lonMillis  = longitude * 1000L;
    }

    public void setLat (int latitude) {
        latMillis  = latitude  * 1000L;
    }

    public final String formatLatitude (boolean extraClean) {
        return latitudeAngle().format (extraClean);
    }

    public final String latitudeString () {
        return latitudeAngle().toString();
    }

    public final String formatLongitude (boolean extraClean) {
        return longitudeAngle().format (extraClean);
    }

    public final String longitudeString () {
        return longitudeAngle().toString();
    }

    /**
     * Longitude first, then latitude, separated by one space.
     */
    public String toString () {
        return longitudeString () + " " +
                latitudeString ();
    }

}
