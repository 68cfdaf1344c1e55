// Stand-in helper for the test GPS sources: plays an NMEA file as a receiver sends it, one cycle a second, starting over at its end.
package emu;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class NmeaPlayer extends InputStream {
    private final String path;
    private final int intervalMs;
    private BufferedReader in;
    private String cycleType;
    private long cycleStart;
    private String next;
    private byte[] line;
    private int pos;
    private volatile boolean closed;

    public NmeaPlayer(String path, int intervalMs) throws IOException {
        this.path = path;
        this.intervalMs = intervalMs;
        in = open();
    }

    private BufferedReader open() throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(path), "ISO-8859-1"));
    }

    // the next non-empty line, from the start again at the end of the file
    private String peek() throws IOException {
        boolean restarted = false;
        while (next == null) {
            String s = in.readLine();
            if (s == null) {
                if (restarted) return null;
                restarted = true;
                in.close();
                in = open();
            } else if (s.trim().length() > 0) {
                next = s.trim();
            }
        }
        return next;
    }

    // The sentence type that comes first in the file starts each cycle; a cycle starts one
    // interval after the one before. Without wait, a line that is not due yet is left for later.
    private boolean fill(boolean wait) throws IOException {
        if (line != null && pos < line.length) return true;
        if (closed || peek() == null) return false;
        int comma = next.indexOf(',');
        String type = comma > 0 ? next.substring(0, comma) : next;
        long now = System.currentTimeMillis();
        if (cycleType == null) {
            cycleType = type;
            cycleStart = now;
        } else if (type.equals(cycleType)) {
            long due = cycleStart + intervalMs;
            if (now < due) {
                if (!wait) return false;
                try {
                    Thread.sleep(due - now);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
                if (closed) return false;
            }
            cycleStart = due;
        }
        line = (next + "\r\n").getBytes("ISO-8859-1");
        pos = 0;
        next = null;
        return true;
    }

    public int read() throws IOException {
        return fill(true) ? line[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (!fill(true)) return -1;
        int n = Math.min(len, line.length - pos);
        System.arraycopy(line, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        return fill(false) ? line.length - pos : 0;
    }

    public void close() throws IOException {
        closed = true;
        in.close();
    }
}
