package game.MEDIA;

import game.GPS.GpsStatus;

/**
 * The position part of a media upload (AddressScreen): the fix MediaSettings was opened with, for
 * the bytes being sent; null lets GpsManager use the current fix.
 */
public final class MediaCodec {
    private static GpsStatus fix;

    public static void init() {
        fix = MediaSettings.getInstance().fix;
    }

    public static GpsStatus encode(byte[] data) {
        return data == null || data.length == 0 ? null : fix;
    }
}
