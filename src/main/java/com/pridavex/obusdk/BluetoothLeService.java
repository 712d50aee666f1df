/*
 * Runs an Android bound service that keeps one GATT link to a device, subscribes to its notify
 * characteristic and exchanges framed packets with it. connectDevice opens the link,
 * onServicesDiscovered looks up UUID_SERVICE and subscribes, and onDescriptorWrite wakes
 * connectAndWait once every awaited subscription is confirmed. executePacket hands a packet to an
 * ObuManager session and writes its first frame. Each acknowledged write in onCharacteristicWrite
 * then sends the next frame, while notifications go to the session until it reports the exchange
 * done. Pending subscriptions, writes and reads sit in maps that ServiceHandler replays every 300
 * ms until a callback confirms them, and the blocking calls share one monitor, lock, with the
 * callbacks that release them.
 */
package com.pridavex.obusdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.collection.ArrayMap;

import obu.HexUtil;
import obu.ObuLog;
import obu.ObuManager;
import obu.ObuPacket;
import obu.ServiceStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Clients bind through LocalBinder and call initialize before any connect, because connectDevice
 * refuses while bluetoothAdapter is null.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "OBUManager";
    /**
     * STATE_CONNECTING covers a connect in flight. STATE_CONNECTED is set only after UUID_SERVICE
     * has been discovered.
     */
    private int connectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;

    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Broadcast once the GATT link reports connected, before services are discovered, so receivers
     * can see it while isConnected is still false.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.sdjictec.jtobu.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.sdjictec.jtobu.ACTION_GATT_DISCONNECTED";
    /**
     * Broadcast for each successful characteristic read, carrying EXTRA_DATA, EXTRA_ORDER and
     * EXTRA_UUID.
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.sdjictec.jtobu.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.sdjictec.jtobu.EXTRA_DATA";
    public final static String EXTRA_ORDER =
            "com.sdjictec.jtobu.EXTRA_ORDER";
    /**
     * Holds a java.util.UUID, which goes into the Intent as a Serializable extra.
     */
    public final static String EXTRA_UUID =
            "com.sdjictec.bleheat.EXTRA_UUID";
    /**
     * Set by onServicesDiscovered; every write, read and subscription looks its characteristic up
     * here, so all of them fail or return early until discovery finds UUID_SERVICE.
     */
    private BluetoothGattService gattService;
    public final static UUID UUID_SERVICE =
            ObuLog.uuidOf(0xFEE7);

    public final static UUID UUID_WRITE_CHAR =
            ObuLog.uuidOf(0xFEC7);


    public final static UUID UUID_NOTIFY_CHAR =
            ObuLog.uuidOf(0xFEC8);

    /**
     * Descriptor that setNotificationEnabled and setIndicationEnabled write to switch
     * notifications or indications on or off.
     */
    public final static UUID NOTIFY_DESCRIPTOR = ObuLog.uuidOf(0x2902);
    private BluetoothGatt bluetoothGatt;

    /**
     * Desired notify state per characteristic, kept until onDescriptorWrite sees the descriptor
     * hold that state; while non-empty, handler message 0 keeps rewriting it.
     */
    private ArrayMap<UUID, Boolean> notifyingCharacteristics;
    /**
     * Same as notifyingCharacteristics but for indications, replayed by handler message 4.
     */
    private ArrayMap<UUID, Boolean> indicatingCharacteristics;
    /**
     * Latest bytes requested per characteristic, replayed by handler message 1 until an
     * acknowledged write carries exactly these bytes.
     */
    private ArrayMap<UUID, byte[]> pendingWrites;
    /**
     * Characteristics with a read in flight, each at most once, replayed by handler message 2
     * until onCharacteristicRead removes them.
     */
    private ArrayList<UUID> pendingReads;
    /**
     * Characteristics whose subscription has not yet been confirmed; the names are only labels.
     * When the last one is removed, onDescriptorWrite wakes the waiter on lock.
     */
    private ArrayMap<UUID,String> characteristicNames = new ArrayMap<>();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service; it carries the retry messages and delayed runnables.
     */
    private Handler handler = new ServiceHandler(this);
    /**
     * Main-looper handler used only for the per-frame timeout, so closeGatt can clear it without
     * touching retries.
     */
    private Handler mainHandler;
    private ObuManager session;
    /**
     * Zero-length array used only as a monitor. connectAndWait and executePacket both wait on it,
     * so any notifyAll wakes whichever of them is waiting.
     */
    private final byte[] lock = new byte[0];
    /**
     * Set by connectDevice when it opens a new client and cleared on the first connected callback,
     * so only a drop before that callback triggers an automatic reconnect.
     */
    private boolean shouldReconnect;
    private String deviceAddress;

    /**
     * Fires 3 s after the last frame write unless the write chain ends first. It resets the
     * session but does not notify lock, so executePacket keeps waiting until another notify or its
     * own 10 s limit.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            session.reset();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Every notification value goes to the session. A true result, or any exception from
        // onResponse, ends the exchange by waking the thread blocked in executePacket.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ObuLog.log(TAG,"onCharacteristicChanged "+gatt.getDevice().getName()+" changed "+ characteristic.getUuid().toString()+" -> "+HexUtil.toHex(characteristic.getValue())+"("+characteristic.getValue().length+")");
            byte[] result = characteristic.getValue();
            try {
                if (session.onResponse(result)) {
                    synchronized (lock) { //通信完毕
                        lock.notifyAll();
                    }
                }
            }catch (Exception e){
                Log.e(TAG,String.valueOf(e.getMessage()));
                synchronized (lock) { //通信完毕
                    lock.notifyAll();
                }
            }

        }


        // Both branches broadcast the value; the branch only decides whether the read is dropped
        // from pendingReads, which stops handler message 2 from reading it again.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ObuLog.log(TAG,"onCharacteristicRead "+gatt.getDevice().getName()+" read "+ characteristic.getUuid().toString()+" -> "+HexUtil.toHex(characteristic.getValue()));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (pendingReads.contains(characteristic.getUuid())) {
                    pendingReads.remove(characteristic.getUuid());
                    notifyCharacteristicData(ACTION_DATA_AVAILABLE, characteristic,0);
                } else {
                    notifyCharacteristicData(ACTION_DATA_AVAILABLE, characteristic,0);
                }
            }
        }

        // On success it first settles the retry state for that characteristic and then asks the
        // session for the next frame, so each acknowledged write drives the next one in the
        // packet.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ObuLog.log(TAG,"onCharacteristicWrite "+gatt.getDevice().getName()+" write "+ characteristic.getUuid().toString()+" -> "+HexUtil.toHex(characteristic.getValue())+"("+characteristic.getValue().length+")");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (pendingWrites.containsKey(characteristic.getUuid())) {
                    // The acknowledged value may be an older request; for example, if A was
                    // written and then B was requested, the ack for A triggers a write of B, and
                    // only an ack carrying B clears the entry.
                    if (!Arrays.equals(pendingWrites.get(characteristic.getUuid()), characteristic.getValue())) {
                        try {
                            writeCharacteristic(characteristic.getUuid(), pendingWrites.get(characteristic.getUuid()));
                        } catch (RuntimeException ignore) {

                        }
                    } else {
                        pendingWrites.remove(characteristic.getUuid());
                    }
                }
                // A null next frame means the packet is fully sent, so the timeout is cancelled
                // and the thread in executePacket stays parked until a notification completes the
                // exchange.
                byte[] data = session.nextFrame();
                if (data!=null) {
                    try{
                        writeCharacteristic(UUID_WRITE_CHAR,data);
                        scheduleTimeout();
                    }catch (RuntimeException e){
                        // The frame cannot be written, so the exchange ends now.
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }else{
                    mainHandler.removeCallbacks(timeoutTask);
                }
            }



        }

        // Only the connected and disconnected states are handled; a disconnect from a client other
        // than bluetoothGatt is ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Clearing this first means a later drop of an established link is reported but
                // not reconnected.
                shouldReconnect = false;
                ObuLog.log(TAG,"Connected to GATT server.");
                sendActionBroadcast(ACTION_GATT_CONNECTED);
                ObuLog.log(TAG,"Attempting to start service discovery:"+
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == bluetoothGatt) {
                // A client that connectDevice has already left behind is closed there, not here.
                ObuLog.log(TAG,"Disconnected from GATT server. ");
                connectionState = STATE_DISCONNECTED;
                sendActionBroadcast(ACTION_GATT_DISCONNECTED);

                // The client is closed and nulled before any reconnect, so connectDevice takes its
                // new-client path instead of reusing this one.
                if (bluetoothGatt!=null){
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                // Still true only when the link dropped before ever reporting connected, for
                // example when the first attempt fails; connectDevice then retries the same
                // address and sets the flag again.
                if (shouldReconnect) {
                    connectDevice(deviceAddress);
                }

            }
        }



        // Only successful writes to NOTIFY_DESCRIPTOR count. The value read back is compared with
        // the requested state: a match ends retries for that characteristic, and a mismatch writes
        // the descriptor again.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS &&
                    NOTIFY_DESCRIPTOR.equals(descriptor.getUuid())) {
                //description write complete
                UUID characteristicId = descriptor.getCharacteristic().getUuid();

                if (notifyingCharacteristics.containsKey(characteristicId)) {
                    if (notifyingCharacteristics.get(characteristicId)) {
                        if (Arrays.equals(descriptor.getValue(),BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            // Only a confirmed enable removes the characteristic from
                            // characteristicNames, so connectAndWait is released once every
                            // characteristic picked in onServicesDiscovered is subscribed.
                            characteristicNames.remove(characteristicId);
                            if (characteristicNames.isEmpty()) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                            notifyingCharacteristics.remove(characteristicId);

                        } else {
                            // descriptor value did not stick, write it again
                            setNotificationEnabled(characteristicId, true);
                        }

                    } else {
                        if (Arrays.equals(descriptor.getValue(),BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                            // A confirmed disable removes nothing from characteristicNames; it
                            // wakes the waiter only when no subscription is still awaited.
                            if (characteristicNames.isEmpty()) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                            notifyingCharacteristics.remove(characteristicId);


                        } else {
                            // descriptor value did not stick, write it again
                            setNotificationEnabled(characteristicId, false);
                        }
                    }
                }
                if (indicatingCharacteristics.containsKey(characteristicId)) {
                    if (indicatingCharacteristics.get(characteristicId)) {
                        if (Arrays.equals(descriptor.getValue(),BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                            characteristicNames.remove(characteristicId);
                            if (characteristicNames.isEmpty()) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                            indicatingCharacteristics.remove(characteristicId);

                        } else {
                            // descriptor value did not stick, write it again
                            setIndicationEnabled(characteristicId, true);
                        }

                    } else {
                        // Disabling indications is checked against DISABLE_NOTIFICATION_VALUE,
                        // which is the value setIndicationEnabled writes when enabled is false.
                        if (Arrays.equals(descriptor.getValue(),BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                            if (characteristicNames.isEmpty()) {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                            indicatingCharacteristics.remove(characteristicId);


                        } else {
                            // descriptor value did not stick, write it again
                            setIndicationEnabled(characteristicId, false);
                        }
                    }
                }
            }
            ObuLog.log(TAG,"readnotify "+status);
            ObuLog.log(TAG,"readnotify "+descriptor.getCharacteristic().getUuid());
            ObuLog.log(TAG,HexUtil.toHex(descriptor.getValue()));
        }



        // On success the link counts as connected only if UUID_SERVICE exists, and each listed
        // characteristic is then subscribed by notify, else by indicate, depending on its
        // properties.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattService = gatt.getService(UUID_SERVICE);
                if (gattService != null) {
                    // Only finding UUID_SERVICE makes the link count as connected. Until then
                    // connectionState stays STATE_CONNECTING and writeCharacteristic throws.
                    connectionState = STATE_CONNECTED;
                } else {
                    connectionState = STATE_DISCONNECTED;
                }
                // UUID_NOTIFY_CHAR is the only characteristic added here. If it cannot be found or
                // has neither property, nothing is subscribed, characteristicNames stays non-empty
                // and connectAndWait runs to its 10 s limit.
                characteristicNames.put(UUID_NOTIFY_CHAR,"UUID_NOTIFY_CHAR");

                for (int i=0;i<characteristicNames.size();i++) {
                    UUID ch = characteristicNames.keyAt(i);
                    BluetoothGattCharacteristic characteristic = findCharacteristic(ch);
                    if (characteristic != null) {
                        final int charaProp = characteristic.getProperties();

                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            setNotificationEnabled(ch, true);
                        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            setIndicationEnabled(ch, true);
                        }
                    }
                }
            } else {
                // Only this failure status triggers the teardown below; any other failure status
                // is just logged and leaves connectionState as it was.
                if (status == 129) {
                    sendActionBroadcast(ACTION_GATT_DISCONNECTED);
                    connectionState = STATE_DISCONNECTED;
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                    }
                    // One second later the adapter is turned off and its reference dropped, so
                    // connectDevice returns false until initialize is called again and fetches the
                    // adapter anew.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothAdapter.disable();
                            bluetoothAdapter = null;

                        }
                    },1000);

                }
                ObuLog.log(TAG, "onServicesDiscovered received: " + status);
            }
        }


    };

    /**
     * Broadcasts an Intent that carries only the action.
     */
    private void sendActionBroadcast(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void sendDataBroadcast(final String action, byte[] data, UUID char_uuid, int order) {
        final Intent intent = new Intent(action);
        intent.putExtra(BluetoothLeService.EXTRA_DATA, data);
        intent.putExtra(BluetoothLeService.EXTRA_ORDER,order);
        intent.putExtra(BluetoothLeService.EXTRA_UUID,char_uuid);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the characteristic's current value and UUID as ACTION_DATA_AVAILABLE with the
     * given order.
     */
    private void notifyCharacteristicData(final String action,
                                          final BluetoothGattCharacteristic characteristic,int order) {
        sendDataBroadcast(ACTION_DATA_AVAILABLE,characteristic.getValue(),characteristic.getUuid(),order);
    }

    /**
     * Static and holding the service weakly, so queued messages do not keep the service alive;
     * once it is collected, messages are dropped.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<BluetoothLeService> serviceRef;

        ServiceHandler(BluetoothLeService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            BluetoothLeService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // each pending notify/indicate/write/read is retried until its callback confirms it
            switch(msg.what) {

                // Notify retry: the first pending entry is moved to the end and rewritten, and
                // setNotificationEnabled posts message 0 again. With [A, B] pending, A is
                // rewritten and the queue becomes [B, A], so B is next 300 ms later.
                case 0:{
                    ObuLog.log(TAG, "handle notifyFlag "+service.deviceAddress+"----->isConnected:"+service.connectionState+" notifying:"+!(service.bluetoothGatt==null||service.gattService==null||service.notifyingCharacteristics.isEmpty()));
                    // Without a confirmed link, all pending subscriptions are dropped and the
                    // retry chain stops.
                    if (service.connectionState!= STATE_CONNECTED) {
                        service.notifyingCharacteristics.clear();
                        removeMessages(0);
                        break;
                    }
                    // Returning without reposting stops the chain; a later set call starts it
                    // again.
                    if (service.bluetoothGatt==null||service.gattService==null) break;
                    if (!service.notifyingCharacteristics.isEmpty()) {
                        UUID target = service.notifyingCharacteristics.keyAt(0);
                        boolean flag = service.notifyingCharacteristics.valueAt(0);
                        service.notifyingCharacteristics.removeAt(0);
                        service.notifyingCharacteristics.put(target,flag);
                        service.setNotificationEnabled(target,flag);
                        ObuLog.log(TAG, "continueNotify");
                    }
                    break;
                }
                // Indication retry, the same rotation as message 0 but over
                // indicatingCharacteristics, reposted through setIndicationEnabled.
                case 4:{
                    ObuLog.log(TAG, "handle indicateFlag "+service.deviceAddress+"----->isConnected:"+service.connectionState+" indicating:"+!(service.bluetoothGatt==null||service.gattService==null||service.indicatingCharacteristics.isEmpty()));
                    if (service.connectionState!= STATE_CONNECTED) {
                        service.indicatingCharacteristics.clear();
                        removeMessages(4);
                        break;
                    }
                    if (service.bluetoothGatt==null||service.gattService==null) break;
                    if (!service.indicatingCharacteristics.isEmpty()) {
                        UUID target = service.indicatingCharacteristics.keyAt(0);
                        boolean flag = service.indicatingCharacteristics.valueAt(0);
                        service.indicatingCharacteristics.removeAt(0);
                        service.indicatingCharacteristics.put(target,flag);
                        service.setIndicationEnabled(target,flag);
                        ObuLog.log(TAG, "continueNotify");
                    }
                    break;
                }
                // Write retry: rotates the first pending write to the end and writes it again;
                // writeCharacteristic reposts message 1, except when it throws, which ends the
                // chain.
                case 1: {

                    if (service.connectionState!= STATE_CONNECTED) {
                        service.pendingWrites.clear();
                        removeMessages(1);
                        break;
                    }
                    if (service.bluetoothGatt==null||service.gattService==null) break;
                    if (!service.pendingWrites.isEmpty()) {
                        UUID target = service.pendingWrites.keyAt(0);
                        byte[] data = service.pendingWrites.valueAt(0);
                        service.pendingWrites.removeAt(0);
                        service.pendingWrites.put(target, data);
                        try{
                            service.writeCharacteristic(target, data);
                        }catch (RuntimeException ignore){

                        }
                        ObuLog.log(TAG, "continueWrite");
                    }
                    break;
                }
                // Read retry: the first pending read moves to the end of the list and is read
                // again, and readCharacteristic reposts message 2.
                case 2: {

                    if (service.connectionState!= STATE_CONNECTED) {
                        service.pendingReads.clear();
                        removeMessages(2);
                        break;
                    }
                    if (service.bluetoothGatt==null||service.gattService==null) break;
                    if (!service.pendingReads.isEmpty()) {
                        UUID target = service.pendingReads.get(0);
                        service.pendingReads.add(service.pendingReads.remove(0));
                        service.readCharacteristic(target);
                        ObuLog.log(TAG, "continueRead");
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * For a same-process binding, hands the client this service instance so it can call methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Only the collections and session are created here; the adapter is fetched later by
     * initialize.
     */
    @Override
    public void onCreate() {

        notifyingCharacteristics = new ArrayMap<>();
        indicatingCharacteristics = new ArrayMap<>();
        pendingWrites = new ArrayMap<>();
        pendingReads = new ArrayList<>();


        // A single session serves every executePacket call, and its start method decides whether a
        // new packet can begin.
        session = new ObuManager();

        mainHandler = new Handler(Looper.getMainLooper());
    }



    /**
     * Returns true when a connect is under way or the link is already up, not when it is
     * established; the outcome arrives through the GATT callbacks.
     */
    public boolean connectDevice(String address) {
        ObuLog.log(TAG,"connect");
        if (bluetoothAdapter == null || address == null) {
            ObuLog.log(TAG,"BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Reuse applies only to the same address with a live client. An up link returns at once,
        // and otherwise connect is retried on the existing client without touching
        // shouldReconnect.
        if (address.equals(deviceAddress) && bluetoothGatt!= null) {
            // A link that is already up gives no callback to a connect, so it is kept as it is.
            if (connectionState == STATE_CONNECTED) {
                return true;
            }
            ObuLog.log(TAG,"Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            ObuLog.log(TAG,"Device not found.  Unable to connect.");
            return false;
        }
        // The old client is nulled before disconnect so its disconnect callback fails the gatt ==
        // bluetoothGatt test, and close waits 300 ms on handler so the disconnect can go out
        // first.
        if(bluetoothGatt!=null) {
            final BluetoothGatt gatt = bluetoothGatt;
            bluetoothGatt = null;
            gatt.disconnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt.close();
                }
            },300);

        }
        // autoConnect is false, so the attempt is a direct connect; the service is the callback
        // for every client it opens.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        shouldReconnect = true;
        ObuLog.log(TAG, "Trying to create a new connection." + (bluetoothGatt != null));
        deviceAddress = address;
        connectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Returns -1 if connectDevice refuses, 0 if UUID_SERVICE was found, and -6 otherwise. Unless the
     * link is already up, the wait ends when all subscriptions are confirmed, on any other notifyAll
     * on lock, or after 10 s.
     * The outcome is judged by isConnected, not by how the wait ended.
     */
    public ServiceStatus connectAndWait(String address){
        // Starts at -1 so a refused connect needs only its message set.
        ServiceStatus status = new ServiceStatus();
        status.setServiceCode(-1);

        if (!connectDevice(address)){
            status.setMessage("connect failed!!");
            return status;
        }

        synchronized (lock) {
            try {
                // Skipping the wait when already connected matters because a reused, up link
                // produces no callback that would notify lock.
                if (!isConnected()) {
                    lock.wait(10000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (isConnected()){
            status.setServiceCode(0);
        }else{
            status.setServiceCode(-6);
            status.setMessage("connect failed");
        }

        return status;
    }

    /**
     * Does nothing unless both adapter and client exist. Otherwise it cancels the frame timeout,
     * every retry message and any delayed close posted by connectDevice before closing the client.
     */
    public void closeGatt(){
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        mainHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        bluetoothGatt.close();
        bluetoothGatt = null;
        // close gives no callback, so the state is dropped here.
        connectionState = STATE_DISCONNECTED;

    }


    /**
     * Returns null until onServicesDiscovered has found UUID_SERVICE.
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (gattService == null) {
            Log.e(TAG, " e 1");
            return null;
        }
        return gattService.getCharacteristic(uuid);
    }
    /**
     * Fetches the manager, adapter and scanner once and keeps them. A missing manager or adapter
     * throws ExceptionInInitializerError, and the result says only whether Bluetooth is enabled; a
     * disabled adapter is still stored.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                ObuLog.log(TAG,"Unable to initialize BluetoothManager.");
                throw new ExceptionInInitializerError("Unable to initialize BluetoothManager.");
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                ObuLog.log(TAG,"Unable to initialize BluetoothAdapter.");
                throw new ExceptionInInitializerError("Unable to initialize BluetoothAdapter.");

            }
            bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
        }

        return bluetoothAdapter.isEnabled();
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /**
     * Missing adapter, client, service or characteristic makes it return silently. Otherwise the
     * read is recorded once in pendingReads and message 2 is restarted at 300 ms, so overlapping
     * calls share one retry timer.
     */
    public void readCharacteristic(UUID characteristicId) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            ObuLog.log(TAG,"BluetoothAdapter not initialized");
            return;
        }
        if (gattService==null){
            ObuLog.log(TAG,"BluetoothService not initialized");
            return;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicId);

        if (characteristic == null) {
            ObuLog.log(TAG,"BluetoothCharacteristic not initialized");
            return;
        }


        if (!pendingReads.contains(characteristicId)){
            pendingReads.add(characteristicId);
        }

        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2,300);
        boolean state = bluetoothGatt.readCharacteristic(characteristic);
        ObuLog.log(TAG, "read" + characteristicId + " " + state);
    }

    /**
     * Records the wanted indication state and restarts the 300 ms retry before writing the
     * descriptor. It requires gattService to be set and the characteristic to have
     * NOTIFY_DESCRIPTOR.
     */
    public void setIndicationEnabled(UUID characteristicId, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            ObuLog.log(TAG,"BluetoothAdapter not initialized");
            return;
        }
        indicatingCharacteristics.put(characteristicId,enabled);
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4,300);

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicId);

        if (enabled) {
            ObuLog.log(TAG,"Enable Notification");
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        } else {
            ObuLog.log(TAG,"Disable Notification");
            bluetoothGatt.setCharacteristicNotification(characteristic, false);
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR);
            ObuLog.log(TAG,HexUtil.toHex(descriptor.getValue()));
            // Disabling writes DISABLE_NOTIFICATION_VALUE, the same value onDescriptorWrite
            // expects for a confirmed indication disable.
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Works like setIndicationEnabled with notification values and message 0. Local notification
     * delivery is switched before the descriptor write, so values can arrive as soon as the device
     * accepts it.
     */
    public void setNotificationEnabled(UUID characteristicId, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            ObuLog.log(TAG,"BluetoothAdapter not initialized");
            return;
        }
        notifyingCharacteristics.put(characteristicId,enabled);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0,300);

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicId);

            if (enabled) {
                ObuLog.log(TAG,"Enable Notification");
                bluetoothGatt.setCharacteristicNotification(characteristic, true);
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            } else {
                ObuLog.log(TAG,"Disable Notification");
                bluetoothGatt.setCharacteristicNotification(characteristic, false);
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR);
                ObuLog.log(TAG,HexUtil.toHex(descriptor.getValue()));
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            }

    }

    /**
     * Restarting on each frame makes the 3 s limit apply per frame, not per packet: three frames
     * each acknowledged within 1 s never let it fire.
     */
    private void scheduleTimeout(){
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask,3000L);
    }

    /**
     * Codes: -2 when the session refuses to start, -3 when the first frame cannot be written, -5
     * when no result comes back, 0 with the first result as service info.
     */
    public ServiceStatus executePacket(ObuPacket packet) {
        ServiceStatus service_status = new ServiceStatus();
        if (!session.start(packet)){
            service_status.setServiceCode(-2);
            service_status.setMessage("bluetooth is busy");
            return service_status;
        }

        try{
            // The session is reset on failure so a later packet can start.
            writeCharacteristic(UUID_WRITE_CHAR, session.nextFrame());
        }catch (RuntimeException e){
            service_status.setServiceCode(-3);
            service_status.setMessage(e.getMessage());
            session.reset();
            return service_status;
        }
        scheduleTimeout();

        // Wakes on a completing notification, a failed frame write, any other notifyAll on lock,
        // or after 10 s; the outcome is judged only by the session's results.
        synchronized (lock) {
            try {
                lock.wait(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reset happens before results are read, so getResults is expected to return what the
        // exchange collected.
        session.reset();
        String[] results = session.getResults();
        if (results != null && results.length>0) {
            service_status.setServiceCode(0);
            service_status.setServiceInfo(results[0]);
        }else{
            service_status.setServiceCode(-5);
            service_status.setMessage("data return is empty or error");
            return service_status;
        }
        return service_status;
    }

    /**
     * A null frame is ignored. A missing link, service or characteristic throws RuntimeException,
     * which callers here catch to end the exchange or to skip a retry.
     */
    public void writeCharacteristic(UUID characteristicId, byte[] data) {
        if (data==null) return;
        ObuLog.log(TAG,"writeCharacteristic "+characteristicId.toString()+" -> "+HexUtil.toHex(data)+"("+data.length+")");
        if (bluetoothAdapter == null || bluetoothGatt == null || connectionState!=STATE_CONNECTED) {
            ObuLog.log(TAG,"BluetoothAdapter not initialized"+(bluetoothAdapter==null)+" "+(bluetoothGatt==null)+" "+connectionState);
            throw new  RuntimeException("BluetoothAdapter not initialized"+(bluetoothAdapter==null)+" "+(bluetoothGatt==null)+" "+connectionState);
        }
        if (gattService==null){
            ObuLog.log(TAG,"BluetoothService not initialized");
            throw new  RuntimeException("BluetoothService not initialized");
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicId);
        if (characteristic == null) {
            ObuLog.log(TAG,"BluetoothCharacteristic not initialized");
            throw new  RuntimeException("BluetoothCharacteristic not initialized");
        }

        // Recorded before the write so onCharacteristicWrite can compare the acknowledged value
        // with the latest one requested. Posting message 1 makes the handler write it again every
        // 300 ms until onCharacteristicWrite confirms it.
        pendingWrites.put(characteristicId,data);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,300);
        boolean state = characteristic.setValue(data);
        ObuLog.log(TAG,characteristicId+" set value: "+state+" "+HexUtil.toHex(data));
        // The write's return value is not checked; a write that does not go out is repeated by
        // message 1 until onCharacteristicWrite clears the entry.
        bluetoothGatt.writeCharacteristic(characteristic);

    }

}
