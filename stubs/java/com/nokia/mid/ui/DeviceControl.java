// Stand-in for the Nokia UI API's DeviceControl: records the light level the program sets.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel = 100;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
