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
}
