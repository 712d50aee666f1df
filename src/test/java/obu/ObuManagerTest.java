/*
 * Checks obu.ObuManager, the single-exchange session. start accepts one ObuPacket at a time, and
 * nextFrame hands its frames out in chunks of at most 20 bytes, then null. onResponse is refused
 * while no exchange is open.
 */
package obu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ObuManagerTest {
    @Test
    public void framesGoOutIn20ByteChunksInOrder() {
        // A 125-byte APDU makes a packet of several frames. Each frame must come out in chunks of
        // 20 with its remainder last and no chunk spanning two frames, e.g. a 92-byte frame as 20,
        // 20, 20, 20 and 12.
        ObuPacket packet = new ObuPacket(0xA3, "00B0950000" + "00".repeat(120));
        ObuManager session = new ObuManager();
        assertTrue(session.start(packet));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (String frame : packet.getFrames()) {
            expected.writeBytes(HexUtil.hexToBytes(frame));
            int remaining = frame.length() / 2;
            while (remaining > 0) {
                byte[] chunk = session.nextFrame();
                assertEquals(Math.min(20, remaining), chunk.length);
                remaining -= chunk.length;
                sent.writeBytes(chunk);
            }
        }
        // After the last chunk nextFrame answers null, and the chunks joined equal the frames
        // joined.
        assertNull(session.nextFrame());
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());
    }

    @Test
    public void oneExchangeAtATime() {
        ObuManager session = new ObuManager();
        // onResponse throws before start and again after reset. A second start while an exchange
        // is open returns false.
        assertThrows(Exception.class, () -> session.onResponse(new byte[20]));
        assertTrue(session.start(new ObuPacket(0xA5, "")));
        assertFalse(session.start(new ObuPacket(0xA5, "")));
        session.reset();
        assertThrows(Exception.class, () -> session.onResponse(new byte[20]));
    }
}
