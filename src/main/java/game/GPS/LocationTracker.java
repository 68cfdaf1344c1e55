/*
 * Receives fixes from a JSR-179 LocationProvider and writes them, scaled to integers, into the
 * shared GpsStatus under its lock. run opens the provider with this object as listener and keeps
 * it until listener is set or a restart is requested; with probeMode it makes only one short
 * attempt. locationUpdated fills position, accuracy, altitude, course and speed. When the provider
 * omits course or speed, updateTrack estimates them from a small ring of recent position deltas.
 * The describe methods turn provider codes into text.
 */
package game.GPS;

import game.Navigator;
import game.TextUtil;
import math.Geodesy;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

// Position source backed by the J2ME Location API (JSR-179).
public final class LocationTracker extends GpsReceiver implements LocationListener {

    /**
     * False after a lost fix or provider outage; updateTrack then treats the next position as a
     * fresh reference point.
     */
    private boolean hasFix;
    private int lastX;
    private int lastY;
    private long lastTime;

    // recent position/time deltas used to derive heading and speed
    private long[] xSteps = new long[4];
    private long[] ySteps = new long[4];
    private long[] timeSteps = new long[4];
    private int sampleCount;

    /**
     * When false, updateTrack never writes an estimated speed.
     */
    private boolean trackHeading = true;

    public LocationTracker(boolean wantFine, GpsStatus status) {
        probeMode = wantFine;
        this.state = status;
    }

    // Derives heading and speed from successive positions when the provider
    // does not report them.
    private void updateTrack(long now) {
        // Without a prior fix, old samples no longer connect to the new position and are dropped.
        if (!hasFix) sampleCount = 0;

        int x = state.position.getXOffset() / 100;
        int y = state.position.getYOffset() / 100;
        long t = (int) now;
        boolean moved = hasFix;
        long dx = x - lastX;
        long dy = y - lastY;
        long dt = t - lastTime;

        // A step is recorded only once the position has moved more than 50 units on either axis or
        // more than 3000 ms have passed; smaller changes keep the old reference point so that the
        // deltas grow.
        boolean jump = dx < -50 || dx > 50 || dy < -50 || dy > 50 || dt > 3000;
        if (!jump && moved) return;
        // remember the new reference point
        lastX = x; lastY = y; lastTime = t;
        hasFix = true;
        // The first fix only sets the reference point, and a non-positive dt would divide by zero
        // below.
        if (!moved || dt <= 0) return;

        // When the buffer is full, the oldest sample is shifted out. Example: with four samples,
        // entries 1..3 move to 0..2 and the new step goes into slot 3.
        if (sampleCount >= xSteps.length) {
            for (int i = 1; i < sampleCount; i++) {
                xSteps[i - 1] = xSteps[i];
                ySteps[i - 1] = ySteps[i];
                timeSteps[i - 1] = timeSteps[i];
            }
            sampleCount--;
        }
        xSteps[sampleCount] = dx;
        ySteps[sampleCount] = dy;
        timeSteps[sampleCount] = dt;
        sampleCount++;
        if (sampleCount < 2) return;

        long totalDx = 0;
        long totalDy = 0;
        long totalT = 0;
        for (int i = 0; i < sampleCount; i++) {
            totalDx += xSteps[i];
            totalDy += ySteps[i];
            totalT += timeSteps[i];
        }
        // Speed is the total distance over the total time in all samples, scaled per second;
        // totalT is positive because each stored dt is positive.
        int speed = (int) (1000L * Geodesy.sqrt(totalDx * totalDx + totalDy * totalDy) / totalT);
        int bearingLong = 0;
        int latShort = 0;
        // Heading uses only the two oldest samples in the buffer.
        for (int i = 0; i < 2; i++) {
            bearingLong += xSteps[i];
            latShort += ySteps[i];
        }
        // Converts the angle to a compass-style value in hundredths of a degree and folds it into
        // 0..35999. Example: an angle of 40000 gives -31000, then 5000 after one wrap.
        int heading = 9000 - Geodesy.angleOf(latShort, bearingLong);
        while (heading < 0) heading += 36000;
        while (heading >= 36000) heading -= 36000;

        // Estimates only fill in values that the provider did not supply for this fix.
        if (!state.hasCourse) {
            state.rawCourse = heading;
            state.hasCourse = true;
        }
        if (!state.hasSpeed && trackHeading) {
            state.speed = speed * 360;
            state.hasSpeed = true;
        }
    }

