// Stand-in for JSR-179 LocationListener: receives the fixes and state changes of LocationProvider.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
