package game;

/**
 * Reads a byte range as a stream of bits, most significant bit first (TextUtil.base64Encode takes
 * six at a time). Bits past the end read as 0, so the last group is padded with zeros.
 */
final class openMainScreen {
    private final byte[] data;
    private final int end;
    private int bitPos;

    openMainScreen(byte[] data, int off, int len) {
        this.data = data;
        this.end = (off + len) * 8;
        this.bitPos = off * 8;
    }

    boolean hasMoreBits() {
        return bitPos < end;
    }

    int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPos++) {
            value <<= 1;
            if (bitPos < end && (data[bitPos >> 3] & (0x80 >> (bitPos & 7))) != 0) {
                value |= 1;
            }
        }
        return value;
    }
}
