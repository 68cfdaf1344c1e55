// Stand-in for a Bluetooth GPS receiver: offers btspp://localhost:1101 on BlueCove's stack (its emulator with -Dbluecove.stack=emulator) and streams an NMEA file to each client.
package emu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public final class BtGpsDevice implements Runnable {
    private final String file;
    private final StreamConnectionNotifier notifier;

    /** Usage: BtGpsDevice nmea-file [service-name] */
    public static void main(String[] args) throws IOException {
        new BtGpsDevice(args[0], args.length > 1 ? args[1] : "NMEA GPS").run();
    }

    public BtGpsDevice(String file, String serviceName) throws IOException {
        this.file = file;
        // MicroeditionConnector is BlueCove's own: the javax.microedition.io.Connector first on
        // the class path may be MicroEmulator's, which needs a running emulator.
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:1101;name=" + serviceName);
    }

    public void run() {
        while (true) {
            final StreamConnection client;
            try {
                client = notifier.acceptAndOpen();
            } catch (IOException e) {
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    stream(client);
                }
            }, "gps-client").start();
        }
    }

    public void close() throws IOException {
        notifier.close();
    }

    private void stream(StreamConnection client) {
        byte[] buf = new byte[256];
        try {
            InputStream in = new NmeaPlayer(file, 1000);
            OutputStream out = client.openOutputStream();
            try {
                int n;
                while ((n = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // client gone
        }
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
