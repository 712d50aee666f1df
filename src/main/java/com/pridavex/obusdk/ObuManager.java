/*
 * Gives the plugin a single entry to the OBU. create binds BluetoothLeService, and the
 * ServiceConnection fills in service on the main thread. connect waits for that binding and then
 * opens the GATT link. sendApdu and readDevicesInfo wrap their command in an ObuPacket for the
 * service's executePacket. Every failure found here returns a ServiceStatus with code -1 and a
 * message rather than throwing, so callers check getServiceCode. connectedAddress holds the last
 * address connect succeeded with, and readDevicesInfo requires it.
 */
package com.pridavex.obusdk;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import obu.ObuPacket;
import obu.ServiceStatus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK object: binds BluetoothLeService and runs the OBU's commands through it, one exchange at
 * a time.
 */
public class ObuManager {
    /**
     * APDU-list commands, one for each channel; ObuPacket frames both as an APDU list.
     */
    public static final int CMD_CARD_APDU = 0xA3;   // type 0, the user card
    public static final int CMD_ESAM_APDU = 0xA7;   // type 1, the ESAM
    public static final int CMD_DEVICE_INFO = 0xA5;

    /**
     * Counted down on the first binding only; once open it stays open.
     */
    private final CountDownLatch bound = new CountDownLatch(1);
    /**
     * Written by the connection callbacks on the main thread and read from the threads that run
     * exchanges. It is cleared when the service disconnects.
     */
    private volatile BluetoothLeService service;
    private volatile String connectedAddress;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            bound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Returns null when the context is null or the bind is refused.
     */
    public static ObuManager create(Context context) {
        if (context == null) {
            return null;
        }
        ObuManager manager = new ObuManager();
        Intent intent = new Intent(context, BluetoothLeService.class);
        // bindService returning false drops the manager and answers null.
        if (!context.bindService(intent, manager.connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        return manager;
    }

    /**
     * Waits for the binding, so it must not run on the main thread, which delivers it.
     */
    public ServiceStatus connect(BluetoothDevice device) {
        try {
            // A wait that times out after 10 s, or is interrupted, falls through to the null check
            // below, which reports the service as not bound.
            bound.await(10000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Read once into a local, so the checks and calls below use one instance even if the field
        // is cleared meanwhile.
        BluetoothLeService service = this.service;
        if (service == null) {
            return failed("BluetoothLeService is not bound");
        }
        if (!service.initialize()) {
            return failed("bluetooth is off");
        }
        ServiceStatus status = service.connectAndWait(device.getAddress());
        // Only code 0 records the address; a failed connect leaves the earlier address in place.
        if (status.getServiceCode() == 0) {
            connectedAddress = device.getAddress();
        }
        return status;
    }

    public void disconnect() {
        BluetoothLeService service = this.service;
        if (service != null) {
            service.closeGatt();
        }
    }

    public ServiceStatus sendApdu(int type, String apdu) {
        // Example: sendApdu(1, "0084000004") frames the APDU under 0xA7. Type 2 never reaches the
        // service and answers -1 with "unknown command type 2".
        switch (type) {
            case 0:
                return execute(new ObuPacket(CMD_CARD_APDU, apdu));
            case 1:
                return execute(new ObuPacket(CMD_ESAM_APDU, apdu));
            default:
                return failed("unknown command type " + type);
        }
    }

    public ServiceStatus readDevicesInfo(String deviceId) {
        // deviceId must equal the last successful connect's address exactly, letter case included,
        // so a null deviceId fails as well.
        if (connectedAddress == null || !connectedAddress.equals(deviceId)) {
            return failed("device " + deviceId + " is not connected");
        }
        return execute(new ObuPacket(CMD_DEVICE_INFO, ""));
    }

    private ServiceStatus execute(ObuPacket packet) {
        BluetoothLeService service = this.service;
        if (service == null) {
            return failed("BluetoothLeService is not bound");
        }
        return service.executePacket(packet);
    }

    /**
     * The code is always -1; only the message tells one failure from another.
     */
    private static ServiceStatus failed(String message) {
        ServiceStatus status = new ServiceStatus();
        status.setServiceCode(-1);
        status.setMessage(message);
        return status;
    }
}
