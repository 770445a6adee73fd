/*
 * The upload state is shared across list clicks, HTTP callbacks and command completions.
 * mSelectedLogList holds the logs to send, mTransferCount is the index of the next one, and
 * mTemplate comes from the template request. readyToUpload fills the selection and fetches the
 * template, then starts download on the UI thread. download and upload then call each other
 * through the GET_DIVE_LOG_DETAIL completion until the count reaches the selection size or a step
 * fails. Every ending sends SET_DIVE_LOGS_UPLOADED, and its completion drives completedTransfer's
 * dialog.
 */
package com.zennoria.divememory.legacy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.bluetooth.objects.DiveLog;
import com.zennoria.divememory.legacy.bluetooth.objects.items.TemplateItem;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.bluetooth.protocol.SetDiveLogsUploadedCommand;
import com.zennoria.divememory.legacy.common.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists dive logs read from the device and uploads the checked ones one at a time: read log
 * (GET_DIVE_LOG_DETAIL), post it, then repeat, ending with SET_DIVE_LOGS_UPLOADED to mark results
 * on the device.
 */
public class LogbookFragment extends BaseFragment {

    private ListView mListView;
    private ArrayAdapter mAdapter;
    /**
     * The adapter is built on this list, so entries added here show up after notifyDataSetChanged.
     */
    private ArrayList<DiveLog> mLogList;
    /**
     * The checked logs in reverse row order; it is rebuilt on each upload and stays in use until
     * completedTransfer's dialog is confirmed.
     */
    private ArrayList<DiveLog> mSelectedLogList;
    /**
     * Parsed from the template response and passed to every log's generate call, so it must be set
     * before upload runs.
     */
    private TemplateItem mTemplate;
    /**
     * Counts the logs already posted and doubles as the index of the next one; it equals the
     * selection size only when every log went through.
     */
    private int mTransferCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_logbook, parent, false);

        // Created before refresh runs below, because the base refresh calls clear, which reads
        // mLogList.size().
        mLogList = new ArrayList<DiveLog>();
        mAdapter = new ArrayAdapter(mController, android.R.layout.simple_list_item_multiple_choice,
                mLogList);

        mSelectedLogList = new ArrayList<DiveLog>();
        mListView = (ListView) view.findViewById(R.id.list_dive_log);
        mListView.setAdapter(mAdapter);

        // Both buttons stay disabled until GET_DIVE_LOG_LIST completes and the list has entries to
        // act on.
        view.findViewById(R.id.btn_log_upload).setEnabled(false);
        view.findViewById(R.id.btn_log_select_all).setEnabled(false);
        refresh();

        view.findViewById(R.id.btn_log_upload)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readyToUpload();
                    }
                });
        view.findViewById(R.id.btn_log_select_all)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAll();
                    }
                });
        return view;
    }

    @Override
    public boolean refresh() {
        if (!super.refresh()) {
            return false;
        }
        // request the list of dive logs
        Command.getCommand(Command.GET_DIVE_LOG_LIST).send();
        return true;
    }

    @Override
    public void clear() {
        super.clear();
        // With nothing loaded yet, for example on the first refresh, there is nothing to unselect
        // or reset.
        if (mLogList.size() == 0) {
            return;
        }
        // Unchecking runs while the items are still present, because unselectAll loops over the
        // adapter's current count.
        unselectAll();
        mLogList.clear();
        mAdapter.clear();
        mListView.setSelectionAfterHeaderView();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        getView().findViewById(R.id.btn_log_upload).setEnabled(false);
        getView().findViewById(R.id.btn_log_select_all).setEnabled(false);
    }

    @Override
    public void onTimeout() {
        // a timeout while reading a single log ends the transfer
        if (Command.getCurrentCommandCode() == Command.GET_DIVE_LOG_DETAIL) {
            // Progress and spinner are hidden but no timeout alert is shown. The partial selection
            // is reported to the device, and completedTransfer then sees mTransferCount below the
            // selection size.
            Util.hideProgress();
            Util.hideSpinner();
            Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED).send(mSelectedLogList);
        } else {
            super.onTimeout();
        }
    }

    @Override
    public void onCompletedCommand(Command cmd) {
        super.onCompletedCommand(cmd);
        if (cmd.getCode() == Command.GET_DIVE_LOG_LIST) {
            // Appends the reply's list; refresh clears the list before requesting, so entries are
            // not duplicated. The object must be an ArrayList of DiveLog.
            mLogList.addAll((ArrayList) cmd.getObject());
            mAdapter.notifyDataSetChanged();
            getView().findViewById(R.id.btn_log_upload).setEnabled(true);
            getView().findViewById(R.id.btn_log_select_all).setEnabled(true);
        } else if (cmd.getCode() == Command.GET_DIVE_LOG_DETAIL) {
            // Each log advances the progress twice, once after its detail read here and once after
            // its post succeeds, matching the maximum of size × 2 set in readyToUpload.
            Util.changeProgress(R.string.downloading_dive_logs, 1, true);
            // upload reads the entry at mTransferCount, the same log that download just requested.
            upload();
        } else if (cmd.getCode() == Command.SET_DIVE_LOGS_UPLOADED) {
            // Assumes the completed SET_DIVE_LOGS_UPLOADED command is a
            // SetDiveLogsUploadedCommand.
            completedTransfer((SetDiveLogsUploadedCommand) cmd);
        }
    }

    public void readyToUpload() {
        DiveLog data;
        mSelectedLogList.clear();
        mTransferCount = 0;
        for (int i = 0; i < mListView.getCount(); i++) {
            if (mListView.isItemChecked(i)) {
                data = (DiveLog) mAdapter.getItem(i);
                // Inserting at index 0 reverses the order: checked rows 0, 2 and 5 give [5, 2, 0],
                // so the upload starts from the lowest checked row on screen.
                mSelectedLogList.add(0, data);
            }
        }

        // With nothing checked, only an alert is shown; no template request and no device command
        // are sent.
        if (mSelectedLogList.size() == 0) {
            Util.alert(mController, R.string.error, R.string.msg_select_dive_logs);
            return;
        }


        DeviceControlActivity.getHttp(mController).get("https://www.divelog.example/v5/posts/logbook-scuba/template",
                null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (DeviceControlActivity.getResult(obj)) {
                            obj = DeviceControlActivity.getData(obj);
                            mTemplate = TemplateItem.parse(obj);

                            // showProgress and the first download run through runOnUiThread
                            // instead of directly in the HTTP callback.
                            mController.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With 3 selected logs the progress maximum is 6, two steps
                                    // per log.
                                    Util.showProgress(mController, R.string.downloading_dive_logs,
                                            mSelectedLogList.size() * 2, null);
                                    download();
                                }
                            });
                        } else {
                            // Any failure path still ends with SET_DIVE_LOGS_UPLOADED so the device
                            // learns which logs were uploaded.
                            mController.Error("");
                            Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED)
                                    .send(mSelectedLogList);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        mController.Error(error);
                        Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED)
                                .send(mSelectedLogList);
                    }
                });
    }

    /**
     * One step of the transfer loop. It either finishes, or requests the detail of the log at
     * mTransferCount, whose completion leads to upload.
     */
    public void download() {
        // Loop exit: when every selected log is transferred, the progress is closed and
        // SET_DIVE_LOGS_UPLOADED is sent.
        if (mSelectedLogList.size() == mTransferCount) {
            Util.hideProgress();
            Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED).send(mSelectedLogList);
        } else {
            Command.getCommand(Command.GET_DIVE_LOG_DETAIL).
                    send(mSelectedLogList.get(mTransferCount));
        }
    }

    public void upload() {
        // Builds the post body from the log, the device's product id and mTemplate, so
        // readyToUpload must have parsed the template first.
        RequestParams params = mSelectedLogList.get(mTransferCount).generate(
                mController.getDeviceInfo().getProductId(), mTemplate);
        DeviceControlActivity.getHttp(null).post("https://www.divelog.example/v5/posts/logbook-scuba/transfer",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (DeviceControlActivity.getResult(obj)) {
                            Util.changeProgress(R.string.uploading_dive_logs, 1, true);
                            // Marked before the counter moves so SET_DIVE_LOGS_UPLOADED and
                            // completedTransfer see this log as uploaded.
                            mSelectedLogList.get(mTransferCount).setUploaded(true);
                            // The counter moves only after the server reports success, then
                            // download either requests the next log or finishes.
                            mTransferCount++;
                            download();
                        } else {
                            // On failure mTransferCount still points at the failed log, so
                            // completedTransfer reports a partial or failed upload.
                            mController.Error("");
                            Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED)
                                    .send(mSelectedLogList);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        mController.Error(error);
                        Command.getCommand(Command.SET_DIVE_LOGS_UPLOADED)
                                .send(mSelectedLogList);
                    }
                });
    }

    /**
     * Picks the dialog from the counters. If every selected log was posted, it shows success.
     * Otherwise, if the command reports an uploaded count above zero, it shows a partial-upload
     * notice, else a failure. For example, 3 selected logs with a failure on the second leaves
     * mTransferCount at 1 and shows one of the last two.
     */
    public void completedTransfer(SetDiveLogsUploadedCommand cmd) {
        int title;
        int message;

        if (mSelectedLogList.size() != mTransferCount) {
            if (cmd.getUploadedCount() > 0) {
                title = R.string.notice;
                message = R.string.msg_partial_uploaded_dive_logs;
            } else {
                title = R.string.error;
                message = R.string.msg_failed_upload_dive_logs;
            }
        } else {
            title = R.string.confirm;
            message = R.string.msg_uploaded_dive_logs;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mController);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a partial upload, rows whose logs were not uploaded are unchecked
                        // by each log's getIndex(), leaving the uploaded ones checked. After a
                        // full upload, refresh clears and reloads the list instead.
                        if (mSelectedLogList.size() != mTransferCount) {
                            for (DiveLog log : mSelectedLogList) {
                                if (!log.isUploaded()) {
                                    mListView.setItemChecked(log.getIndex(), false);
                                }
                            }
                        } else {
                            refresh();
                        }
                    }
                });
        builder.show();
    }

    public void selectAll() {
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            mListView.setItemChecked(i, true);
        }
    }

    /**
     * clearChoices resets the list's checked state, and the loop then unchecks each row that the
     * adapter currently holds.
     */
    public void unselectAll() {
        mListView.clearChoices();
        int count = mAdapter.getCount();

        for (int i = 0; i < count; i++) {
            mListView.setItemChecked(i, false);
        }
    }

    /**
     * Read by the base onCreateView to set the activity title.
     */
    @Override
    public int getTitle() {
        return R.string.logbook;
    }
}
