package com.zennoria.divememory.legacy.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the signed-in user, the device timings and the names given to
 * devices, keyed by their Bluetooth address.
 */
public class Prefer {
    private static final String NAME = "divememory";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setUserInfo(Context context, String userId, String password, boolean autoLogin) {
        get(context).edit()
                .putString("userId", userId)
                .putString("password", password)
                .putBoolean("autoLogin", autoLogin)
                .apply();
    }

    public static String getUserId(Context context) {
        return get(context).getString("userId", "");
    }

    // Delay in ms after each write to the device
    public static long getDeviceTransferInterval(Context context) {
        return get(context).getLong("deviceTransferInterval", 50);
    }

    // Delay in ms between the link coming up and the first request
    public static long getDeviceConnectionInterval(Context context) {
        return get(context).getLong("deviceConnectionInterval", 1000);
    }

    // How long in ms a request may wait for the device's reply
    public static long getDeviceTimeout(Context context) {
        return get(context).getLong("deviceTimeout", 10000);
    }

    public static boolean getDeviceAutoSyncDateTime(Context context) {
        return get(context).getBoolean("deviceAutoSyncDateTime", true);
    }

    public static void setDeviceName(Context context, String address, String name) {
        get(context).edit().putString("deviceName." + address, name).apply();
    }

    public static String getDeviceName(Context context, BluetoothDevice device) {
        return get(context).getString("deviceName." + device.getAddress(), device.getName());
    }
}
