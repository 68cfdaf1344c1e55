/*
 * Connects to Bluetooth devices for GPS use along one of two paths chosen by
 * DeviceInfo.windowsFlag. With the flag set, it talks to a helper on local socket port 8102;
 * otherwise it uses the javax.bluetooth LocalDevice API and a BtDeviceDiscovery server. initialize
 * enables Bluetooth, makes the device discoverable and starts listening. On the socket path,
 * listening means sending a 32-byte request and starting a thread that runs run(), whose behaviour
 * is picked by the static state field. The reader reports search results, names and completion to
 * the GpsManager listener, and clears state to 0 when done.
 */
package game.GPS;

import game.DataStore;
import game.DeviceInfo;
import game.ServerLink;
import game.TaskThread;
import game.TextUtil;
import game.IO.Connection;

import javax.bluetooth.LocalDevice;

public final class BtGpsConnector implements Runnable {
   public BtDeviceDiscovery server;
   private GpsManager listener;
   /**
    * Shared by all instances: 0 stops run(), 1 reads 64-byte search packets and 2 reads 128-byte
    * name packets. It is volatile because the reader thread polls it while other threads reset it.
    */
   private static volatile int state;
   /**
    * Address sent by the socket helper as its first line; it is stored only once, from the first
    * non-null read.
    */
   private static String localAddress;
   private static boolean addressKnown = false;
   private static volatile Connection btConnection;

   public BtGpsConnector(GpsManager listener) {
      this.listener = listener;
   }

   /**
    * Returns false only when ServerLink reports Bluetooth off (0) and DataStore does not allow
    * switching it on. Otherwise it switches Bluetooth on and retries makeDiscoverable every 100 ms
    * for up to 5000 ms, returning true whether or not that retry loop succeeded.
    */
   public final boolean enableBluetooth() {
      if (ServerLink.queryBluetooth() == 0) {
         if (!DataStore.bluetoothAllowed) {
            return false;
         } else {
            ServerLink.setBluetooth(true);
            int start = TextUtil.currentTimeInt();

            while(TextUtil.currentTimeInt() - start < 5000 && this.makeDiscoverable() != 0) {
               TextUtil.sleep(100);
            }

            return true;
         }
      } else {
         return true;
      }
   }

   public final void stopServer() {
      if (DeviceInfo.windowsFlag) {
         stopConnection();
      } else if (this.server != null) {
         this.server.stop();
      }

   }

