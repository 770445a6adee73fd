package com.zennoria.divememory.legacy.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zennoria.divememory.R;

import java.nio.ByteBuffer;

/**
 * Dialogs, messages and byte helpers shared by the screens. The spinner and the progress dialog
 * are one each for the whole app, shown and hidden on the main thread.
 */
public class Util {
    private static ProgressDialog mSpinner; // Shown while the device works
    private static ProgressDialog mProgress; // Counts the upload of dive logs

    public static void alert(Context context, int title, int message) {
        alert(context, title, context.getResources().getString(message));
    }

    public static void alert(Context context, int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, null);
        builder.show();
    }

    public static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSpinner(Context context, int message) {
        hideSpinner();
        mSpinner = ProgressDialog.show(context, "", context.getResources().getString(message), true);
    }

    public static void hideSpinner() {
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    public static void showProgress(Context context, int message, int max, DialogInterface.OnCancelListener listener) {
        hideProgress();
        mProgress = new ProgressDialog(context);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setMessage(context.getResources().getString(message));
        mProgress.setMax(max);
        mProgress.setCancelable(listener != null);
        mProgress.setOnCancelListener(listener);
        mProgress.show();
    }

    // Shows the message and, with increment, moves the count on by step.
    public static void changeProgress(int message, int step, boolean increment) {
        if (mProgress == null) {
            return;
        }
        mProgress.setMessage(mProgress.getContext().getResources().getString(message));
        if (increment) {
            mProgress.incrementProgressBy(step);
        }
    }

    public static void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // 4 bytes, big-endian, as the device and DeviceInfo read them
    public static byte[] intToByte(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    // The device's two-byte fields are unsigned
    public static int getInt(short value) {
        return value & 0xFFFF;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
