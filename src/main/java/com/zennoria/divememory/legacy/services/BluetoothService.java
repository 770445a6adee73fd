/*
 * Runs the Bluetooth LE link to the device as a bound Service. Callers bind, call initialize, then
 * connect by address. The GATT callback announces the connection, starts service discovery,
 * announces its success and forwards each TX notification as a data broadcast.
 * enableTXNotification and writeRXCharacteristic both look up the UART service on the current GATT
 * object, so they work only after discovery and before close; otherwise they broadcast the
 * unsupported action. disconnect drops the link but keeps the GATT object, and close releases it.
 */
package com.zennoria.divememory.legacy.services;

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
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Holds the GATT link to the dive computer and speaks the Nordic UART service over it: the app
 * writes RX, the device notifies TX. Link events and received bytes go out as local broadcasts.
 */
public class BluetoothService extends Service {
    /**
     * Receivers must filter on these exact strings; they go out only through
     * LocalBroadcastManager, so they stay inside this app's process.
     */
    private static final String ACTION_GATT_CONNECTED = "com.zennoria.devicecontroller.nrfUART.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.zennoria.devicecontroller.nrfUART.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zennoria.devicecontroller.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.zennoria.devicecontroller.nrfUART.ACTION_DATA_AVAILABLE";
    /**
     * Key under which ACTION_DATA_AVAILABLE carries the raw bytes the device notified.
     */
    private static final String EXTRA_DATA = "com.zennoria.devicecontroller.nrfUART.EXTRA_DATA";
    private static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.zennoria.devicecontroller.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * switches TX notifications on at the device.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder is returned to every bind, and getService hands callers this one instance so
     * they call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and cleared only by close; while it is null, disconnect does nothing and the
     * UART lookups report no UART.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Turns GATT events into broadcasts. It reports only connected, disconnected, successful
     * discovery and TX changes; other states and failed discovery send nothing.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked, so a change that arrives with an error status still counts by
            // newState alone.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts on every connection, and its result comes back through
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners waiting for services hear
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any characteristic other than TX are ignored.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                // The bytes go out unparsed, and the receiver does any framing.
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                broadcastUpdate(intent);
            }
        }
    };

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // False when the device has no Bluetooth
    public boolean initialize() {
        // If getSystemService returns null, the adapter stays unset and the method returns false.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public void connect(String address) {
        // Requires a successful initialize first, since mBluetoothAdapter is used without a null
        // check.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct attempt now; the outcome arrives later through
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        // The GATT object stays set, and the drop is reported through onConnectionStateChange.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * After close, writes and notification requests find no GATT object and report no UART.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // Null, after a "does not support UART" broadcast, when the link lacks the UART characteristic
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        // Before discovery, or after close, one of these lookups yields null.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            // Each failed lookup broadcasts again, so every retry produces its own broadcast.
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    // Asks the device to notify TX, through which its replies come
    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = getUartCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            return;
        }
        // Without the CCCD the device cannot be told to notify, so this counts as no UART as well.
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
            return;
        }
        // setCharacteristicNotification only routes notifications to mGattCallback locally; the
        // descriptor write is what tells the device to send them, so both steps are needed.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The write is asynchronous, and its result is not awaited here.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rxChar = getUartCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            return;
        }
        // writeCharacteristic sends whatever value the characteristic holds at that moment, so
        // setValue must come first.
        rxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(rxChar);
    }
}
