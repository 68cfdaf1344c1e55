package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {

    // Device ids are built from negative time values; each gives its 32-bit two's complement.
    @Test
    public void hexOfNegativeNumberIsItsTwosComplement() {
        assertEquals("FFFFFFEF", TextUtil.toHexString(-17, 0));
        assertEquals("0A", TextUtil.toHexString(10, 2));
        assertEquals("0", TextUtil.toHexString(0, 0));
    }

    // Six bits per character; a last group that is short is filled with zero bits.
    @Test
    public void base64TakesSixBitsPerCharacter() {
        assertEquals("TWFu", TextUtil.base64Encode(new byte[] { 'M', 'a', 'n' }, 0, 3));
        assertEquals("TWE", TextUtil.base64Encode(new byte[] { 'x', 'M', 'a' }, 1, 2));
    }

    // Imperial ranges show tenths of a mile from 800 yards and whole miles from 4000, both rounded.
    @Test
    public void imperialRangeRoundsTenthsAndWholeMiles() {
        DataStore.unitMode = 1;
        try {
            assertEquals("1.1 mi", TextUtil.formatRange(1700));
            assertEquals("3 mi", TextUtil.formatRange(4600));
        } finally {
            DataStore.unitMode = 0;
        }
    }
}
