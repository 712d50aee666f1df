/*
 * Static helpers that turn byte arrays into hex text and back, and compute the running XOR that
 * serves as a frame checksum.
 */
package obu;

public class HexUtil {
    public static String toHex(byte[] bytes) {
        return formatHex(bytes, "%02X");
    }

    /**
     * Each byte is masked with 0xff so negative bytes print unsigned; -1 with "%02X" gives "FF",
     * never "FFFFFFFF".
     */
    public static String formatHex(byte[] bytes, String format) {
        if (bytes == null || bytes.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format(format, (b & 0xff)));
        return sb.toString();
    }

    public static byte xorChecksum(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes)
            sum ^= b;
        return sum;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Spaces are stripped before sizing, and an odd digit count rounds up: "ABC" yields 0xAB
        // then 0x0C, the last digit parsed alone. Any non-hex digit makes the whole result null.
        byte[] byteArray = new byte[(hex.replace(" ", "").length() + 1) / 2];
        String hexString = hex.replace(" ", "");
        for (int i = 0; i < byteArray.length; i++) {
            try {
                byteArray[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, Math.min((i + 1) * 2, hexString.length())), 16) & 0xff);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        return byteArray;
    }
}
