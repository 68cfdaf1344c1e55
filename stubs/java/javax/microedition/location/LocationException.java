// Stand-in for JSR-179 LocationException: what LocationProvider.getInstance throws when no source is set.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
