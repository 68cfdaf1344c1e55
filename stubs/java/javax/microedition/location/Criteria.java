// Stand-in for JSR-179 Criteria: the accuracy wishes the program sets (the one NMEA source serves every wish).
package javax.microedition.location;

public class Criteria {
    private int horizontalAccuracy;
    private int verticalAccuracy;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }
}
