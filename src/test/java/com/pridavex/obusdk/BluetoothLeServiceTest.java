/*
 * Drives BluetoothLeService directly, bound through the binder ObuHost registers. The devices are
 * the StandInObu at ObuHost.ADDRESS and devices built in place through Robolectric's GATT
 * connection interceptor. The tests cover what the service broadcasts, how it subscribes to the
 * notify characteristic, and how it retries a link that drops while opening or a write that is
 * refused. They also cover how it ignores a late disconnect from a client it has left, and when
 * executePacket refuses or fails. Blocking calls run on their own threads wherever the test must
 * meanwhile change the device or move the main looper.
 */
package com.pridavex.obusdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import example.ObuHost;

import obu.ObuPacket;
import obu.ServiceStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * A second address, where no device answers unless a test places the StandInObu there or
     * intercepts its connections.
     */
    private static final String OTHER = "00:11:22:33:44:55";

    private ObuHost host;
    private BluetoothAdapter adapter;
    private BluetoothLeService service;

    /**
     * Binds the service as ObuManager does.
     */
    @Before
    public void bind() throws Exception {
        host = new ObuHost();
        adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        // The ServiceConnection is delivered only when the main looper runs, hence the idle below.
        // Without it, service stays null and initialize throws NullPointerException.
        host.app.bindService(new Intent(host.app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // initialize must succeed before connectAndWait, as in ObuManager.connect; here it does
        // because ObuHost enabled the adapter.
        assertTrue(service.initialize());
    }

    /**
     * Every connect makes a new BluetoothGatt for the device, so the last one is the client of the
     * latest connect. An address never connected throws IndexOutOfBoundsException.
     */
    private BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static BluetoothGattCharacteristic char3(BluetoothGatt gatt) {
        return gatt.getService(BluetoothLeService.UUID_SERVICE).getCharacteristic(BluetoothLeService.UUID_NOTIFY_CHAR);
    }

    @Test
    public void readAndConnectionChangesAreBroadcast() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // A whole packet exchange runs between the connect and the read, yet exactly three intents
        // arrive. The exchange's answer frames therefore produce no ACTION_DATA_AVAILABLE
        // broadcast; only the explicit read does.
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        assertEquals(0, service.executePacket(new ObuPacket(ObuManager.CMD_DEVICE_INFO, "")).getServiceCode());
        service.readCharacteristic(BluetoothLeService.UUID_NOTIFY_CHAR);
        BluetoothGatt gatt = lastGatt(ObuHost.ADDRESS);
        shadowOf(gatt).notifyDisconnection(ObuHost.ADDRESS);
        // Broadcasts are delivered on the main looper, so without this idle, received stays empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        assertEquals(BluetoothLeService.ACTION_GATT_CONNECTED, received.get(0).getAction());
        Intent read = received.get(1);
        assertEquals(BluetoothLeService.ACTION_DATA_AVAILABLE, read.getAction());
        assertEquals(BluetoothLeService.UUID_NOTIFY_CHAR, read.getSerializableExtra(BluetoothLeService.EXTRA_UUID));
        assertArrayEquals(char3(gatt).getValue(), read.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
        assertEquals(BluetoothLeService.ACTION_GATT_DISCONNECTED, received.get(2).getAction());
    }

    @Test
    public void subscribesWithNotificationsWhereOfferedElseWithIndications() {
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        // The StandInObu's characteristic gets the indication value. The device at OTHER offers
        // both NOTIFY and INDICATE and gets the notification value instead.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                char3(lastGatt(ObuHost.ADDRESS)).getDescriptor(BluetoothLeService.NOTIFY_DESCRIPTOR).getValue());

        // The interceptor runs when the service calls connectGatt for OTHER. It gives the client a
        // service with a writable descriptor and reports the connection 50 ms later from another
        // thread.
        shadowOf(adapter.getRemoteDevice(OTHER)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService offered = new BluetoothGattService(BluetoothLeService.UUID_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY_CHAR,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.NOTIFY_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            offered.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(offered);
            later(() -> shadowOf(gatt).notifyConnection(OTHER));
        });
        assertEquals(0, service.connectAndWait(OTHER).getServiceCode());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                char3(lastGatt(OTHER)).getDescriptor(BluetoothLeService.NOTIFY_DESCRIPTOR).getValue());
    }

    @Test
    public void aLinkThatDropsBeforeItIsUpIsConnectedAgain() {
        AtomicInteger attempts = new AtomicInteger();
        // The first attempt reports status 133 with STATE_DISCONNECTED before the link is up. From
        // the second attempt on, the client goes to the StandInObu, so success on exactly two
        // attempts shows one retry.
        shadowOf(adapter.getRemoteDevice(ObuHost.ADDRESS)).setGattConnectionInterceptor(gatt -> {
            if (attempts.incrementAndGet() > 1) {
                host.obu.onNewGattConnection(gatt);
                return;
            }
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            later(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        assertEquals(2, attempts.get());
    }

    @Test
    public void theLeftClientsLateDisconnectKeepsTheNewLink() {
        // The same StandInObu now answers at both addresses.
        host.obu.placeAt(host.app, OTHER);
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        BluetoothGatt left = lastGatt(ObuHost.ADDRESS);
        // Keeping the first client's callback lets the test report that client's disconnect after
        // the service has moved on to OTHER.
        BluetoothGattCallback app = shadowOf(left).getGattCallback();
        assertEquals(0, service.connectAndWait(OTHER).getServiceCode());
        // This late STATE_DISCONNECTED must leave the link to OTHER open, which the next exchange
        // proves by succeeding.
        app.onConnectionStateChange(left, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, service.executePacket(new ObuPacket(ObuManager.CMD_DEVICE_INFO, "")).getServiceCode());
    }

    @Test
    public void anUnacknowledgedWriteIsWrittenAgain() throws Exception {
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        ShadowBluetoothGatt gatt = shadowOf(lastGatt(ObuHost.ADDRESS));
        // With every write refused, the exchange cannot go out. It runs on its own thread because
        // executePacket blocks until an answer or a failure.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        FutureTask<ServiceStatus> exchange = new FutureTask<>(() -> service.executePacket(new ObuPacket(ObuManager.CMD_DEVICE_INFO, "")));
        new Thread(exchange).start();
        // After 200 ms writes are accepted again. Moving the main looper 300 ms is what lets the
        // write be made again. The exchange then ends with the device information readDevicesInfo
        // answers in ObuJobsTest, compared after its first two hex digits.
        Thread.sleep(200);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("4F4255535441010200112233AABB", exchange.get().getServiceInfo().substring(2));
    }

    /**
     * ServiceStatus keeps any failing code as -1: the message tells the failures apart.
     */
    @Test
    public void executePacketFailsWhenNotConnectedBusyOrUnanswered() throws Exception {
        // Before any connect, the failure is immediate, with a message starting "BluetoothAdapter
        // not initialized".
        ServiceStatus notConnected = service.executePacket(new ObuPacket(ObuManager.CMD_DEVICE_INFO, ""));
        assertEquals(-1, notConnected.getServiceCode());
        assertTrue(notConnected.getMessage(), notConnected.getMessage().startsWith("BluetoothAdapter not initialized"));
        assertEquals(0, service.connectAndWait(ObuHost.ADDRESS).getServiceCode());
        // the stand-in OBU answers no command 0xAF
        FutureTask<ServiceStatus> unanswered = new FutureTask<>(() -> service.executePacket(new ObuPacket(0xAF, "00")));
        // The unanswered exchange holds the service. 500 ms later a second exchange is refused at
        // once as busy, and the first ends with its own message once it stops waiting.
        new Thread(unanswered).start();
        Thread.sleep(500);
        assertEquals("bluetooth is busy", service.executePacket(new ObuPacket(ObuManager.CMD_DEVICE_INFO, "")).getMessage());
        assertEquals("data return is empty or error", unanswered.get().getMessage());
    }

    /**
     * A device reports from its own thread, once the app holds its client.
     */
    private static void later(Runnable report) {
        // The 50 ms let connectGatt return, so the service holds its BluetoothGatt before the
        // report arrives. An interrupt drops the report.
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            report.run();
        }).start();
    }
}
