/*
 * Holds one satellite's PRN, elevation, azimuth and SNR from a GSV message.
 */
package game.GPS;

public final class SatelliteSlot {
   public int prn;
   public int elevation;
   public int azimuth;
   public int snr;
}
