/*
 * Checks the Device info screen after a connect: the fields it fills from the device, changing the
 * owner, offering registration for an unowned device and resetting the logbook, plus the Device
 * settings notice. openInfo treats an enabled reset button as the sign that the device's info has
 * been shown.
 */
package com.zennoria.divememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import standin.AndroidHost;

public class DeviceInfoFragmentTest extends ScreenTestBase {

    /**
     * Reads the text of the TextView with this id on the current activity.
     */
    private String field(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openInfo() {
        open(AndroidHost.USER);
        connect();
        shadowOf(activity).clickMenuItem(R.id.menu_item_device_info);
        // Waits for the reset button to be both present and enabled, not just for the screen to
        // switch.
        waitFor(() -> activity.findViewById(R.id.btn_reset_logbook) != null
                && activity.findViewById(R.id.btn_reset_logbook).isEnabled());
    }

    @Test
    public void infoScreenShowsTheDeviceAndMakesTheUserItsOwner() {
        openInfo();
        assertEquals("DM-100", field(R.id.edit_model));
        assertEquals("DM100-0001001", field(R.id.edit_serial_number));
        assertEquals("1.0.4", field(R.id.edit_software_version));
        assertEquals("0.1.2", field(R.id.edit_boot_loader_version));
        assertEquals("diver02", field(R.id.edit_owner));
        Button change = activity.findViewById(R.id.btn_change_owner);
        assertEquals("Change owner", change.getText().toString());

        // After a yes, the user becomes the owner on both host.server and host.device, and the
        // owner field shows the user's id.
        change.performClick();
        assertEquals("Make yourself the owner of this dive computer?", message(latestAlert()));
        yes(latestAlert());
        waitForAlert("The owner has been changed.");
        assertEquals(AndroidHost.USER, host.server.products.get(AndroidHost.PRODUCT_ID).ownerId);
        assertEquals(AndroidHost.USER, host.device.getOwnerId());
        assertEquals(AndroidHost.USER, field(R.id.edit_owner));

        // A second click finds the user already owns the device and only says so.
        change.performClick();
        assertEquals("You already own this dive computer.", message(latestAlert()));
    }

    @Test
    public void unownedDeviceIsOfferedForRegistration() {
        // An empty owner slot in the device info turns the button into registration.
        host.device.setInfo(AndroidHost.MODEL_ID, "DM-100", AndroidHost.PRODUCT_ID, "DM100-0001001", "", 1, 104, "1.0.4", 12, "0.1.2");
        openInfo();
        Button change = activity.findViewById(R.id.btn_change_owner);
        assertEquals("Register device", change.getText().toString());
        change.performClick();
        assertEquals("Register this dive computer to you?", message(latestAlert()));
    }

    @Test
    public void resetLogbookClearsTheDeviceAndTellsTheServer() {
        openInfo();
        // A yes empties host.device's logs, and the reset is then reported to host.server.
        activity.findViewById(R.id.btn_reset_logbook).performClick();
        assertEquals("Delete every dive log on the dive computer?", message(latestAlert()));
        yes(latestAlert());
        waitForAlert("The logbook has been reset.");
        assertTrue(host.device.logs.isEmpty());
        waitFor(() -> host.server.received("GET /api/device/reset/logbook/" + AndroidHost.PRODUCT_ID));
    }

    @Test
    public void settingsScreenShowsItsTitleAndNotice() {
        open(AndroidHost.USER);
        shadowOf(activity).clickMenuItem(R.id.menu_item_device_settings);
        // The settings screen only shows its notice alert and takes over the title.
        waitForAlert("준비중입니다.");
        assertEquals("Device settings", activity.getTitle());
    }
}
