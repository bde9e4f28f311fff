/*
 * Holds one GATT connection to a BLE peripheral as a bound Android service, writes string commands
 * to a fixed write characteristic, and turns notifications from a fixed notify characteristic into
 * events on a caller-supplied BleCallback. A client binds, calls initialize, then calls connect.
 * The GATT callback then marks the link connected, starts service discovery and enables
 * notifications. Data goes out in one of two ways: writeData checks 2 s later whether a sync reply
 * arrived, and enqueueCommands sends a list one command per 100 ms from a Handler loop.
 */
package com.cydedex.ui.devadd.bluetooth;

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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothLeService extends Service {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Set only by connect. Every event path calls it without a null check, so connect must run
     * before writeData or any GATT event.
     */
    private BleCallback callback;

    /**
     * Becomes CONNECTING in connect and CONNECTED only in onConnectionStateChange. disconnect,
     * close and the disconnect event reset it, and isConnected reads nothing else.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * sendRunnable sends these head-first. enqueueCommands replaces the contents instead of
     * appending.
     */
    private ArrayList<BluetoothCommand> commandQueue = new ArrayList<>();

    /**
     * Built lazily by enqueueCommands on the calling thread's Looper. A null value means the send
     * loop is stopped.
     */
    private Handler handler;
    private Runnable sendRunnable;

    /**
     * These UUIDs must match the peripheral's GATT table. If they don't, writeCommand drops
     * commands silently, writeData reports DATA_SYNC_FAILED and notifications stay off.
     */
    private static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");//服务UUID
    private static final UUID writeCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");//读写 写特征UUID
    private static final UUID notifyCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");//通知 读取特征UUID
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//通知 描述符
    private String deviceAddress;

    /**
     * Set by a notification whose first byte is d0, and read by the check that writeData posts.
     */
    public boolean syncSignalReceived = false;

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT is closed when clients unbind. A later connect then builds a new one even for
        // the same address, because bluetoothGatt is null.
        close();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Does nothing until initialize has set the adapter. The GATT object stays open here and is
     * closed when onConnectionStateChange reports DISCONNECTED.
     */
    public void disconnect() {
        if (bluetoothAdapter != null) {
            if (bluetoothGatt != null) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                bluetoothGatt.disconnect();
            }
        }
    }

    /**
     * Removing the pending runnable and nulling the handler stop the send loop. A tick already
     * running sees a null handler and returns without reposting.
     */
    public void clearQueue() {
        commandQueue.clear();
        if (handler != null) {
            handler.removeCallbacks(sendRunnable);
            handler = null;
        }
        sendRunnable = null;
    }

    /**
     * connect reports CONNECT_FAILED while the adapter is null, so this must return true first.
     * The manager is cached, but the adapter is fetched again on each call.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Called by the send loop. With no GATT, no discovered service or no write characteristic, the
     * command is skipped without any event, and the loop still removes it from the queue.
     */
    public void writeCommand(BluetoothCommand command) {
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharUuid);
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(BleDataUtil.stringToBytes(command.getData()));
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * 写入数据
     */
    public void writeData(String command) {
        if (bluetoothGatt == null) {
            callback.onDataEvent(BleEvents.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            callback.onDataEvent(BleEvents.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(writeCharUuid);
        if (gattCharacteristic == null) {
            callback.onDataEvent(BleEvents.BleEvent.DATA_SYNC_FAILED);
            return;
        }
        gattCharacteristic.setValue(BleDataUtil.stringToBytes(command));
        bluetoothGatt.writeCharacteristic(gattCharacteristic);
        //启动超时任务
        syncSignalReceived = false;
        // Clearing the flag just before this means only a d0 that arrives after the write counts.
        // For example, with the write at 0 ms and d0 at 500 ms, the check at 2000 ms reports
        // DATA_SYNC_SUCCED, and with no d0 it reports DATA_SYNC_DELAY. The check clears the flag
        // again, and this Handler needs a Looper on the calling thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (syncSignalReceived) {
                    callback.onDataEvent(BleEvents.BleEvent.DATA_SYNC_SUCCED);
                } else {
                    callback.onDataEvent(BleEvents.BleEvent.DATA_SYNC_DELAY);
                }
                syncSignalReceived = false;
            }
        }, 2000);
    }

    /**
     * Replaces pending commands and restarts the loop. For example, three commands go out at about
     * 100, 200 and 300 ms, and the tick at 400 ms finds the queue empty and calls clearQueue,
     * which ends the loop.
     */
    public synchronized void enqueueCommands(ArrayList<BluetoothCommand> commands) {
        commandQueue.clear();
        commandQueue.addAll(commands);
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }

        // Reused while the loop is alive. clearQueue nulls it, so the next call builds a fresh
        // one.
        if (sendRunnable == null) {
            sendRunnable = new Runnable() {
                @Override
                public void run() {
                    if (handler == null) {
                        clearQueue();
                        return;
                    }
                    // Reposts before sending to keep the 100 ms cadence. When clearQueue below
                    // removes the tick already posted, the loop ends.
                    handler.postDelayed(this, 100);//创建定时器
                    if (!commandQueue.isEmpty()) {
                        Logger.d("ble", "\u53d1\u9001\u4e00\u6761CMD  ---   "+commandQueue.get(0).toString());
                        writeCommand(commandQueue.get(0));
                        commandQueue.remove(0);
                    } else {
                        clearQueue();
                    }
                }
            };
        }
        // Removing an already posted tick first keeps a single loop running, so a second call
        // during the loop does not double the send rate.
        handler.removeCallbacks(sendRunnable);
        handler.postDelayed(sendRunnable, 100);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only here, and onServicesDiscovered is what enables
            // notifications. A disconnect is reported through onConnectError as DISCONNECT, and
            // the GATT is closed.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                Logger.d("ble", "\u8fde\u63a5\u6210\u529f   =============    ");
                callback.onConnectEvent(BleEvents.BleEvent.CONNECT_SUCCEED);
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                callback.onConnectError(BleEvents.BleEvent.DISCONNECT);
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Logger.d("ble", "\u8fde\u63a5\u65ad\u5f00   =============    ");
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are enabled in two steps. Writing the enable value to the descriptor
            // tells the peripheral, and setCharacteristicNotification lets the local stack call
            // onCharacteristicChanged. A missing service, characteristic or descriptor leaves
            // notifications off without any event.
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyCharUuid);
            if (characteristic == null) {
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
            if (descriptor == null) {
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.i("ble", "\u56de\u8c03   =======================================================   onCharacteristicRead    \u8bfb\u53d6\u6d88\u606f    =============");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data_byte = characteristic.getValue();
            Logger.i("ble", "\u6536\u5230\u6570\u636e  " + BleDataUtil.bytesToString(data_byte));
            // Only the first byte is read. d0 sets syncSignalReceived, d1 reports
            // DATA_INFO_SUCCED, and any other header is only logged.
            String data_header = byteToHex(data_byte[0]);
            switch (data_header) {
                case "d0":
                    syncSignalReceived = true;
                    Logger.i("ble", "\u6536\u5230\u56de\u5305----\u540c\u6b65\u4fe1\u53f7");
                    break;
                case "d1":
                    Logger.i("ble", "\u6536\u5230\u56de\u5305-----\u63a5\u53d7\u5b8c\u6210");
                    callback.onDataEvent(BleEvents.BleEvent.DATA_INFO_SUCCED);
                    break;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

        }
    };

    /**
     * Masking with 0xFF turns the signed byte into 0..255 before formatting, and single digits get
     * a leading zero. This gives the lowercase two-character form that the switch above compares.
     * For example, (byte) 0xD0 is -48, which masks to 208 and formats as "d0", while 5 gives "5",
     * padded to "05".
     */
    public static String byteToHex(byte b) {
        return Integer.toHexString(b & 0xFF).length() == 1 ? "0" + Integer.toHexString(b & 0xFF) : Integer.toHexString(b & 0xFF);
    }

    /**
     * bleCallback is stored first so even failures are reported through it. Returns true when an
     * attempt starts, not when the link is up.
     */
    public boolean connect(final String address, final BleCallback bleCallback) {
        callback = bleCallback;
        if (bluetoothAdapter == null || address == null) {
            callback.onConnectError(BleEvents.BleEvent.CONNECT_FAILED);
            return false;
        }

        // With the same address and a GATT still open, the existing object is reconnected. This
        // path posts no 2 s timeout.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                callback.onConnectEvent(BleEvents.BleEvent.CONNECTING);
                return true;
            } else {
                callback.onConnectError(BleEvents.BleEvent.CONNECT_FAILED);
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            callback.onConnectError(BleEvents.BleEvent.CONNECT_FAILED);
            return false;
        }
        // Closing first keeps only one GATT open. autoConnect false makes connectGatt try directly
        // rather than wait for the device to appear.
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // If onConnectionStateChange has not set CONNECTED within 2000 ms, CONNECT_DELAY is
        // reported through onConnectError. The attempt itself is not cancelled.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    callback.onConnectError(BleEvents.BleEvent.CONNECT_DELAY);
                }
            }
        }, 2000);
        return true;
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }
}
