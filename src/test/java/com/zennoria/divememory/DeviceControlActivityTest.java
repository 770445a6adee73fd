/*
 * Drives DeviceControlActivity under Robolectric against host.server and host.device. Each test
 * reaches the screen through the base class helpers (open, connect or startConnect) and then polls
 * with waitFor, because the server's and the device's answers arrive asynchronously. Values
 * written beforehand into the divememory preferences change the timeout and the handshake, which
 * the screen reads through Prefer. Assertions read menus, titles, toasts, alerts and the log list,
 * plus what host.server received and what host.device holds.
 */
package com.zennoria.divememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.react.bridge.ReactApplicationContext;
import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.DeviceScanActivity;
import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.common.Prefer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import standin.AndroidHost;

public class DeviceControlActivityTest extends ScreenTestBase {

    @Test
    public void javascriptOpensTheLogbookAndTheServerLearnsOfTheUser() {
        ReactApplicationContext context = new ReactApplicationContext(host.app);
        ReactNativeFlipper.initializeFlipper(context, null);
        // The package's list holds only the one module, so index 0 is the ActivityStarterModule.
        ActivityStarterModule module = (ActivityStarterModule) new ActivityStarterPackage().createNativeModules(context).get(0);
        assertEquals("ActivityStarter", module.getName());
        // connectDevice returns nothing and starts an activity on the application, so the test
        // takes the intent Robolectric recorded and builds the screen from it.
        module.connectDevice(AndroidHost.USER, "secret", "English");

        Intent intent = shadowOf(host.app).getNextStartedActivity();
        controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        activity = controller.get();
        // The server's progress goes once its answer is read; a refusal would show the error alert instead.
        waitFor(() -> host.server.received("POST /api/device/connect") && !latestAlert().isShowing());

        // Logbook is the first screen shown, and before any device connects the menu offers
        // Connect plus the two other screens.
        assertEquals("Logbook", activity.getTitle());
        assertNotNull(activity.getSupportActionBar());
        assertEquals(Arrays.asList("Connect", "Device settings", "Device info"), AndroidHost.menuShown(activity));
        // The user id passed from JavaScript ends up stored in Prefer.
        assertEquals(AndroidHost.USER, Prefer.getUserId(activity));
    }

    @Test
    public void refusedConnectShowsTheServersMessage() {
        // host.server does not know "nobody", and the alert shows its refusal text.
        open("nobody");
        waitForAlert("Unknown user: nobody");
    }

