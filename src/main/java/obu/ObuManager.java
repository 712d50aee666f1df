/*
 * Runs one request/response exchange at a time. start turns a packet's hex frames into byte
 * chunks, and nextFrame hands them out in order. onResponse passes incoming bytes to the packet
 * until it reports completion, which returns the manager to idle, and results are then read from
 * the packet.
 */
package obu;

import android.util.Log;

import java.util.Arrays;

public class ObuManager {
    // 0 = idle, 1 = waiting for a response
    public int status = 0;
    public ObuPacket packet;
    public byte[][][] packets;
    /**
     * Cursor for nextFrame: which frame, and which chunk within it, is sent next.
     */
    public int packetIndex, frameIndex;

    public void reset() {
        status = 0;
    }

    public byte[] nextFrame() {
        // Returns null once every chunk is sent, though status stays 1 until a response completes.
        if (packetIndex == packets.length || status == 0)
            return null;

        byte[] frame = packets[packetIndex][frameIndex];
        if (frameIndex < packets[packetIndex].length - 1) {
            frameIndex++;
        } else {
            frameIndex = 0;
            packetIndex++;
        }
        Log.e("OBUManager", HexUtil.toHex(frame));
        return frame;
    }

    public String[] getResults() {
        return packet.getResults();
    }

    public boolean onResponse(byte[] frame) throws Exception {
        if (packet == null || status == 0) {
            throw new Exception("packet is null(" + (packet == null) + "),status is idle(" + (status == 0) + ")");
        }
        if (packet.onReceive(frame)) {
            status = 0;
            return true;
        }
        return false;
    }

    /**
     * Refuses a new packet while one is in progress, so the cursors and packet are only replaced
     * when idle.
     */
    public boolean start(ObuPacket packet) {
        if (status != 0)
            return false;
        status = 1;
        // A 45-byte frame becomes chunks of 20, 20 and 5 bytes, and a 40-byte frame exactly two.
        byte[][][] packets = new byte[packet.getFrames().length][][];
        for (int y = 0; y < packet.getFrames().length; y++) {
            byte[] frame = HexUtil.hexToBytes(packet.getFrames()[y]);
            // split each frame into chunks of at most 20 bytes
            byte[][] msg = new byte[(frame.length - 1) / 20 + 1][];
            for (int x = 0; x < msg.length; x++)
                msg[x] = Arrays.copyOfRange(frame, x * 20, Math.min(frame.length, (x + 1) * 20));
            packets[y] = msg;
        }
        this.packets = packets;
        this.packetIndex = 0;
        this.frameIndex = 0;
        this.packet = packet;
        return true;
    }
}
