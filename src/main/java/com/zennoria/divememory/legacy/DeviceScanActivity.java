/*
 * Lists nearby Bluetooth LE devices whose advertised name contains "Divememory" and hands the
 * chosen device's address back to the calling activity as its result. onCreate checks for BLE
 * support and the needed permissions, then starts a scan at once or after the permission answer
 * arrives; a handler post ends each scan after SCAN_PERIOD. Scan callbacks hop to the UI thread
 * and go through addDevice, which skips known addresses and fills mDeviceList and mDevRssiValues,
 * both read by the inner DeviceListAdapter to draw rows. Tapping a row stops the scan, sets
 * RESULT_OK with the address and finishes; onPause, onStop and onDestroy stop scanning.
 */
package com.zennoria.divememory.legacy;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.common.Prefer;
import com.zennoria.divememory.legacy.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity {
    /**
     * Set in onCreate; stays null when onCreate finishes early for lack of BLE, which is why
     * onDestroy checks it.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * "Scanning" placeholder view, hidden as soon as the first matching device is added.
     */
    private TextView mEmptyList;

    /**
     * True from scanLeDevice(true) until the timed stop or scanLeDevice(false); the scan button
     * reads it to choose between starting a scan and closing the screen.
     */
    private boolean mScanning;
    /**
     * Created in onCreate on the UI thread, so the delayed stop runnable also runs on the UI
     * thread.
     */
    private Handler mHandler;
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * Same list object the adapter reads, in discovery order; the click listener indexes it by row
     * position.
     */
    private List<BluetoothDevice> mDeviceList;
    /**
     * RSSI from the first sighting, keyed by MAC address; later advertisements from a known
     * address never update it.
     */
    private Map<String, Integer> mDevRssiValues;

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // The scan callback is not guaranteed to arrive on the UI thread, so adding to
                    // the list and touching views is moved onto it; this keeps every list change
                    // on one thread without locking.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            addDevice(device, rssi);
                        }
                    });
                }
            };

    /**
     * Scan length in milliseconds: 10000 ms is 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Request code for the single permission request below, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_LOCATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        WindowManager.LayoutParams param = getWindow().getAttributes();
        param.gravity = Gravity.TOP;
        param.y = 200;

        // No looper argument, so it binds to the thread running onCreate, the UI thread.
        mHandler = new Handler();

        // Use this check to determine whether BLE is supported on the device. Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Finishing here leaves mBluetoothAdapter null.
            Util.showMessage(this, R.string.msg_ble_not_supported);
            finish();
            return;
        }
        // Location and the three Bluetooth runtime permissions are checked together.
        int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck3 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        int permissionCheck4 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE);
        int permissionCheck5 = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

        // If any one of the five permissions is missing, all five are requested together. The
        // request is asynchronous: the scan waits for the answer, in onRequestPermissionsResult.
        boolean waitForPermissions = false;
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED
        || permissionCheck2 != PackageManager.PERMISSION_GRANTED
        || permissionCheck3 != PackageManager.PERMISSION_GRANTED
        || permissionCheck4 != PackageManager.PERMISSION_GRANTED
        || permissionCheck5 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_LOCATION);
            waitForPermissions = true;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Util.showMessage(this, R.string.msg_ble_not_supported);
            finish();
            return;
        }

        mEmptyList = (TextView) findViewById(R.id.txt_scanning);

        // The list, adapter and map must exist before any scan starts, because addDevice writes to
        // all three.
        mDeviceList = new ArrayList<BluetoothDevice>();
        mDeviceListAdapter = new DeviceListAdapter(this, mDeviceList);
        mDevRssiValues = new HashMap<>();

        ListView listView = (ListView) findViewById(R.id.list_devices);
        listView.setAdapter(mDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position equals the list index, since the adapter shows mDeviceList
                // unfiltered and in order.
                BluetoothDevice device = mDeviceList.get(position);
                // Stopped before finishing so no more callbacks add rows to a closing screen.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                Bundle bundle = new Bundle();
                // The caller gets the address string, not the device object, under the
                // BluetoothDevice.EXTRA_DEVICE key.
                bundle.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        Button scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a scan runs the button reads "cancel" and closes the screen without
                // calling setResult, so the caller gets RESULT_CANCELED.
                if (!mScanning) {
                    scanLeDevice(true);
                } else {
                    finish();
                }
            }
        });

        // Scanning starts as soon as the screen opens, without waiting for a tap, when the
        // permissions are held.
        if (!waitForPermissions) {
            scanLeDevice(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also resets the button label; a stop runnable posted earlier stays queued on mHandler.
        scanLeDevice(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Make sure we're not doing discovery anymore
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore; a screen closed in onCreate has no adapter
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_LOCATION) {
            // Only grantResults[0] decides, which is the coarse-location answer given the order
            // requested; an empty array, as for an interrupted request, counts as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Util.alert(this, R.string.error, R.string.msg_ble_not_available);
                // A scan without the permissions would throw, so the button cannot start one
                findViewById(R.id.btn_scan).setEnabled(false);
            } else {
                scanLeDevice(true);
            }
        }
    }

    /**
     * With enable true it starts a scan and schedules its end after SCAN_PERIOD; with false it
     * stops at once. Both keep mScanning and the button label ("cancel" while scanning, "scan"
     * otherwise) in step.
     */
    private void scanLeDevice(final boolean enable) {
        final Button scanButton = (Button) findViewById(R.id.btn_scan);

        if (enable) {
            // Stops scanning after a pre-defined scan period; an earlier scan's stop is dropped
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread via mHandler, so the label change here is allowed.
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    scanButton.setText(R.string.scan);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            scanButton.setText(R.string.cancel);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            scanButton.setText(R.string.scan);
        }
    }

    private void addDevice(BluetoothDevice device, int rssi) {
        String deviceName = device.getName();
        String devName = "Divememory";
        // Devices without a known name give null and are skipped; the match is a case-sensitive
        // substring, so "Divememory-01" passes and "divememory" does not.
        if( deviceName != null && deviceName.contains(devName) ) {
            boolean deviceFound = false;

            // Linear search by MAC address, because the scan reports the same device repeatedly;
            // the first sighting wins.
            for (BluetoothDevice listDev : mDeviceList) {
                if (listDev.getAddress().equals(device.getAddress())) {
                    deviceFound = true;
                    break;
                }
            }

            if (!deviceFound) {
                mDeviceList.add(device);
                // The RSSI is stored together with the list entry, so getView always finds an
                // entry for every listed address.
                mDevRssiValues.put(device.getAddress(), rssi);
                mEmptyList.setVisibility(View.GONE);

                // Makes the ListView query getCount and getView again for the new row.
                mDeviceListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the activity's device list and its mDevRssiValues map directly; it holds no data of
     * its own.
     */
    public class DeviceListAdapter extends BaseAdapter {
        Context mContext;
        List<BluetoothDevice> mDevices;
        LayoutInflater mInflater;

        public DeviceListAdapter(Context c, List<BluetoothDevice> d) {
            mContext = c;
            mDevices = d;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is valid because rows are only ever appended.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewGroup vg;

            // A recycled row view is reused as it is, and every field below is set again for the
            // new position.
            if (view != null) {
                vg = (ViewGroup) view;
            } else {
                // Inflated without a parent, so the layout's root layout parameters are not
                // applied.
                vg = (ViewGroup) mInflater.inflate(R.layout.item_device, null);
            }

            BluetoothDevice device = mDevices.get(position);
            final TextView addressView = (TextView) vg.findViewById(R.id.address);
            final TextView nameView = (TextView) vg.findViewById(R.id.name);
            final TextView statusView = (TextView) vg.findViewById(R.id.paired);
            final TextView rssiView = (TextView) vg.findViewById(R.id.rssi);

            rssiView.setVisibility(View.VISIBLE);
            // The stored Integer is unboxed and cut to a byte; RSSI in dBm fits, so -67 stays -67.
            // When the value is 0 the text is not set at all.
            byte rssi = (byte) mDevRssiValues.get(device.getAddress()).intValue();
            if (rssi != 0) {
                rssiView.setText("Rssi = " + String.valueOf(rssi));
            }

            nameView.setText(Prefer.getDeviceName(mContext, device));
            addressView.setText(device.getAddress());

            // Bonded devices show the "paired" label in gray; otherwise the label is hidden. Both
            // branches draw the name, address and RSSI in white.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                nameView.setTextColor(Color.WHITE);
                addressView.setTextColor(Color.WHITE);
                statusView.setTextColor(Color.GRAY);
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.paired);
                rssiView.setVisibility(View.VISIBLE);
                rssiView.setTextColor(Color.WHITE);
            } else {
                nameView.setTextColor(Color.WHITE);
                addressView.setTextColor(Color.WHITE);
                statusView.setVisibility(View.GONE);
                rssiView.setVisibility(View.VISIBLE);
                rssiView.setTextColor(Color.WHITE);
            }

            return vg;
        }
    }
}
