/*
 * Finds nearby Bluetooth devices, and the serial port service on one chosen device, through the
 * platform discovery agent, and reports each step to the GpsManager. start begins a general
 * inquiry, and each device found is wrapped and added as a result until inquiryCompleted ends the
 * phase. connect then searches that device for the serial port UUID: servicesDiscovered hands over
 * the first connection URL, and serviceSearchCompleted ends the search. The inquiring and
 * searching flags record which operation is running, so stop cancels only those, and completion
 * callbacks that arrive after a cancel report nothing.
 */
package game.GPS;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

// Drives the JSR-82 device inquiry and the serial port (0x1101) service search
// and reports to GpsManager, as the socket path of BtGpsConnector does.
public final class BtDeviceDiscovery implements DiscoveryListener {
   /**
    * searchServices gets null as its attribute set, so only the service's default attributes are
    * fetched.
    */
   private static final UUID[] serialPort = new UUID[]{new UUID(0x1101)};
   private GpsManager listener;
   /**
    * Fetched from the local device on first use and kept for every later call.
    */
   private DiscoveryAgent agent;
   private boolean inquiring;
   private boolean searching;
   /**
    * The transaction id that searchServices returns; cancelServiceSearch needs it to stop that
    * search.
    */
   private int searchId;

   public BtDeviceDiscovery(GpsManager listener) {
      this.listener = listener;
   }

   private DiscoveryAgent getAgent() throws BluetoothStateException {
      if (this.agent == null) {
         this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      }

      return this.agent;
   }

   public final void start() {
      try {
         // The flag is set before the inquiry starts so a completion callback that arrives during
         // startInquiry is still reported. If the start throws, the end is reported at once with
         // true as the first argument.
         this.inquiring = true;
         this.getAgent().startInquiry(DiscoveryAgent.GIAC, this);
      } catch (Throwable error) {
         this.inquiring = false;
         this.listener.onSearchEnd(true, false);
      }
   }

   public final void stop() {
      try {
         if (this.inquiring) {
            this.inquiring = false;
            // The flag is cleared before cancelling, so the terminated callback that follows is
            // dropped in inquiryCompleted and the end is not reported twice.
            this.getAgent().cancelInquiry(this);
         }

         if (this.searching) {
            this.searching = false;
            this.getAgent().cancelServiceSearch(this.searchId);
         }
      } catch (Throwable ignored) {
      }
   }

   public final boolean connect(RemoteDevice device) {
      try {
         this.searching = true;
         this.searchId = this.getAgent().searchServices(null, serialPort, device, this);
         return true;
      } catch (Throwable error) {
         this.searching = false;
         return false;
      }
   }

   public final void deviceDiscovered(RemoteDevice remote, DeviceClass cod) {
      BluetoothDevice device = new BluetoothDevice(2);
      device.remoteDevice = remote;
      device.deviceClass = cod;
      device.refreshDetails(true);
      this.listener.addResult(device);
   }

   public final void inquiryCompleted(int discType) {
      if (this.inquiring) {
         this.inquiring = false;
         this.listener.onSearchEnd(discType != DiscoveryListener.INQUIRY_COMPLETED, false);
      }
   }

   public final void servicesDiscovered(int transID, ServiceRecord[] records) {
      for (int i = 0; i < records.length; ++i) {
         // Connects with no authentication or encryption and without requiring master role. Only
         // the first record that yields a URL is passed on, and the rest are ignored.
         String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
         if (url != null) {
            this.listener.setPendingName(url);
            return;
         }
      }
   }

   public final void serviceSearchCompleted(int transID, int respCode) {
      if (this.searching) {
         this.searching = false;
         // Passes true whenever the search ended in any way other than completed, such as no
         // records found, an error or termination.
         this.listener.onTaskFinished(respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED);
      }
   }
}