    @Test
    public void withoutABluetoothAdapterBothScreensCloseAtOnceAndGoCleanly() {
        // With no adapter, both screens finish inside onCreate, so create() alone is enough, and
        // destroy() must still run afterwards without error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<DeviceControlActivity> control = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(host.app, DeviceControlActivity.class).putExtra("userId", AndroidHost.USER)).create();
        assertTrue(control.get().isFinishing());
        assertEquals("Bluetooth is not available.", ShadowToast.getTextOfLatestToast());
        control.destroy();

        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).create();
        assertTrue(scan.get().isFinishing());
        assertEquals("Bluetooth LE is not supported on this device.", ShadowToast.getTextOfLatestToast());
        scan.destroy();
    }

    @Test
    public void loadingDialogsGoWithTheirAnswersAndWithTheScreen() {
        // Three connect requests are made: two overlap before the main looper settles, and the
        // third is still pending when the screen is destroyed. Afterwards no ProgressDialog may
        // still be showing, whether its answer arrived or its screen went.
        open(AndroidHost.USER);
        activity.requestConnectDevice(AndroidHost.USER);
        activity.requestConnectDevice(AndroidHost.USER);
        host.settle();
        activity.requestConnectDevice(AndroidHost.USER);
        controller.pause().stop().destroy();
        controller = null;
        host.settle();
        // getShownDialogs covers every dialog shown during the test, not just the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalClosesTheScreen() {
        // With the adapter off, opening the screen asks for ACTION_REQUEST_ENABLE with a result
        // instead of connecting.
        shadowOf(host.adapter).setEnabled(false);
        open(AndroidHost.USER);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A canceled result counts as a refusal, so the screen finishes and shows a toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals("Bluetooth could not be turned on.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectHandshakeReadiesTheDeviceAndTheServer() {
        open(AndroidHost.USER);
        connect();
        // The test waits until host.server has received both the connected notice and software
        // version code 104 from the device's info, the last steps of the handshake.
        waitFor(() -> host.server.received("GET /api/device/connected/" + AndroidHost.PRODUCT_ID)
                && host.server.products.get(AndroidHost.PRODUCT_ID).softwareVersionCode == 104);
        assertEquals(Arrays.asList("Disconnect", "Refresh", "Device settings", "Device info"), AndroidHost.menuShown(activity));
        assertEquals(12, host.server.products.get(AndroidHost.PRODUCT_ID).bootLoaderVersionCode);
        // Auto sync is on when the preference is absent, so the handshake writes the phone's clock
        // to the device; element 0 is compared with the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), host.device.dateTime[0]);
        assertEquals("diver02", Prefer.getDeviceName(activity, host.adapter.getRemoteDevice(host.device.address)));
        // Row 0 is dive 02, the newer of the two, so the list runs from the latest dive down.
        assertEquals("02  2026-07-14  10:05 (0)", logList().getItemAtPosition(0).toString());
    }

    @Test
    public void withoutAutoSyncTheHandshakeLeavesTheDeviceClockAlone() {
        // A false deviceAutoSyncDateTime skips the clock write, so host.device.dateTime stays null
        // after connect.
        host.app.getSharedPreferences("divememory", 0).edit().putBoolean("deviceAutoSyncDateTime", false).commit();
        open(AndroidHost.USER);
        connect();
        assertNull(host.device.dateTime);
    }

    @Test
    public void deviceAskingForAnUpdateOpensTheUpdaterStorePageOrClosesOnNo() {
        // A status byte in the device info asking for an update stops the handshake before the
        // device info reaches the server, and the updater's store page is offered instead.
        host.device.info[79] = (byte) DeviceInfo.DEVICE_STATUS_UPDATE;
        open(AndroidHost.USER);
        startConnect();
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        assertFalse(host.server.received("GET /api/device/info/" + AndroidHost.PRODUCT_ID));
        yes(latestAlert());
        assertEquals("market://details?id=com.zennoria.devicecontroller",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // updateSoftware brings the alert back, and this time the negative answer finishes the
        // screen.
        activity.updateSoftware();
        answer(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSwitchesScreensAndRefreshAsksTheDeviceAgain() {
        open(AndroidHost.USER);
        connect();
        // Switching to Device info swaps the menu: that screen's own entry leaves and Logbook
        // comes in.
        shadowOf(activity).clickMenuItem(R.id.menu_item_device_info);
        waitFor(() -> activity.getTitle().equals("Device info"));
        assertEquals(Arrays.asList("Disconnect", "Refresh", "Logbook", "Device settings"), AndroidHost.menuShown(activity));
        EditText serial = activity.findViewById(R.id.edit_serial_number);
        waitFor(() -> serial.getText().toString().equals("DM100-0001001"));

        // After host.device's info changes, Refresh shows the new serial, so it asks the device
        // again rather than reusing the earlier reply.
        host.device.setInfo(7, "DM-100", AndroidHost.PRODUCT_ID, "DM100-0009999", "diver02", 1, 104, "1.0.4", 12, "0.1.2");
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitFor(() -> serial.getText().toString().equals("DM100-0009999"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_logbook);
        // Going back to Logbook must list both dives again.
        waitFor(() -> activity.getTitle().equals("Logbook") && logList().getCount() == 2);
    }

    @Test
    public void disconnectAsksThenDropsTheLinkAndClearsTheScreen() {
        open(AndroidHost.USER);
        connect();
        // Disconnect asks first. After a yes, the screen tells host.server, falls back to the
        // Connect menu and empties the log list with both log buttons disabled.
        shadowOf(activity).clickMenuItem(R.id.menu_item_disconnect);
        assertEquals("Disconnect the dive computer?", message(latestAlert()));
        yes(latestAlert());
        waitFor(() -> !activity.isConnected());
        waitFor(() -> host.server.received("GET /product/disconnected/" + AndroidHost.PRODUCT_ID));
        assertEquals(Arrays.asList("Connect", "Device settings", "Device info"), AndroidHost.menuShown(activity));
        assertEquals(0, logList().getCount());
        assertFalse(activity.findViewById(R.id.btn_log_upload).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_log_select_all).isEnabled());
    }

    @Test
    public void unansweredRequestShowsTheTimeoutAlert() {
        // A one-second timeout keeps the wait short; with unanswered set to 'C', host.device
        // leaves the Refresh request without a reply, so the timeout alert appears.
        host.app.getSharedPreferences("divememory", 0).edit().putLong("deviceTimeout", 1000).commit();
        open(AndroidHost.USER);
        connect();
        host.device.unanswered = 'C';
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitForAlert("The dive computer did not answer in time.");
    }

    @Test
    public void serverCallsWithoutAScreenReachTheServer() {
        open(AndroidHost.USER);
        connect();
        // host.server now lists codes 110 and 13 for the model, and requestLatestVersion copies
        // them into the product's version info.
        host.server.latestVersions.put(AndroidHost.MODEL_ID, new int[] {110, 13});
        // These three calls run with no screen of their own; the test only checks that each one
        // updated the device info or reached host.server.
        activity.requestLatestVersion();
        activity.requestChangeSettings();
        activity.requestResetSettings();
        waitFor(() -> activity.getDeviceInfo().getProductItem().getVersionInfo().getSoftwareCode() == 110);
        assertEquals(13, activity.getDeviceInfo().getProductItem().getVersionInfo().getBootLoaderCode());
        waitFor(() -> host.server.received("GET /api/device/change/settings/" + AndroidHost.PRODUCT_ID)
                && host.server.received("GET /api/device/reset/settings/" + AndroidHost.PRODUCT_ID));
    }

    @Test
    public void replySplitAnywhereIsReadOnceItIsWhole() {
        open(AndroidHost.USER);
        // The reply to command byte 65 is fed by hand through Command.receive in three chunks: one
        // byte, then bytes 0 to 138 of the info, then byte 139.
        Command.getCommand((byte) 65).send();
        Command.receive(new byte[] {65});
        Command.receive(Arrays.copyOfRange(host.device.info, 0, 139));
        // Nothing is parsed while the reply is one byte short; the last chunk completes it, and
        // the serial number appears.
        assertNull(activity.getDeviceInfo());
        Command.receive(Arrays.copyOfRange(host.device.info, 139, 140));
        assertEquals("DM100-0001001", activity.getDeviceInfo().getSerialNumber());
    }
}
