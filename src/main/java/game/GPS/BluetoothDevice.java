/*
 * Holds one Bluetooth peer's address, friendly name and class bits, and turns them into a display
 * label and a numeric category. refreshDetails copies address, name and classBits from the
 * RemoteDevice and DeviceClass, but only for kind 2 entries. getCategory and getDisplayName then
 * read these cached fields; kinds 3 and 4 are handled without class bits or address.
 */
package game.GPS;

import game.DataStore;
import game.DeviceInfo;
import game.StringManager;
import game.TextUtil;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

// Wrapper around a single discovered RemoteDevice. Caches its address, name
// and class bits and offers a display label.
public final class BluetoothDevice {

    protected int kind;
    protected String name;
    protected String address;
    protected String friendlyName;
    protected boolean trusted;
    protected DeviceClass deviceClass;
    protected int classBits;
    protected RemoteDevice remoteDevice;

    public BluetoothDevice(int kindType) {
        this.kind = kindType;
    }

    public final String getAddress() {
        return address;
    }

    public final int getClassBits() {
        return classBits;
    }

    public final int getCategory() {
        // Kind 3 entries are sorted by the trusted flag alone; every other kind is sorted by
        // classBits.
        if (kind == 3) {
            return trusted ? 1 : 4;
        }
        int cls = getClassBits();
        // Keeps bits 8–12. Example: classBits 0x020C (524) is none of the three special values and
        // gives major 0x0200 (512), which is in the accepted list, so the result is 0, or 5 in
        // extended mode.
        int major = cls & 0x1F00;
        if (cls == 7936 || cls == 0 || cls == 18368) return 2;
        if (major != 256 && major != 512 && major != 768 && major != 1024
                && major != 1280 && major != 1536 && major != 2048)
            return 3;
        if (DataStore.extendedMode) return 5;
        return 0;
    }

    public final String getDisplayName() {
        String d = friendlyName;
        if (d == null || d.length() == 0) {
            switch (kind) {
                case 3:
                    d = StringManager.getText(602);
                    // Kinds 3 and 4 store the built label in friendlyName, so later calls return
                    // it directly. The default branch formats the address again on every call.
                    friendlyName = new StringBuffer()
                            .append(d).append(" ")
                            .append(StringManager.getText(852)).append(" ")
                            .append(name).toString();
                    d = friendlyName;
                    break;
                case 4:
                    d = StringManager.getText(851);
                    friendlyName = d;
                    break;
                default:
                    if (address != null) {
                        d = TextUtil.formatMac(address);
                    }
            }
        }
        // Falls back to "???" when no label could be built, e.g. the default kind with a null
        // address.
        if (d == null || d.length() == 0) d = "???";
        return d;
    }

    public final void refreshDetails(boolean requireName) {
        // Only kind 2 entries are refreshed; remoteDevice and deviceClass must be non-null past
        // this point.
        if (DeviceInfo.bluetoothBlocked || kind != 2) return;
        if (requireName) {
            try {
                // If the name lookup throws IOException, the previous friendlyName is kept.
                friendlyName = remoteDevice.getFriendlyName(false);
            } catch (IOException ex) {
            }
        }
        address = remoteDevice.getBluetoothAddress();
        int major = deviceClass.getMajorDeviceClass();
        int minor = deviceClass.getMinorDeviceClass();
        int service = deviceClass.getServiceClasses();
        // ORs the three DeviceClass parts into one int, which getCategory later masks.
        classBits = major | minor | service;
    }
}
