/*
 * Settings screen that inflates its layout and shows an alert with a fixed literal message every
 * time its view is created. Its overrides only defer to the base class, so refresh sends no
 * request and reports just whether the device is connected.
 */
package com.zennoria.divememory.legacy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.common.Util;

public class DeviceSettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_device_settings, parent, false);
        // The message is a literal string, not a resource, and it appears on every onCreateView,
        // including after the view is recreated.
        Util.alert(mController, R.string.confirm, "준비중입니다.");
        return view;
    }

    @Override
    public boolean refresh() {
        if (!super.refresh()) {
            return false;
        }

        return true;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void onCompletedCommand(Command cmd) {
        super.onCompletedCommand(cmd);
    }

    @Override
    public int getTitle() {
        return R.string.device_settings;
    }
}
