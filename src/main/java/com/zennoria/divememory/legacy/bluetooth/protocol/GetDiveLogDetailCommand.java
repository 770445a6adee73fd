/*
 * Downloads the samples of one dive log. send(Object) clears the log's samples and sends the log's
 * index as the header counter. receive reads a two-byte sample count, then appends each eight-byte
 * sample to that log until the log holds that many samples.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.bluetooth.objects.DiveLog;
import com.zennoria.divememory.legacy.bluetooth.objects.DiveLogSample;
import com.zennoria.divememory.legacy.common.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GetDiveLogDetailCommand extends Command {

    private DiveLog mDiveLog;
    private int mSampleCount = 0;
    private byte[] mTempCount = new byte[2];
    private boolean mFirstReceive = true;

    @Override
    public byte getCode() { return GET_DIVE_LOG_DETAIL; }

    @Override
    public void initialize() {
        mSampleCount = 0;
        mFirstReceive = true;
    }

    /**
     * Same as the base send, but without showing the spinner.
     */
    @Override
    public void send(int value) {
        mFirstResponse = true;
        ((Buffer) mBuffer).clear();
        mController.send(getHeader(value));
    }

    @Override
    public void send(Object object) {
        mDiveLog = (DiveLog) object;
        mDiveLog.clearSamples();
        send(mDiveLog.getIndex());
    }

    @Override
    public boolean receive() {
        // Expects the first chunk after the code byte to hold both count bytes.
        if (mFirstReceive) {
            mBuffer.get(mTempCount);
            // Read as a big-endian short, the ByteBuffer default, so bytes 0x01 0x2C give 300,
            // before Util.getInt converts the result.
            mSampleCount = Util.getInt(ByteBuffer.wrap(mTempCount, 0, 2).getShort());
            mFirstReceive = false;
        }

        // A trailing partial sample stays buffered until the next chunk completes it.
        while (mBuffer.remaining() >= 8) {

            byte[] sampleData = new byte[8];
            mBuffer.get(sampleData);

            mDiveLog.addSample(new DiveLogSample(sampleData));
        }

        return mSampleCount == mDiveLog.getCurrentSampleCount();
    }
}
