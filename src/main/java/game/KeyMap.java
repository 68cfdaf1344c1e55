package game;

import game.IO.Connection;
import game.IO.ConnectionListener;

/**
 * The downloadable key table ("ime", record store 9, record 1) of devices whose key codes are not
 * the characters on their keys. It is a list of pairs of 16-bit big-endian values: key code,
 * character. mapKey turns a key code into its character.
 */
public final class KeyMap implements ConnectionListener {
    private static KeyMap instance;
    private static byte[] data;
    private static int[] codes;
    private static int[] chars;

    private Connection loader;
    private ConnectionListener listener;

    public static synchronized KeyMap getInstance() {
        if (instance == null) {
            instance = new KeyMap();
        }
        return instance;
    }

    // Reads the stored table
    public static void load() {
        data = DataStore.readRecordQuiet(9, 1);
    }

    // Puts the loaded table in use
    public static synchronized void apply() {
        int count = data == null ? 0 : data.length / 4;
        int[] newCodes = new int[count];
        int[] newChars = new int[count];
        for (int i = 0; i < count; i++) {
            newCodes[i] = (short) Connection.readShort(data, 4 * i);
            newChars[i] = Connection.readShort(data, 4 * i + 2) & 0xffff;
        }
        codes = newCodes;
        chars = newChars;
    }

    public static synchronized int mapKey(int key) {
        int[] table = codes;
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (table[i] == key) {
                    return chars[i];
                }
            }
        }
        return key;
    }

    public final boolean isOutdated() {
        return DeviceInfo.keyRemapEnabled && data == null;
    }

    // A download is running
    public final boolean isActive() {
        return loader != null;
    }

    // Downloads the device's table and waits for it, as GuiResources.load does
    public final void download(ConnectionListener listener) {
        this.listener = listener;
        synchronized (this) {
            loader = new Connection("/n4adata/ime_" + DeviceInfo.modelCode + ".dat", null, false, this);
            loader.useDefaultServer();
            loader.start();
            try {
                wait();
            } catch (Throwable e) {
            }
        }
    }

    public final void onConnectionDone(Connection connection, int status) {
        if (connection != loader) {
            return;
        }
        loader = null;
        listener = null;
        synchronized (this) {
            notifyAll();
        }
    }

    public final int onConnectionData(Connection connection) {
        byte[] table = connection.getData();
        if (table == null) {
            return 10016;
        }
        if (!DataStore.writeBytesRecord(9, 1, table)) {
            return 10013;
        }
        DataStore.closeStore(9);
        data = table;
        apply();
        return 0;
    }

    public final boolean onProgress(Connection connection, int received, int total) {
        return listener == null || listener.onProgress(connection, received, total);
    }
}
