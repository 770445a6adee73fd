/*
 * Base screen for the device-control activity: onCreateView stores the hosting activity in
 * mController, sets its title from getTitle and returns null, so each subclass calls super first
 * and then inflates its own view. The remaining methods are hooks that subclasses extend. By
 * default a disconnect or a completed DISCONNECT command clears the screen, and a timeout closes
 * progress indicators and shows an alert.
 */
package com.zennoria.divememory.legacy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.common.Util;

public abstract class BaseFragment extends Fragment {

    /**
     * Set only in onCreateView, so every method here that uses it needs onCreateView to have run
     * first.
     */
    protected DeviceControlActivity mController;

    public DeviceInfo getDeviceInfo() {
        return mController.getDeviceInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast assumes the fragment is hosted by DeviceControlActivity.
        mController = (DeviceControlActivity) getActivity();
        mController.setTitle(getTitle());
        return null;
    }

    /**
     * Returns false without touching the view while disconnected; when connected it clears and
     * returns true, and overrides send their request only after a true.
     */
    public boolean refresh() {
        if (mController.isConnected()) {
            clear();
            return true;
        }
        return false;
    }

    public void onConnected() {

    }

    public void onDisconnected() {
        clear();
    }

    public void onTimeout() {
        Util.hideProgress();
        Util.hideSpinner();
        Util.alert(mController, R.string.error, R.string.msg_timeout);
    }

    public void onCompletedCommand(Command cmd) {
        // A disconnect clears whatever the screen shows.
        if (cmd.getCode() == Command.DISCONNECT) {
            clear();
        }
    }

    public void clear() {

    }

    public abstract int getTitle();
}
