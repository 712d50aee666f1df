/*
 * Logs at debug level and expands 16-bit Bluetooth UUIDs to full ones.
 */
package obu;

import android.util.Log;

import java.util.UUID;

public class ObuLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * A 16-bit Bluetooth UUID on the base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidOf(int shortUuid) {
        // Only the low 16 bits count. Example: 0x2902 and 0x12902 both give
        // 00002902-0000-1000-8000-00805f9b34fb, in lowercase.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid & 0xffff));
    }
}
