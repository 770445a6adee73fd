/*
 * Shows the connected device's model, serial number, software and boot loader versions and owner
 * id, and offers owner change and logbook reset. On creation both buttons are disabled and refresh
 * sends GET_DEVICE_INFO when connected. When that command completes, updateView copies the
 * controller's cached DeviceInfo into the fields and the buttons are enabled again. A disconnect
 * disables them once more. Owner change and logbook reset each ask for confirmation first. Owner
 * change is delegated to the controller, while logbook reset sends RESET_LOGBOOK and, on
 * completion, shows an alert and calls the controller's requestResetLogbook.
 */
package com.zennoria.divememory.legacy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.common.Prefer;
import com.zennoria.divememory.legacy.common.Util;

public class DeviceInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_device_info, parent, false);
        // Both buttons stay disabled until GET_DEVICE_INFO completes, because their handlers read
        // device info that is filled in by that reply.
        view.findViewById(R.id.btn_change_owner).setEnabled(false);
        view.findViewById(R.id.btn_reset_logbook).setEnabled(false);
        // Called before the listeners are attached; it only sends the request, and the fields are
        // filled later when the reply completes in onCompletedCommand.
        refresh();
        view.findViewById(R.id.btn_change_owner)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both ids are upper-cased, so the comparison ignores case: an owner id of
                        // "ab12" matches a stored user id of "AB12" and only the same-owner alert
                        // is shown. getOwnerId must not return null here.
                        final String ownerId = mController.getDeviceInfo().getOwnerId().toUpperCase();
                        if (ownerId.equals(Prefer.getUserId(mController).toUpperCase())) {
                            Util.alert(mController, R.string.alert, R.string.msg_same_owner);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mController);
                            builder.setTitle(R.string.confirm);
                            // An empty owner id picks the register-device message, otherwise the
                            // change-owner message; updateView applies the same test to the button
                            // label.
                            builder.setMessage(Util.isEmpty(ownerId) ?
                                    R.string.confirm_register_device : R.string.confirm_change_owner);
                            // The negative listener does nothing, so choosing no just closes the
                            // dialog.
                            builder.setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mController.requestChangeOwner();
                                        }
                                    });
                            builder.show();
                        }
                    }
                });

        view.findViewById(R.id.btn_reset_logbook)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mController);
                        builder.setTitle(R.string.confirm);
                        builder.setMessage(R.string.confirm_reset_logbook);
                        builder.setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        // Confirming only sends RESET_LOGBOOK; the success alert and the
                        // controller's logbook reset run when that command completes.
                        builder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // reset the logbook on the device
                                        Command.getCommand(Command.RESET_LOGBOOK).send();
                                    }
                                });
                        builder.show();
                    }
                });
        return view;
    }

    @Override
    public boolean refresh() {
        // A false from the base means the device is disconnected, so no request is sent.
        if (!super.refresh()) {
            return false;
        }
        // request the device information
        Command.getCommand(Command.GET_DEVICE_INFO).send();
        return true;
    }

    /**
     * Only the base behaviour runs, so the text fields keep their last values after a clear.
     */
    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // Assumes the view still exists; getView() returns null once the fragment's view is
        // destroyed.
        getView().findViewById(R.id.btn_change_owner).setEnabled(false);
        getView().findViewById(R.id.btn_reset_logbook).setEnabled(false);
    }

    @Override
    public void onCompletedCommand(Command cmd) {
        // The base call runs first so a completed DISCONNECT clears the screen before the code
        // checks below.
        super.onCompletedCommand(cmd);

        if (cmd.getCode() == Command.GET_DEVICE_INFO) {
            // The fields are filled before the buttons are enabled, so the owner-change handler
            // reads a populated DeviceInfo.
            updateView();
            getView().findViewById(R.id.btn_change_owner).setEnabled(true);
            getView().findViewById(R.id.btn_reset_logbook).setEnabled(true);
        } else if (cmd.getCode() == Command.SET_DEVICE_INFO) {
            Util.alert(mController, R.string.confirm, R.string.msg_changed_owner);
            // Re-reads the controller's cached DeviceInfo, so the owner field shows whatever that
            // cache holds after the change.
            updateView();
        } else if (cmd.getCode() == Command.RESET_LOGBOOK) {
            Util.alert(mController, R.string.confirm, R.string.msg_reset_logbook);
            // The alert does not block, so the controller's logbook reset starts while the message
            // is still on screen.
            mController.requestResetLogbook();
        }
    }

    /**
     * Copies the cached DeviceInfo into the fields; call only after GET_DEVICE_INFO has completed
     * and while the view exists.
     */
    public void updateView() {
        // No request is sent here; the values come from the controller's cache, which
        // GET_DEVICE_INFO fills.
        DeviceInfo device = mController.getDeviceInfo();
        EditText txtModelName = (EditText) getView().findViewById(R.id.edit_model);
        EditText txtSerialNumber = (EditText) getView().findViewById(R.id.edit_serial_number);
        EditText txtSoftwareVersion = (EditText) getView().
                findViewById(R.id.edit_software_version);
        EditText txtBootLoaderVersion = (EditText) getView().
                findViewById(R.id.edit_boot_loader_version);
        EditText txtOwnerId = (EditText) getView().findViewById(R.id.edit_owner);
        Button btnChangeOwner =
                (Button) getView().findViewById(R.id.btn_change_owner);

        txtModelName.setText(device.getModelName());
        txtSerialNumber.setText(device.getSerialNumber());
        txtSoftwareVersion.setText(device.getSoftwareVersionName());
        txtBootLoaderVersion.setText(device.getBootLoaderVersionName());
        txtOwnerId.setText(device.getOwnerId());

        if (Util.isEmpty(device.getOwnerId())) {
            btnChangeOwner.setText(R.string.register_device);
        } else {
            btnChangeOwner.setText(R.string.change_owner);
        }
    }

    /**
     * Read by the base onCreateView to set the activity title.
     */
    @Override
    public int getTitle() {
        return R.string.device_info;
    }
}
