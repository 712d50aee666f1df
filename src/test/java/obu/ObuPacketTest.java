/*
 * Checks ObuPacket's framing in both directions. A request splits into frames that carry their own
 * length, a counted-down flag and an XOR checksum. An answer fed back in 20-byte chunks is joined
 * and cut by its length fields. Answers are built with StandInObu.frames, so a test can corrupt a
 * frame before feeding it. getResults is null whenever the answer is rejected or does not match
 * the request's command.
 */
package obu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.StandInObu;

@RunWith(RobolectricTestRunner.class)
public class ObuPacketTest {
    /**
     * Feeds an answer's frames to the packet in 20-byte chunks; true when the packet ended the exchange.
     */
    private static boolean receive(ObuPacket packet, List<byte[]> frames) {
        // ended keeps only the packet's value after the last chunk; a frame not a multiple of 20
        // bytes ends with a shorter chunk.
        boolean ended = false;
        for (byte[] frame : frames) {
            for (int at = 0; at < frame.length; at += 20) {
                ended = packet.onReceive(Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 20)));
            }
        }
        return ended;
    }

    private static List<byte[]> frames(String answer) {
        return StandInObu.frames(HexUtil.hexToBytes(answer));
    }

    @Test
    public void requestsSplitInto92ByteFramesWithCountedDownFlagsAndChecksums() {
        // The first APDU is 5 + 130 = 135 bytes, giving item 01 87. The second item is 02 05 with
        // five bytes. The list is 137 + 7 = 144 bytes, long form 81 90. With 80 81 90 ahead of it,
        // the body is 147 bytes, written 93 00 low first.
        String apdu = "00D6950082" + "11".repeat(130);
        String[] frames = new ObuPacket(0xA3, new String[]{apdu, "0084000004"}).getFrames();
        // A3 00, the length (2 bytes, low first), 80, the list's long length 81 90, then the list
        String data = "A3009300" + "808190" + "0187" + apdu + "02050084000004";
        assertEquals(2, frames.length);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = HexUtil.hexToBytes(frames[i]);
            // Bytes 2 and 3 of a frame give its whole length, high byte first.
            assertEquals(frame.length, ((frame[2] & 0xff) << 8) | (frame[3] & 0xff));
            // The payload lies between a 13-byte head and a 3-byte tail, and the tail's first byte
            // is the payload's XOR checksum. Payload byte 1 is 81 on the first frame and 00 on the
            // last, and the data starts at payload byte 3.
            byte[] payload = Arrays.copyOfRange(frame, 13, frame.length - 3);
            assertEquals(i == 0 ? 0x81 : 0x00, payload[1] & 0xff);
            assertEquals(HexUtil.xorChecksum(payload), frame[frame.length - 3]);
            joined.append(HexUtil.toHex(Arrays.copyOfRange(payload, 3, payload.length)));
        }
        assertEquals(data, joined.toString());
    }

    @Test
    public void answersAreJoinedAndCutAsTheirLengthsSay() {
        // a 248-byte read in three frames, the list's length in the long form 81 FC
        String read = "5A".repeat(248) + "9000";
        ObuPacket packet = new ObuPacket(0xA3, "00B09500F8");
        // 81 FC is 252: the item's 01 FA header plus 250 bytes of read data and status word. The
        // result is that item's content, with 9000 still on it.
        assertTrue(receive(packet, frames("B3000001" + "0081" + "81FC" + "01FA" + read)));
        assertArrayEquals(new String[]{read}, packet.getResults());

        // device information of 130 bytes, its length byte 82
        packet = new ObuPacket(0xA5, "");
        // The length byte 82 is 130, so exactly 130 bytes are kept and the trailing DD is dropped.
        assertTrue(receive(packet, frames("B5" + "00" + "82" + "AB".repeat(130) + "DD")));
        assertArrayEquals(new String[]{"AB".repeat(130)}, packet.getResults());
        packet = new ObuPacket(0xAD, "");
        // Length 01 keeps AA alone. In the next answer, the two bytes 02 00 read low first as 2,
        // so AABB is kept and CC is not.
        assertTrue(receive(packet, frames("BD" + "CF" + "01" + "AA" + "BB")));
        assertArrayEquals(new String[]{"AA"}, packet.getResults());
        packet = new ObuPacket(0xA9, "00");
        assertTrue(receive(packet, frames("B9" + "00" + "0200" + "AABB" + "CC")));
        assertArrayEquals(new String[]{"AABB"}, packet.getResults());
    }

    @Test
    public void badAnswersGiveNoResults() {
        String answer = "B3000901" + "0081" + "04" + "01029000";
        List<byte[]> header = frames(answer);
        // Changing byte 4, inside the 13-byte head, makes the packet reject the answer: the
        // exchange does not end and nothing is kept.
        header.get(0)[4] = 0x75;
        ObuPacket packet = new ObuPacket(0xA3, "0084000004");
        assertFalse(receive(packet, header));
        assertNull(packet.getResults());

        List<byte[]> checksum = frames(answer);
        // One flipped bit in the checksum, three bytes from the end, leaves no results.
        checksum.get(0)[checksum.get(0).length - 3] ^= 1;
        packet = new ObuPacket(0xA3, "0084000004");
        receive(packet, checksum);
        assertNull(packet.getResults());

        List<byte[]> sequence = frames("B3006301" + "0081" + "60" + "015E" + "00".repeat(92) + "9000");
        // Without their first frame, the rest do not end the exchange.
        sequence.remove(0);
        packet = new ObuPacket(0xA3, "0084000004");
        assertFalse(receive(packet, sequence));
        assertNull(packet.getResults());

        packet = new ObuPacket(0xA7, "0084000004");
        // An answer to A3 given to an A7 request, or one with 01 as its second byte, ends the
        // exchange but yields no results.
        assertTrue(receive(packet, frames(answer)));
        assertNull(packet.getResults());
        packet = new ObuPacket(0xA3, "0084000004");
        assertTrue(receive(packet, frames("B3010901" + "0081" + "04" + "01029000")));
        assertNull(packet.getResults());
    }
}
