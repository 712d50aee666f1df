/*
 * Builds a request as hex frames and parses the response chunks that come back. The constructor
 * wraps the command data in a command-specific body, splits it into pieces of up to 92 bytes and
 * frames each with a header, XOR checksum and trailer. onReceive gathers chunks until a frame is
 * whole, checks its checksum and piece order, and appends its data. After the last piece it
 * decodes the message into results according to command.
 */
package obu;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObuPacket {
    public ByteBuffer receiveBuffer;
    public ByteBuffer assemblyBuffer;
    /**
     * Shared by every instance, so frame numbers continue across packets; pre-incremented once per
     * frame.
     */
    public static short sequence;

    public String[] frames;
    public String[] results;
    public int remainingFrames, frameCount, command;

    public ObuPacket(int command, String data){
        this(command, new String[]{data});
    }

    public String[] getResults() {
        return results;
    }

    public String[] getFrames() {
        return frames;
    }

    public boolean onReceive(byte[] data) {
        // An empty receiveBuffer means a new frame, and its first chunk must carry the fixed
        // header bytes or it is ignored.
        if (receiveBuffer.position() == 0) {
            if (data.length < 13 ||
                    data[0] != (byte) 0xfe ||
                    data[1] != (byte) 0x01 ||
                    data[4] != (byte) 0x27 ||
                    data[5] != (byte) 0x12 ||
                    data[12] != (byte) 0x33)
                return false;
            if (data.length > receiveBuffer.remaining())
                return false;
            receiveBuffer.put(data);
        } else if (receiveBuffer.getShort(2) > receiveBuffer.position()) {
            if (data.length > receiveBuffer.remaining()) {
                ((Buffer) receiveBuffer).clear();
                return false;
            }
            receiveBuffer.put(data);
        }
        // Bytes 2-3 hold the total frame length big-endian; a full 20-byte chunk short of it means
        // more chunks follow, while a shorter chunk ends the frame.
        if (receiveBuffer.getShort(2) > receiveBuffer.position() && data.length == 20)
            return false;
        // Byte 11 holds payload length plus 2, so minus 1 it spans the payload and its trailing
        // checksum from offset 13, whose XOR is zero when intact.
        int frameLength = (receiveBuffer.get(11) & 0xff) - 1;
        if (frameLength < 0 || 13 + frameLength > receiveBuffer.limit()) {
            ((Buffer) receiveBuffer).clear();
            return false;
        }
        byte[] frame = new byte[frameLength];
        ((Buffer) receiveBuffer).position(13);
        receiveBuffer.get(frame, 0, frame.length);
        ((Buffer) receiveBuffer).clear();
        if (HexUtil.xorChecksum(frame) == 0) {
            try {
                // The first piece has bit 7 set plus the count of pieces after it; three pieces
                // arrive indexed 0x82, 0x01, 0x00, taking remainingFrames from 2 to 0.
                if ((frame[1] & 0x80) != 0) {
                    frameCount = frame[1] & 0x7f;
                    remainingFrames = frameCount;
                } else {
                    if (remainingFrames - 1 != (frame[1] & 0xff)) {
                        ((Buffer) assemblyBuffer).clear();
                        return false;
                    }
                    remainingFrames--;
                }
                if (frame.length - 4 > assemblyBuffer.remaining()) {
                    ((Buffer) assemblyBuffer).clear();
                    return false;
                }
                // Skips the marker, index and length bytes and drops the trailing checksum,
                // keeping only the piece's data.
                assemblyBuffer.put(frame, 3, frame.length - 4);
                if (remainingFrames > 0)
                    return false;
                ((Buffer) assemblyBuffer).flip();
                byte[] msg = new byte[assemblyBuffer.limit()];
                assemblyBuffer.get(msg);
                // A reply not starting with command | 0x10, or whose status byte is neither 0x00
                // nor 0xcf, still completes with results left as they were.
                if (msg[0] != (byte) (command | 0x10))
                    return true;
                if (msg[1] != 0x00 && msg[1] != (byte) 0xcf)
                    return true;
                switch (command) {
                    case 0xa5:
                    case 0xad:
                        results = new String[]{
                                HexUtil.toHex(Arrays.copyOfRange(msg, 3, (msg[2] & 0xff) + 3))
                        };
                        break;
                    case 0xa9:
                        // The length here is two bytes little-endian at offsets 2 and 3, so 0x05
                        // 0x01 means 261 data bytes.
                        results = new String[]{
                                HexUtil.toHex(Arrays.copyOfRange(msg, 4, ((msg[2] & 0xff) | ((msg[3] & 0xff) << 8)) + 4))
                        };
                        break;
                    default:
                        if (msg[5] != (byte) 0x81)
                            break;
                        int offset = 7;
                        int length = msg[6] & 0xff;
                        // lengths above 128 are encoded in the following (length - 128) bytes
                        if (length > 128) {
                            length = 0;
                            for (int i = 0; i < (msg[6] & 0xff) - 128; i++) {
                                length = (length << 8) | (msg[offset++] & 0xff);
                            }
                        }
                        List<String> list = new ArrayList<>();
                        int checkIndex = 1;
                        byte status = 0;
                        // Records read as index, length, data, with indexes expected 1, 2, 3 in
                        // turn; the first mismatch ends the loop. 01 02 AA BB 02 01 CC gives
                        // "AABB" and "CC".
                        for (int i = 0; i < length; i++) {
                            switch (status) {
                                case 0:
                                    if (msg[offset + i] == checkIndex)
                                        status = 1;
                                    else i = length - 1;
                                    break;
                                case 1:
                                    checkIndex++;
                                    list.add(HexUtil.toHex(Arrays.copyOfRange(msg, offset + i + 1, offset + i + (msg[offset + i] & 0xff) + 1)));
                                    status = 0;
                                    i += msg[offset + i] & 0xff;
                                    break;
                            }
                        }
                        results = list.toArray(new String[0]);
                }
            } catch (IndexOutOfBoundsException e) {
                // A response shorter than its declared lengths ends here with results unchanged,
                // yet onReceive still reports completion.
                Log.e("OBUManager", e.getMessage());
            }
        }
        return true;
    }

    public ObuPacket(int command, String[] frag) {
        this.command = command;
        receiveBuffer = ByteBuffer.allocate(1024);
        assemblyBuffer = ByteBuffer.allocate(1024);
        String frame;
        switch (command) {
            case 0xaf:
            case 0xa9:
                // Stripping spaces writes back into the caller's array; the body is command, a
                // two-byte little-endian byte count, then the data.
                frag[0] = frag[0].replace(" ", "");
                frame = String.format("%02X%02X%02X%s",
                        command,
                        (frag[0].length() / 2) & 0xff,
                        ((frag[0].length() / 2) >> 8) & 0xff,
                        frag[0]);
                break;
            case 0xad:
            case 0xa5:
                frag[0] = frag[0].replace(" ", "");
                frame = String.format("%02X%02X%s",
                        command & 0xff,
                        (frag[0].length() / 2) & 0xff,
                        frag[0]
                );
                break;
            default:
                StringBuilder recordsBuilder = new StringBuilder();
                for (int i = 0; i < frag.length; i++) {
                    // Each record is normalised to uppercase hex without spaces, then prefixed by
                    // its 1-based index and one-byte length.
                    frag[i] = HexUtil.toHex(HexUtil.hexToBytes(frag[i]));
                    recordsBuilder.append(String.format("%02X%02X", i + 1, frag[i].length() / 2));
                    recordsBuilder.append(frag[i]);
                }
                int length = recordsBuilder.length() / 2;
                String prefix = "";
                // Lengths over 0x80 take a length-of-length byte: 300 is 0x012C, giving 82 01 2C;
                // 0x80 or less is one byte.
                if (length > 0x80) {
                    while (true) {
                        prefix = String.format("%02X", length & 0xff) + prefix;
                        length = length >> 8;
                        if (length == 0) break;
                    }
                    prefix = String.format("%02X", prefix.length() / 2 + 0x80) + prefix;
                } else
                    prefix = String.format("%02X", length);

                String cmdFrame = String.format("80%s%s", prefix, recordsBuilder);
                frame = String.format("%02X00%02X%02X%s",
                        command & 0xff,
                        (cmdFrame.length() / 2) & 0xff,
                        ((cmdFrame.length() / 2) >> 8) & 0xff,
                        cmdFrame);
        }
        // split into frames carrying at most 92 bytes each
        frames = new String[(frame.length() / 2 - 1) / 92 + 1];
        // A 200-byte body gives three pieces of 92, 92 and 16 bytes.
        for (int i = 0; i < frames.length; i++) {
            String msg = frame.substring(i * 92 * 2, Math.min((i + 1) * 92 * 2, frame.length()));
            // The piece index is 0x80 | pieces after it on the first piece, then counts down to 0.
            String payload = String.format("01%02X%02X%s",
                    i == 0
                            ? (0x80 | (frames.length - 1))
                            : (frames.length - 1 - i),
                    msg.length() / 2,
                    msg);
            // The length fields count payload plus 16 for the whole frame and payload plus 2 at
            // byte 11, as onReceive reads back.
            frames[i] = String.format("FE01%04X7531%04X0A0012%02X33%s%02X1800",
                    payload.length() / 2 + 16,
                    ++sequence,
                    payload.length() / 2 + 2,
                    payload,
                    HexUtil.xorChecksum(HexUtil.hexToBytes(payload)));
        }
    }
}