    public static String describeMethod(int mode) {
        StringBuffer sb = new StringBuffer();
        // The low byte selects the method; bits 16–17 and 18–19 add qualifiers. Example: 0x40001
        // gives "Satellite, Assisted".
        switch (mode & 0xff) {
            case 4:
                sb.append("TimeOfArrival"); break;
            case 2:
                sb.append("TimeDifference"); break;
            case 1:
                sb.append("Satellite"); break;
            case 8:
                sb.append("CellID"); break;
            case 16:
                sb.append("ShortRange"); break;
            case 32:
                sb.append("AngleOfArrival"); break;
            default:
                sb.append("Unknown");
        }
        switch (mode & 0x30000) {
            case 131072: sb.append(", NetworkBased"); break;
            case 65536:  sb.append(", TerminalBased"); break;
        }
        switch (mode & 0xC0000) {
            case 262144: sb.append(", Assisted"); break;
            case 524288: sb.append(", Unassisted"); break;
        }
        return sb.toString();
    }

    public static String describeState(int s) {
        switch (s) {
            case 1: return "Available";
            case 2: return "TempUnavail";
            case 3: return "OutOfService";
            default: return "Unknown";
        }
    }

    // ---- LocationListener ----

    public final void locationUpdated(LocationProvider prov, Location loc) {
        synchronized (state) {
            state.locationMethod = loc.getLocationMethod();
            state.providerState = prov.getState();
            // When the provider is not AVAILABLE the fix is marked lost, so updateTrack restarts
            // from scratch.
            if (prov.getState() != LocationProvider.AVAILABLE) {
                state.active = false;
                state.lastUpdate = TextUtil.currentTimeInt();
                hasFix = false;
            } else if (loc.isValid()) {
                QualifiedCoordinates qc = loc.getQualifiedCoordinates();
                float hAcc = qc.getHorizontalAccuracy();
                float vAcc = qc.getVerticalAccuracy();
                double lon = qc.getLongitude();
                double lat = qc.getLatitude();
                long ts = loc.getTimestamp();
                float alt = qc.getAltitude();
                float heading = loc.getCourse();
                float spd = loc.getSpeed();
                int hag = 0, lag = 0;

                // An all-zero coordinate and accuracy pair is taken as no fix and leaves the
                // earlier position untouched.
                if (lon == 0.0 && lat == 0.0 && hAcc == 0.0f && vAcc == 0.0f) {
                    state.active = false;
                } else {
                    state.active = true;
                    state.lastUpdate = TextUtil.currentTimeInt();
                    state.setTime(ts);
                    // Accuracies in metres are stored in thousandths; 99999 marks an unknown
                    // value.
                    hag = isValidNumber(hAcc) ? (int) (1000.0 * hAcc) : 99999;
                    state.hdop = hag;
                    lag = isValidNumber(vAcc) ? (int) (1000.0 * vAcc) : 99999;
                    state.vdop = lag;
                    state.pdop = (state.hdop + state.vdop) / 2;
                    // Degrees are stored as integers in units of 1e-5 degree, e.g. 12.34567
                    // becomes 1234567.
                    state.position.setLon((int) (100000 * lon));
                    state.position.setLat((int) (100000 * lat));
                    boolean altOk = isValidNumber(alt);
                    boolean courseOk = isValidNumber(heading);
                    boolean spdOk = isValidNumber(spd);
                    if (altOk) state.altitude = (int) (1000.0 * alt);
                    if (courseOk) state.rawCourse = (int) (100.0 * heading);
                    // Metres per second times 3600 gives metres per hour.
                    if (spdOk) state.speed = (int) (3600.0 * loc.getSpeed());
                    state.hasAltitude = altOk;
                    state.hasCourse = courseOk;
                    state.hasSpeed = spdOk;
                    if (!courseOk || !spdOk) updateTrack(ts);
                }
            }

            loc.getExtraInfo("application/X-jsr179-location-nmea");

            // A fix older than 15 s marks the status inactive.
            if (state.active && TextUtil.currentTimeInt() - state.lastUpdate > 15000)
                state.active = false;
            // Set after every callback, whatever the provider state.
            state.locked = true;
        }
    }

