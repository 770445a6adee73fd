package com.zennoria.divememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import standin.AndroidHost;

public class DeviceControlActivityTest extends ScreenTestBase {

    @Test
    public void connectHandshakeReadiesTheDeviceAndServer() {
        open(AndroidHost.USER);
        connect();
        waitFor(() -> host.server.received("GET /api/device/connected/" + AndroidHost.PRODUCT_ID));
        assertEquals(Arrays.asList("Disconnect", "Refresh", "Device settings", "Device info"), AndroidHost.menuShown(activity));
        assertTrue(host.server.received("GET /api/device/info/" + AndroidHost.PRODUCT_ID));
        assertTrue(host.device.dateTime != null);
    }
}
