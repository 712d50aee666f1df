/*
 * Checks that hexToBytes skips spaces, reads both letter cases, and answers null for any other
 * character.
 */
package obu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void hexToBytesIgnoresSpacesAndRefusesWhatIsNotHex() {
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x3F}, HexUtil.hexToBytes("00 a4 3F"));
        assertNull(HexUtil.hexToBytes("00G4"));
    }
}
