/*
 * Exercises DeviceScanActivity's LE scan list. The tests check which advertisers it keeps and the
 * names it shows for them, the paired mark, the scan button switching between Cancel and Scan as
 * the scan runs and ends, returning the chosen address, and holding the scan until permissions are
 * granted. Advertisements come from host.device and other DiveComputer instances attached to
 * host.adapter.
 */
package com.zennoria.divememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.divememory.legacy.DeviceScanActivity;
import com.zennoria.divememory.legacy.common.Prefer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;

import standin.DiveComputer;

public class DeviceScanActivityTest extends ScreenTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsEachDivememoryOnceUnderItsStoredNameAndReturnsThePick() {
        // A stored name replaces the advertised one for host.device's row.
        Prefer.setDeviceName(host.app, host.device.address, "My DM-100");
        // A bonded DM-200 and a heart rate belt are added; the belt is the one advertiser that
        // must be left out of the list.
        DiveComputer paired = new DiveComputer("00:11:22:33:44:55", "Divememory DM-200");
        shadowOf(paired.attach(host.adapter)).setBondState(BluetoothDevice.BOND_BONDED);
        DiveComputer belt = new DiveComputer("66:77:88:99:AA:BB", "Heart rate belt");
        belt.attach(host.adapter);

        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        Button button = scan.findViewById(R.id.btn_scan);
        assertEquals("Cancel", button.getText().toString());
        // host.device advertises twice, at -61 and then -40, yet it gets one row, and that row
        // still reads -61, the first value.
        host.device.advertise(host.adapter, -61);
        host.device.advertise(host.adapter, -40);
        paired.advertise(host.adapter, -75);
        belt.advertise(host.adapter, -50);

        ListView list = scan.findViewById(R.id.list_devices);
        shadowOf(list).populateItems();
        // Two rows: host.device once and the paired DM-200, and the scanning text hides once rows
        // exist.
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, scan.findViewById(R.id.txt_scanning).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("My DM-100", text(row, R.id.name));
        assertEquals(host.device.address, text(row, R.id.address));
        assertEquals("Rssi = -61", text(row, R.id.rssi));
        assertEquals(View.GONE, row.findViewById(R.id.paired).getVisibility());
        View pairedRow = list.getChildAt(1);
        assertEquals("Divememory DM-200", text(pairedRow, R.id.name));
        assertEquals("Paired", text(pairedRow, R.id.paired));
        assertEquals(View.VISIBLE, pairedRow.findViewById(R.id.paired).getVisibility());

        // After ten seconds of main looper time the scan has stopped and the button reads Scan;
        // clicking it starts a new scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Scan", button.getText().toString());
        button.performClick();
        assertEquals("Cancel", button.getText().toString());

        // Picking a row returns its address as EXTRA_DEVICE with RESULT_OK and finishes the
        // screen.
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(host.device.address, shadowOf(scan).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanWaitsForThePermissionsAndStartsOnceTheyAreGranted() {
        // With BLUETOOTH_SCAN denied, setup registers no LE scan callback until the permission
        // result arrives.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());

        PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        // new int[n] is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // counts as granted and exactly one scan starts.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals(1, shadowOf(host.adapter).getLeScanCallbacks().size());
        assertEquals("Cancel", ((Button) scan.findViewById(R.id.btn_scan)).getText().toString());
    }
}
