/*
 * Tells the device which dive logs were uploaded. It counts the uploaded logs in the given list
 * and sends that count as the header counter. It then sends one single-byte packet per uploaded
 * log, holding that log's index, in list order.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.bluetooth.objects.DiveLog;

import java.util.ArrayList;

public class SetDiveLogsUploadedCommand extends Command
{
    private ArrayList<DiveLog> mSelectedLogList;

    @Override
    public byte getCode() { return SET_DIVE_LOGS_UPLOADED; }

    @Override
    public boolean receive() { return true; }

    @Override
    public void send(Object object) {

        mSelectedLogList = (ArrayList<DiveLog>) object;

        int count = getUploadedCount();
        // When no log is uploaded, nothing is sent and the controller is told of completion
        // directly.
        if (count == 0) {
            mController.onCompletedCommand(this);
            return;
        }

        send(count);

        for(DiveLog log : mSelectedLogList) {
            if(log.isUploaded())
            {
                byte[] ids = new byte[1];
                // Keeps only the low byte of the index.
                ids[0] = (byte) log.getIndex();
                mController.send(ids);
            }
        }
    }

    public int getUploadedCount() {
        int count = 0;
        for(DiveLog log : mSelectedLogList) {
            if(log.isUploaded()){
                count++;
            }
        }
        return count;
    }
}
