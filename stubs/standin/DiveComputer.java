package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the dive computer, a device that is not rebuilt: a BLE peripheral on Robolectric's
 * Bluetooth shadows. It advertises under its name, accepts the GATT link, offers the Nordic UART
 * service and answers the app's protocol (an 8-byte header "SWKLOG", code, counter, then the
 * request's payload) from state of its own: the 140-byte device info record, the dive logs (28-byte
 * records) with their 8-byte samples, the logs marked uploaded, and the date and time it was set to.
 * It answers a request only once its whole payload has arrived, starting with the request's code,
 * in 20-byte notifications, and only after the app enabled them. Requests whose code is set in
 * unanswered it leaves unanswered.
 */
public class DiveComputer {
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] HEADER = "SWKLOG".getBytes(StandardCharsets.US_ASCII);
    private static final byte SAMPLE_NORMAL = 1;

    public final String address;
    public final String name;
    public final byte[] info = new byte[140];
    public final List<byte[]> logs = new ArrayList<>();
    public final List<byte[][]> samples = new ArrayList<>();
    public final Set<Integer> uploaded = new HashSet<>();
    /** Year, month, day, hour and minute, as set by the app's date/time sync (72). */
    public int[] dateTime;
    public volatile byte unanswered;

    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mTx;
    private boolean mNotifying;

    public DiveComputer(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public void setInfo(int modelId, String modelName, int productId, String serialNumber, String ownerId,
                        int status, int softwareCode, String softwareName, int bootLoaderCode, String bootLoaderName) {
        ByteBuffer record = ByteBuffer.wrap(info);
        record.putInt(0, modelId).putInt(36, productId).putInt(80, softwareCode).putInt(100, bootLoaderCode);
        text(4, 32, modelName);
        text(40, 16, serialNumber);
        text(56, 20, ownerId);
        info[78] = 1; // purpose: sale
        info[79] = (byte) status;
        text(84, 16, softwareName);
        text(104, 16, bootLoaderName);
    }

    private void text(int offset, int length, String value) {
        Arrays.fill(info, offset, offset + length, (byte) 0);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, info, offset, Math.min(length, bytes.length));
    }

    public String getOwnerId() {
        return new String(info, 56, 20, StandardCharsets.US_ASCII).trim();
    }

    /** An 8-byte sample: time in s, type, NDL or event value, depth and temperature in tenths. */
    public static byte[] sample(int time, int type, int value, int depth, int temperature) {
        return ByteBuffer.allocate(8).putShort((short) time).put((byte) type).put((byte) value)
                .putShort((short) depth).putShort((short) temperature).array();
    }

    /** Records a dive as the device would: its summary worked out from its samples. */
    public void addDive(int year, int month, int day, int hour, int minute, byte[]... diveSamples) {
        int duration = 0, maxDepth = 0, depthSum = 0, normal = 0, minTemperature = 0, maxTemperature = 0;
        for (byte[] sample : diveSamples) {
            ByteBuffer s = ByteBuffer.wrap(sample);
            duration = Math.max(duration, s.getShort(0) & 0xFFFF);
            if (sample[2] == SAMPLE_NORMAL) {
                int depth = s.getShort(4) & 0xFFFF, temperature = s.getShort(6) & 0xFFFF;
                maxDepth = Math.max(maxDepth, depth);
                depthSum += depth;
                minTemperature = normal == 0 ? temperature : Math.min(minTemperature, temperature);
                maxTemperature = Math.max(maxTemperature, temperature);
                normal++;
            }
        }
        int interval = diveSamples.length > 1 ? (ByteBuffer.wrap(diveSamples[1]).getShort(0) & 0xFFFF) : 0;
        logs.add(ByteBuffer.allocate(28).put((byte) 0).put((byte) (year % 100)).put((byte) month).put((byte) day)
                .put((byte) hour).put((byte) minute).putShort((short) duration).putShort((short) maxDepth)
                .putShort((short) (normal == 0 ? 0 : depthSum / normal)).putShort((short) minTemperature)
                .putShort((short) maxTemperature).putShort((short) 0).putShort((short) 0).put((byte) 21)
                .put((byte) 0).put((byte) 0).put((byte) 0).putShort((short) diveSamples.length)
                .put((byte) interval).put((byte) 1).array());
        samples.add(diveSamples);
    }

    /** Makes the device known to the adapter under its name, ready to take a GATT link. */
    public BluetoothDevice attach(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return device;
    }

    /** One advertisement, seen by every LE scan that runs. */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mTx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mTx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(mTx);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mTx);
        mGatt = gatt;
        mApp = shadow.getGattCallback();
        mNotifying = false;
        mRequest.reset();
        // Sees each write of the app, then hands it on to the app's own callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mApp.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                mApp.onCharacteristicWrite(g, characteristic, status);
                if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
                    onWrite(characteristic.getValue());
                }
            }
        });
        // The link comes up once connectGatt has returned, as over the air.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private synchronized void onWrite(byte[] bytes) {
        mRequest.write(bytes, 0, bytes.length);
        byte[] request = mRequest.toByteArray();
        if (request.length < 8) {
            return;
        }
        if (!Arrays.equals(Arrays.copyOf(request, 6), HEADER)) {
            mRequest.reset(); // not a request: dropped
            return;
        }
        byte code = request[6];
        int counter = request[7] & 0xFF;
        int length = code == 'B' || code == 'H' ? 80 : code == 'E' ? counter : 0;
        if (request.length < 8 + length) {
            return;
        }
        mRequest.reset();
        if (code != unanswered) {
            notify(answer(code, counter, Arrays.copyOfRange(request, 8, 8 + length)));
        }
    }

    private byte[] answer(byte code, int counter, byte[] payload) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(code);
        switch (code) {
            case 'A': // device info
                reply.writeBytes(info);
                break;
            case 'B': // device info written: the first 80 bytes
                System.arraycopy(payload, 0, info, 0, 80);
                break;
            case 'C': // dive log list
                reply.write(logs.size());
                for (int i = 0; i < logs.size(); i++) {
                    byte[] log = logs.get(i).clone();
                    log[27] = (byte) (uploaded.contains(i) ? 2 : 1);
                    reply.writeBytes(log);
                }
                break;
            case 'D': // one dive log's samples, the log's index in the counter
                byte[][] diveSamples = samples.get(counter);
                reply.write(diveSamples.length >> 8);
                reply.write(diveSamples.length);
                for (byte[] sample : diveSamples) {
                    reply.writeBytes(sample);
                }
                break;
            case 'E': // the logs uploaded, one index a byte
                for (byte index : payload) {
                    uploaded.add(index & 0xFF);
                }
                break;
            case 'H': // date and time
                ByteBuffer time = ByteBuffer.wrap(payload);
                dateTime = new int[] {time.getInt(0), time.getInt(4), time.getInt(8), time.getInt(12), time.getInt(16)};
                break;
            case 'R': // reset logbook
                logs.clear();
                samples.clear();
                uploaded.clear();
                break;
            default: // 'K' disconnect and the rest: acknowledged
                break;
        }
        return reply.toByteArray();
    }

    private void notify(byte[] reply) {
        if (!mNotifying) {
            return;
        }
        for (int offset = 0; offset < reply.length; offset += 20) {
            mTx.setValue(Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 20)));
            mApp.onCharacteristicChanged(mGatt, mTx);
        }
    }
}
