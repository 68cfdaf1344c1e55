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

    // The sentence type that comes first in the file starts each cycle; the player waits one
    // interval before every later sentence of that type.
    private boolean nextLine() throws IOException {
        String s;
        boolean restarted = false;
        do {
            s = in.readLine();
            if (s == null) {
                if (restarted) return false;
                restarted = true;
                in.close();
                in = open();
                continue;
            }
            s = s.trim();
        } while (s == null || s.length() == 0);

        int comma = s.indexOf(',');
        String type = comma > 0 ? s.substring(0, comma) : s;
        if (cycleType == null) {
            cycleType = type;
        } else if (type.equals(cycleType)) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        if (closed) return false;
        line = (s + "\r\n").getBytes("ISO-8859-1");
        pos = 0;
        return true;
    }

    public int read() throws IOException {
        if (closed) return -1;
        if (line == null || pos >= line.length) {
            if (!nextLine()) return -1;
        }
        return line[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (closed) return -1;
        if (line == null || pos >= line.length) {
            if (!nextLine()) return -1;
        }
        int n = Math.min(len, line.length - pos);
        System.arraycopy(line, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() {
        return closed || line == null ? 0 : line.length - pos;
    }

    public void close() throws IOException {
        closed = true;
        in.close();
    }
}
