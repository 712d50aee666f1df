/*
 * Stand-in for the OBU's cards (a device these machines lack): the user card or the ESAM, a small
 * file tree (the MF 3F00, DFs, EFs with short file ids) that answers SELECT by file id, READ BINARY
 * by short file id and GET CHALLENGE, each answer ending in its status word. It decodes and
 * encodes with its own code, not with the project's.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Card {
    private static final String MF = "3F00";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Set<String> files = new HashSet<>();           // paths of DFs and EFs, e.g. 3F00/1001
    private final Set<String> dfs = new HashSet<>();
    private final Map<String, byte[]> efsBySfi = new HashMap<>(); // "DF path#sfi" to content
    private String currentDf = MF;

    Card() {
        dfs.add(MF);
    }

    void addDf(String path) {
        files.add(path);
        dfs.add(path);
    }

    void addEf(String path, int sfi, byte[] content) {
        files.add(path);
        efsBySfi.put(path.substring(0, path.lastIndexOf('/')) + "#" + sfi, content);
    }

    synchronized byte[] process(byte[] apdu) {
        // Unlike ISO 7816-4 cards, which check the class byte, this stub never reads it, and
        // SELECT ignores P1, P2 and Lc and always takes the first two data bytes as a file id.
        if (apdu.length < 5 || (apdu[1] == (byte) 0xA4 && apdu.length < 7)) {
            return sw(0x6700);
        }
        switch (apdu[1] & 0xff) {
            case 0xA4: // SELECT by file id
                String fid = String.format("%02X%02X", apdu[5], apdu[6]);
                String path = currentDf + "/" + fid;
                if (fid.equals(MF)) {
                    currentDf = MF;
                } else if (!files.contains(path)) {
                    return sw(0x6A82);
                } else if (dfs.contains(path)) {
                    currentDf = path;
                }
                return sw(0x9000);
            case 0xB0: // READ BINARY, by short file id
                if ((apdu[2] & 0x80) == 0) {
                    return sw(0x6986);
                }
                byte[] content = efsBySfi.get(currentDf + "#" + (apdu[2] & 0x1f));
                int offset = apdu[3] & 0xff;
                int length = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
                if (content == null) {
                    return sw(0x6A82);
                }
                if (offset > content.length) {
                    return sw(0x6B00);
                }
                return withSw(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + length)));
            case 0x84: // GET CHALLENGE
                // An Le of 00 gives an empty challenge here, while in ISO 7816-4 short APDUs an Le
                // of 00 asks for 256 bytes.
                byte[] challenge = new byte[apdu[4] & 0xff];
                RANDOM.nextBytes(challenge);
                return withSw(challenge);
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] withSw(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(data);
        out.writeBytes(sw(0x9000));
        return out.toByteArray();
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
