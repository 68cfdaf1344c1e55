// Stand-in for JSR-179 LocationProvider: reads NMEA from the file or the 127.0.0.1 port number in system property location.nmea and reports a Location per RMC sentence.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;
import java.util.TimeZone;

import emu.NmeaPlayer;

public class LocationProvider implements Runnable {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final String source;
    private volatile int state = TEMPORARILY_UNAVAILABLE;
    private volatile LocationListener listener;
    private int intervalMs = 1000;
    private Thread thread;
    private InputStream input;

    // last GGA values, joined to the next RMC
    private float altitude = Float.NaN;
    private float hdop = Float.NaN;
    private StringBuffer cycle = new StringBuffer();

    private LocationProvider(String source) {
        this.source = source;
    }

    /**
     * Criteria is ignored and each call builds a new provider; in JSR-179 this returns null when
     * no provider meets the criteria.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String source = System.getProperty("location.nmea");
        if (source == null || source.length() == 0) {
            throw new LocationException("no location source (system property location.nmea)");
        }
        return new LocationProvider(source);
    }

    public int getState() {
        return state;
    }

    /** No getLocation() request is ever pending here, so there is nothing to cancel. */
    public void reset() {
    }

    /**
     * Unlike JSR-179, interval 0 or -1 keeps the current pace (1000 ms at first) rather than
     * meaning state changes only or the provider default. Timeout and maxAge are ignored, and no
     * argument is range-checked. A new interval reaches only the next file opened.
     */
    public synchronized void setLocationListener(LocationListener l, int interval, int timeout, int maxAge) {
        listener = l;
        if (interval > 0) {
            intervalMs = interval * 1000;
        }
        if (l == null) {
            thread = null;
            closeInput();
        } else if (thread == null) {
            thread = new Thread(this, "location.nmea");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private synchronized void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            LocationListener l = listener;
            if (l != null) {
                l.providerStateChanged(this, newState);
            }
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            try {
                InputStream in;
                if (source.matches("\\d+")) {
                    in = new Socket("127.0.0.1", Integer.parseInt(source)).getInputStream();
                } else {
                    in = new NmeaPlayer(source, intervalMs);
                }
                synchronized (this) {
                    input = in;
                }
                setState(AVAILABLE);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                String line;
                while (thread == self && (line = reader.readLine()) != null) {
                    sentence(line.trim());
                }
            } catch (IOException e) {
                // source missing or gone: try again below
            }
            closeInput();
            if (thread != self) {
                break;
            }
            setState(TEMPORARILY_UNAVAILABLE);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static boolean checksumOk(String s) {
        int star = s.lastIndexOf('*');
        if (!s.startsWith("$") || star < 0 || star + 3 > s.length()) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= s.charAt(i);
        }
        try {
            return sum == Integer.parseInt(s.substring(star + 1, star + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void sentence(String s) {
        if (!checksumOk(s)) {
            return;
        }
        cycle.append(s).append("\r\n");
        String[] f = s.substring(0, s.lastIndexOf('*')).split(",", -1);
        String type = f[0].substring(3);
        if (type.equals("GGA") && f.length > 9) {
            hdop = number(f[8]);
            altitude = number(f[9]);
        } else if (type.equals("RMC") && f.length > 9) {
            // A Location goes out for each checksummed RMC sentence, so updates follow the pace of
            // the source rather than the listener interval, as they would in JSR-179.
            report(f);
        }
    }

    private void report(String[] f) {
        boolean valid = f[2].equals("A");
        double lat = angle(f[3], f[4]);
        double lon = angle(f[5], f[6]);
        float knots = number(f[7]);
        float course = number(f[8]);
        float h = Float.isNaN(hdop) ? Float.NaN : hdop * 5;
        QualifiedCoordinates qc = new QualifiedCoordinates(lat, lon, altitude, h, Float.isNaN(h) ? Float.NaN : h * 1.5f);
        Location loc = new Location(valid, timestamp(f[1], f[9]), qc,
                Float.isNaN(knots) ? Float.NaN : knots * 1852f / 3600f, course, cycle.toString());
        cycle.setLength(0);
        LocationListener l = listener;
        if (l != null) {
            l.locationUpdated(this, loc);
        }
    }

    private static float number(String s) {
        try {
            return s.length() == 0 ? Float.NaN : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    // ddmm.mmmm / dddmm.mmmm and hemisphere to signed degrees
    private static double angle(String value, String hemisphere) {
        if (value.length() < 4) {
            return 0.0;
        }
        int dot = value.indexOf('.');
        int degLen = (dot < 0 ? value.length() : dot) - 2;
        double deg = Integer.parseInt(value.substring(0, degLen)) + Double.parseDouble(value.substring(degLen)) / 60.0;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
    }

    // hhmmss[.sss] and ddmmyy, UTC
    private static long timestamp(String time, String date) {
        if (time.length() < 6 || date.length() < 6) {
            return System.currentTimeMillis();
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        int year = Integer.parseInt(date.substring(4, 6));
        c.set(year < 80 ? 2000 + year : 1900 + year, Integer.parseInt(date.substring(2, 4)) - 1,
                Integer.parseInt(date.substring(0, 2)), Integer.parseInt(time.substring(0, 2)),
                Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
        return c.getTimeInMillis();
    }
}
