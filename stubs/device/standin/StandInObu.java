/*
 * Stand-in for the OBU, the device on the far side of Bluetooth that these machines lack. It stands
 * at an address behind Robolectric's Bluetooth shadows: for each GATT client that connects it
 * offers service 0xFEE7 with 0xFEC7 (write) and 0xFEC8 (indicate, with descriptor 0x2902, and
 * readable: its value is the last chunk it indicated), and reports the connection from its own
 * thread. It joins the 20-byte chunks written to 0xFEC7 into frames, checks them, joins a request's
 * frames by their sequence flags, and answers each whole request in 20-byte chunks on 0xFEC8 from
 * its own thread: the device information, or each APDU of a list as its card answers it. Its data
 * (device information and the cards' files) comes from a plain data file, by default
 * stubs/device/obu-data.txt. It decodes and encodes with its own code, not with the project's.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.pridavex.obusdk.ObuManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInObu implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID UUID_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_INDICATE = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final int FRAME_DATA = 92;
    private static final int CHUNK = 20;
    private static final long DELAY_MS = 50;

    private final Map<String, Card> cards = new HashMap<>();
    private byte[] info = new byte[0];
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in OBU");
        t.setDaemon(true);
        return t;
    });

    /**
     * Lines: "info HEX" (the device information); "CARD DF PATH" and "CARD EF PATH SFI HEX", CARD
     * being user or esam and PATH the file ids from the MF down (3F00/1001/0015); # starts a comment.
     */
    public static StandInObu load(Path dataFile) throws IOException {
        StandInObu obu = new StandInObu();
        obu.cards.put("user", new Card());
        obu.cards.put("esam", new Card());
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("info")) {
                obu.info = HEX.parseHex(f[1]);
            } else if (f[1].equals("DF")) {
                obu.cards.get(f[0]).addDf(f[2]);
            } else {
                obu.cards.get(f[0]).addEf(f[2], Integer.parseInt(f[3], 16), HEX.parseHex(f[4]));
            }
        }
        return obu;
    }

    public StandInObu placeAt(Context context, String address) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this);
        return this;
    }

    /**
     * Runs inside connectGatt, before the app holds the client: the link comes up from this
     * device's own thread.
     */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        new Link(gatt);
        thread.schedule(() -> shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress()),
                DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private byte[] answer(byte[] request) {
        int command = request[0] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command | 0x10);
        out.write(0x00); // status: done
        if (command == ObuManager.CMD_DEVICE_INFO) {
            out.write(info.length);
            out.writeBytes(info);
            return out.toByteArray();
        }
        Card card = command == ObuManager.CMD_CARD_APDU ? cards.get("user")
                : command == ObuManager.CMD_ESAM_APDU ? cards.get("esam") : null;
        if (card == null) {
            return null;
        }
        // request: command, 00, its length (2 bytes, low first), 80, the list's length, then for
        // each APDU its index, its length and itself
        int at = 6;
        int length = request[5] & 0xff;
        if (length > 0x80) {
            int n = length - 0x80;
            length = 0;
            for (int i = 0; i < n; i++) {
                length = (length << 8) | (request[at++] & 0xff);
            }
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int end = at + length; at < end; at += 2 + (request[at + 1] & 0xff)) {
            byte[] response = card.process(Arrays.copyOfRange(request, at + 2, at + 2 + (request[at + 1] & 0xff)));
            records.write(request[at]);
            records.write(response.length);
            records.writeBytes(response);
        }
        // answer: command | 0x10, status, the length of the rest (2 bytes, low first), 00, 81, the
        // list's length, then each answer with its index and length
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(0x00);
        rest.write(0x81);
        int size = records.size();
        if (size > 0x80) {
            int n = size > 0xff ? 2 : 1;
            rest.write(0x80 + n);
            for (int i = n - 1; i >= 0; i--) {
                rest.write(size >> (8 * i));
            }
        } else {
            rest.write(size);
        }
        rest.writeBytes(records.toByteArray());
        out.write(rest.size());
        out.write(rest.size() >> 8);
        out.writeBytes(rest.toByteArray());
        return out.toByteArray();
    }

    private static byte xor(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) {
            sum ^= b;
        }
        return sum;
    }

    /**
     * One GATT client's link: it stands between the client and the app's callback.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(UUID_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        private ByteArrayOutputStream request;
        private int remaining;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            indicate.addDescriptor(new BluetoothGattDescriptor(UUID_CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(indicate);
            shadow.addDiscoverableService(service);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (UUID_WRITE.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        private synchronized void receive(byte[] chunk) {
            incoming.writeBytes(chunk);
            byte[] b = incoming.toByteArray();
            if (b.length < 4) {
                return;
            }
            int total = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            if (b.length < total) {
                return;
            }
            incoming.reset();
            // FE 01, total length, 75 31, sequence, 0A 00 12, length, 33, PTK, checksum, 18 00
            int n = total - 16;
            String head = HEX.formatHex(b, 0, Math.min(13, b.length));
            byte[] payload = n < 3 || !head.matches("FE01....7531....0A0012..33") || (b[11] & 0xff) != n + 2
                    || b[14 + n] != 0x18 || b[15 + n] != 0 ? null : Arrays.copyOfRange(b, 13, 13 + n);
            if (payload == null || xor(payload) != b[13 + n] || payload[0] != 1 || (payload[2] & 0xff) != n - 3) {
                request = null;
                return;
            }
            // PTK: 01, sequence flag (80 | frames left in the first, then the frames left), length, data
            int flag = payload[1] & 0xff;
            if ((flag & 0x80) != 0) {
                request = new ByteArrayOutputStream();
                remaining = flag & 0x7f;
            } else if (request == null || flag != remaining - 1) {
                request = null;
                return;
            } else {
                remaining = flag;
            }
            request.write(payload, 3, n - 3);
            if (remaining == 0) {
                byte[] answer = answer(request.toByteArray());
                request = null;
                if (answer != null) {
                    thread.schedule(() -> indicate(answer), DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        }

        private void indicate(byte[] answer) {
            for (byte[] frame : frames(answer)) {
                for (int at = 0; at < frame.length; at += CHUNK) {
                    byte[] cccd = indicate.getDescriptor(UUID_CCCD).getValue();
                    if (cccd == null || cccd[0] == 0 || shadowOf(gatt).isClosed()) {
                        return;
                    }
                    indicate.setValue(Arrays.copyOfRange(frame, at, Math.min(frame.length, at + CHUNK)));
                    app.onCharacteristicChanged(gatt, indicate);
                }
            }
        }
    }

    /**
     * An answer's frames: FE 01, total length, 27 12, sequence, 0A 00 12, length, 33, then the PTK
     * part (01, sequence flag, length, at most 92 bytes of the answer), its checksum, 18 00.
     */
    public static List<byte[]> frames(byte[] answer) {
        List<byte[]> frames = new ArrayList<>();
        int count = (answer.length + FRAME_DATA - 1) / FRAME_DATA;
        for (int i = 0; i < count; i++) {
            byte[] data = Arrays.copyOfRange(answer, i * FRAME_DATA, Math.min(answer.length, (i + 1) * FRAME_DATA));
            byte[] payload = concat(new byte[]{1, (byte) (i == 0 ? 0x80 | (count - 1) : count - 1 - i),
                    (byte) data.length}, data);
            int total = payload.length + 16;
            int seq = SEQUENCE.incrementAndGet();
            frames.add(concat(new byte[]{(byte) 0xFE, 0x01, (byte) (total >> 8), (byte) total, 0x27, 0x12,
                    (byte) (seq >> 8), (byte) seq, 0x0A, 0x00, 0x12, (byte) (payload.length + 2), 0x33},
                    payload, new byte[]{xor(payload), 0x18, 0x00}));
        }
        return frames;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