    public final void providerStateChanged(LocationProvider prov, int newState) {
    }

    public final void run() {
        LocationProvider prov = null;

        // Resets the shared status before the first attempt; the state codes below record each
        // step of connecting and tearing down.
        state.simulated = true;
        state.valid = true;
        state.label = null;
        state.state = 10;
        state.locationMethod = -1;
        state.providerState = -1;

        // Each pass requests a provider, waits, then detaches it; the loop ends once listener is
        // set or after one probeMode attempt.
        while (listener == null) {
            Navigator.beginBusy();
            try {
                restartRequested = false;
                Criteria crit = null;
                if (probeMode) {
                    crit = new Criteria();
                    // With probeMode, 50 m accuracy is requested. A null Criteria lets the
                    // platform pick any provider.
                    crit.setHorizontalAccuracy(50);
                    crit.setVerticalAccuracy(50);
                }
                prov = LocationProvider.getInstance(crit);
                // Registers for updates at a one-second interval; the -1 timeout and max age leave
                // those choices to the provider.
                prov.setLocationListener(this, 1, -1, -1);
                state.state = 1;
            } catch (Exception ex) {
                prov = null;
                // A SecurityException is reported with its own code, any other failure with a
                // generic one, and the exception message goes into the label.
                state.state = (ex instanceof SecurityException) ? 8 : 9;
                state.label = ex.getMessage();
            }
            Navigator.endBusy();

            if (prov != null) {
                connected = true;
                state.state = 2;
                hasFix = false;

                if (probeMode) {
                    // wait up to 3 seconds for the first location update
                    int deadline = TextUtil.currentTimeInt() + 3000;
                    while (listener == null && deadline - TextUtil.currentTimeInt() > 0) {
                        if (state.locationMethod != -1) {
                            // The probe succeeds only if the first update's method byte is 1,
                            // which describeMethod names "Satellite"; any other method ends the
                            // wait without success.
                            if ((state.locationMethod & 0xff) == 1) {
                                connectedOnce = true;
                                probeSucceeded = true;
                            }
                            break;
                        }
                        TextUtil.sleep(1000);
                    }
                } else {
                    // Without probeMode, the provider stays attached until listener is set or a
                    // restart is requested.
                    while (listener == null && !restartRequested)
                        TextUtil.sleep(1000);
                }
                // Detaches this listener so that no callbacks arrive after the provider is
                // dropped.
                connected = false;
                try {
                    prov.reset();
                    prov.setLocationListener(null, -1, -1, -1);
                } catch (Exception ex) {}
                state.state = 11;
            }

            // With probeMode there is only one attempt. Otherwise the loop retries after a
            // pause of up to 10 s.
            if (probeMode) break;

            int t0 = TextUtil.currentTimeInt();
            // Polls every 100 ms so that setting listener ends the pause early.
            while (TextUtil.currentTimeInt() - t0 <= 10000 && listener == null)
                TextUtil.sleep(100);
        }

        // Runs whichever way the loop ends.
        finish();
    }

    private static boolean isValidNumber(float v) {
        if (Float.isNaN(v)) return false;
        // Returns false for NaN, so such a value is never scaled and stored.
        return v != Float.NaN && !Float.toString(v).equals("NaN");
    }
}