   /**
    * On the socket path this stays null until openSocket reads a non-empty address; on the API
    * path any failure, including a missing stack, yields null.
    */
   public static String getLocalAddress() {
      if (DeviceInfo.windowsFlag) {
         return localAddress;
      } else {
         try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
         } catch (Throwable error) {
            return null;
         }
      }
   }

   public static boolean isBluetoothSupported() {
      if (DeviceInfo.windowsFlag) {
         return probeAddress();
      } else {
         if (LocalDevice.getProperty("bluetooth.api.version") != null) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static boolean hasLocalDevice() {
      if (DeviceInfo.windowsFlag) {
         if (localAddress != null) {
            return true;
         } else {
            return false;
         }
      } else {
         try {
            LocalDevice.getLocalDevice();
            return true;
         } catch (Throwable error) {
            return false;
         }
      }
   }

   /**
    * Returns 0 on success, 10011 when the platform throws a SecurityException and 10000 for any
    * other failure; initialize maps these to its own codes. The discovery server is created here
    * on first success, so startListening and connectTo on the API path depend on an earlier
    * successful call.
    */
   public final int makeDiscoverable() {
      if (DeviceInfo.windowsFlag) {
         return hasLocalDevice() ? 0 : 10000;
      } else {
         try {
            LocalDevice.getLocalDevice().setDiscoverable(10390323);
            if (this.server == null) {
               this.server = new BtDeviceDiscovery(this.listener);
            }

            return 0;
         } catch (Throwable error) {
            return error instanceof SecurityException ? 10011 : 10000;
         }
      }
   }

   /**
    * Runs on the thread started after a request is sent. Each pass blocks for up to 120 s on one
    * packet, and the loop ends once a reader or stopConnection sets state to 0.
    */
   public final void run() {
      while(state != 0) {
         switch(state) {
         case 1:
            this.readInfoPacket();
            break;
         case 2:
            this.readNamePacket();
         }
      }

   }

   private boolean startListening() {
      if (DeviceInfo.windowsFlag) {
         return this.sendInfoRequest();
      } else {
         this.server.start();
         return true;
      }
   }

   /**
    * Example outcomes: a SecurityException gives -1 whatever happened before; a generic discovery
    * failure gives 605 if Bluetooth could not be enabled, else 127; a failure to start listening
    * gives 128; full success gives 0.
    */
   public final int initialize() {
      int result = 0;
      boolean enabled = this.enableBluetooth();
      result = this.makeDiscoverable();
      if (result != 0) {
         if (result == 10011) {
            return -1;
         } else {
            return !enabled ? 605 : 127;
         }
      } else {
         return !this.startListening() ? 128 : 0;
      }
   }

   public final boolean connectTo(BluetoothDevice device) {
      return DeviceInfo.windowsFlag ? this.sendConnectRequest(device) : this.server.connect(device.remoteDevice);
   }

   private static void stopConnection() {
      state = 0;
      closeConnection();
   }

   /**
    * Any previous connection is closed first. No line within the wait (60 s, or 2 s when longWait
    * is false) counts as failure, while an empty line counts as success with no address.
    */
   private static boolean openSocket(boolean longWait) {
      int waitMs = 60000;
      closeConnection();

      String address;
      try {
         btConnection = Connection.open("socket://127.0.0.1:8102");
      } catch (Throwable error) {
         return false;
      }

      if (!longWait) {
         waitMs = 2000;
      }

      address = btConnection.readLine(waitMs);
      if (address == null) {
         return false;
      } else {
         if (address.length() == 0) {
            address = null;
         }

         if (localAddress == null) {
            localAddress = address;
         }

         return true;
      }
   }

   private static void closeConnection() {
      if (btConnection != null) {
         btConnection.close();
      }

      btConnection = null;
   }

   /**
    * Used by the support check: a short 2 s probe that closes the socket again and succeeds only
    * if an address was ever reported.
    */
   private static boolean probeAddress() {
      if (!openSocket(false)) {
         return false;
      } else {
         closeConnection();
         addressKnown = localAddress != null;
         return addressKnown;
      }
   }

   private void readInfoPacket() {
      byte[] packet = new byte[64];
      Connection connection = btConnection;
      // a short read counts as a finished search
      int status = connection == null || connection.receiveBytes(120000, false, packet, 64) != 64 ? 1 : packet[0] & 255;
      // state is checked again after the blocking read, so a packet that arrives after
      // stopConnection is dropped.
      if (state == 1) {
         // Status 255 marks a result record. Any other value ends the search, and a non-zero
         // status, including the 1 used for a short or failed read, is passed on as true.
         if (status != 255) {
            state = 0;
            this.listener.onSearchEnd(status > 0, false);
         } else {
            // The packet holds the name in bytes 1–32, the address in bytes 33–48 and an int of
            // class bits from byte 49.
            BluetoothDevice device = new BluetoothDevice(2);
            device.friendlyName = Connection.readString(packet, 1, 32);
            device.address = Connection.readString(packet, 33, 16);
            device.classBits = Connection.readInt(packet, 49);
            this.listener.addResult(device);
         }
      }

   }

   private void readNamePacket() {
      byte[] packet = new byte[128];
      Connection connection = btConnection;
      // Same scheme as readInfoPacket, but with 128-byte packets whose text fills bytes 1–127.
      int status = connection == null || connection.receiveBytes(120000, false, packet, 128) != 128 ? 1 : packet[0] & 255;
      if (state == 2) {
         if (status != 255) {
            state = 0;
            this.listener.onTaskFinished(status > 0);
         } else {
            this.listener.setPendingName(Connection.readString(packet, 1, 127));
         }
      }

   }

   /**
    * state is set before the send so the reader thread starts in info mode, and stopConnection
    * rolls it back if the send fails.
    */
   private boolean sendInfoRequest() {
      byte[] request = new byte[32];
      if (!openSocket(true)) {
         return false;
      } else {
         state = 1;
         request[0] = 1;
         request[1] = 101;
         request[2] = -111;
         if (!btConnection.sendBytes(request, 0, request.length)) {
            stopConnection();
            return false;
         } else {
            TaskThread.newThread(this).start();
            return true;
         }
      }
   }

   private boolean sendConnectRequest(BluetoothDevice device) {
      byte[] request = new byte[32];
      if (!openSocket(true)) {
         return false;
      } else {
         state = 2;
         request[0] = 2;
         request[1] = 101;
         request[2] = -111;
         // Like sendInfoRequest, but in name mode, with the target address written from offset 5
         // with room for 16 characters.
         Connection.writeShort(request, 3, 4353);
         Connection.writeString(request, 5, device.getAddress(), 16);
         if (!btConnection.sendBytes(request, 0, request.length)) {
            stopConnection();
            return false;
         } else {
            TaskThread.newThread(this).start();
            return true;
         }
      }
   }
}
