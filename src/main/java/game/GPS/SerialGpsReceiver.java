package game.GPS;

import game.DataStore;
import game.DeviceInfo;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// GPS receiver reached over a J2ME serial ("comm:") port; can step through
// a list of baud rates.
public final class SerialGpsReceiver extends GpsReceiver {

    private String portName;
    private int baudRate;
    private static final int[] baudRates = { 4800, 57600, 9600 };
    private int baudIndex;

    // target: an explicit port name, or null to use the configured or default port.
    public SerialGpsReceiver(String target, boolean useDefault, GpsStatus status) {
        // An explicit port enables probeMode. Otherwise the default port, then the stored
        // port, then the first listed port is used.
        if (target != null) {
            portName = target;
            probeMode = true;
        } else if (useDefault) {
            portName = DeviceInfo.gpsPortName;
        } else if (DataStore.gpsCommPort != null && DataStore.gpsCommPort.length() > 0) {
            portName = DataStore.gpsCommPort;
        } else {
            portName = parseStatus();
        }
        // baudRate has not been assigned at this point, so probingBaudRate is true here.
        probingBaudRate = (baudRate == 0);
        // The port name is compared case-insensitively.
        keepAlive = portName != null && portName.toLowerCase().equals("at5");
        this.state = status;
    }

    protected final StreamConnection openConnection() throws Exception {
        if (portName == null || portName.length() == 0) return null;
        if (probingBaudRate) {
            baudIndex = 0;
            // The connection starts at 4800. The index moves past it so that tryNextBaudRate
            // continues with the next rate.
            baudRate = baudRates[baudIndex++];
        }
        String conn = "comm:" + portName + ";baudrate=" + baudRate + ";blocking=on";
        // Mode 3 is READ_WRITE, with timeouts enabled.
        return (StreamConnection) Connector.open(conn, 3, true);
    }

    private static String parseStatus() {
        String[] ports = DeviceInfo.readCommPorts();
        if (ports == null || ports.length == 0) return null;
        for (int i = 0; i < ports.length; i++) {
            // A port whose name starts with "com" in any case is preferred. Otherwise the first
            // port is used.
            if (ports[i].regionMatches(true, 0, "com", 0, 3))
                return ports[i];
        }
        return ports[0];
    }

    protected final boolean tryNextBaudRate() {
        // Returns false once all three rates have been tried.
        if (baudIndex >= baudRates.length) return false;
        baudRate = baudRates[baudIndex++];
        // This assumes the open connection is a CommConnection.
        CommConnection cc = (CommConnection) connection;
        cc.setBaudRate(baudRate);
        sendKeepAlive(true);
        return true;
    }

    public final void run() {
        runLoop();
    }
}
