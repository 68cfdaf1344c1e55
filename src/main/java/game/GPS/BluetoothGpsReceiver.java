package game.GPS;

import game.DataStore;

// GPS receiver reached over a Bluetooth serial port (btspp:// URL). A null
// url uses the stored device URL; an explicit url is a probe that reports back.
public final class BluetoothGpsReceiver extends GpsReceiver {

   public BluetoothGpsReceiver(String url, GpsStatus status) {
      super(url, status);
      this.mode = 2;
      if (url != null) {
         this.probeMode = true;
      } else {
         this.url = DataStore.gpsReceiverUrl;
      }
   }
}
