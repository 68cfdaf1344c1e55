// Stand-in for the comm: protocol in MicroEmulator (which has CommConnection but no comm): port NAME is the file or the 127.0.0.1 port number in system property comm.NAME.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

import emu.NmeaPlayer;

public class Connection implements ClosedConnection, CommConnection {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int baudRate = 9600;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // comm:<port>[;baudrate=<n>][;...]
        String spec = name.startsWith("comm:") ? name.substring(5) : name;
        int semi = spec.indexOf(';');
        String port = semi >= 0 ? spec.substring(0, semi) : spec;
        int b = spec.indexOf("baudrate=");
        if (b >= 0) {
            int end = spec.indexOf(';', b);
            baudRate = Integer.parseInt(spec.substring(b + 9, end < 0 ? spec.length() : end));
        }
        String source = System.getProperty("comm." + port);
        if (source == null) {
            throw new ConnectionNotFoundException("no such port: " + port);
        }
        if (source.matches("\\d+")) {
            socket = new Socket("127.0.0.1", Integer.parseInt(source));
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } else {
            in = new NmeaPlayer(source, 1000);
            // a file takes no commands: what the program writes is dropped
            out = new OutputStream() {
                public void write(int c) {
                }
            };
        }
        return this;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Any rate is accepted and only stored, and it paces nothing: file playback runs at one cycle
     * a second and a socket at its sender's speed, unlike a real serial port, whose speed this
     * would change.
     */
    public int setBaudRate(int rate) {
        int old = baudRate;
        baudRate = rate;
        return old;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return out;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(out);
    }

    public void close() throws IOException {
        in.close();
        if (socket != null) {
            socket.close();
        }
    }
}
