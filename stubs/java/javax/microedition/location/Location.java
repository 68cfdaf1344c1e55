// Stand-in for JSR-179 Location: one fix built by LocationProvider from an NMEA cycle.
package javax.microedition.location;

/**
 * Always reports the same satellite, terminal-based, unassisted method, whereas in JSR-179 this
 * gives the method that actually produced the fix.
 */
public class Location {
    public static final int MTE_SATELLITE = 0x00000001;
    public static final int MTY_TERMINALBASED = 0x00010000;
    public static final int MTA_UNASSISTED = 0x00080000;

    private final boolean valid;
    private final long timestamp;
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final String nmea;

    Location(boolean valid, long timestamp, QualifiedCoordinates coordinates, float speed,
            float course, String nmea) {
        this.valid = valid;
        this.timestamp = timestamp;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Metres per second, NaN when unknown. */
    public float getSpeed() {
        return speed;
    }

    /** Degrees from true north, NaN when unknown. */
    public float getCourse() {
        return course;
    }

    public int getLocationMethod() {
        return MTE_SATELLITE | MTY_TERMINALBASED | MTA_UNASSISTED;
    }

    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }
}
