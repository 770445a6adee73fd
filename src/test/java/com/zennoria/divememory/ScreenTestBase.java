package com.zennoria.divememory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.DeviceScanActivity;
import com.zennoria.divememory.legacy.common.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.AndroidHost;

/** Opens the control screen with the stand-ins up, and connects it the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected AndroidHost host;
    protected ActivityController<DeviceControlActivity> controller;
    protected DeviceControlActivity activity;

    @Before
    public void setUpHost() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDownHost() {
        // A dialog whose layout is still pending cannot be closed after Robolectric clears the main
        // thread's queue: every server answer is handled here, and the layouts run, not in the next test.
        host.settle();
        // Both dialogs are static: one left showing would belong to the next test's first dismiss.
        Util.hideSpinner();
        Util.hideProgress();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AndroidHost.waitFor(() -> true, 0);
        host.server.stop();
    }

    protected static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", AndroidHost.waitFor(done, 10000));
    }

    protected void open(String userId) {
        Intent intent = new Intent(host.app, DeviceControlActivity.class)
                .putExtra("userId", userId).putExtra("password", "secret").putExtra("language", "English");
        controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> host.server.received("POST /api/device/connect"));
    }

    /** Menu Connect, the scan screen, the stand-in picked from its list, its address handed back. */
    protected void startConnect() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_connect);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceScanActivity scanActivity = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
        host.device.advertise(host.adapter, -61);
        ListView list = scanActivity.findViewById(R.id.list_devices);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanActivity).getResultIntent());
    }

    /** Connects through the scan screen and waits for the handshake to end in the logbook's list. */
    protected void connect() {
        startConnect();
        waitFor(() -> logList().getCount() == host.device.logs.size());
    }

    protected ListView logList() {
        return activity.findViewById(R.id.list_dive_log);
    }

    protected static void waitForAlert(String text) {
        waitFor(() -> latestAlert() != null && latestAlert().isShowing() && message(latestAlert()).equals(text));
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AndroidHost.waitFor(() -> true, 0);
    }

    protected static void yes(AlertDialog dialog) {
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
