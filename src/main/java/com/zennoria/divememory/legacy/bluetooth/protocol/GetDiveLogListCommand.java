/*
 * Fetches the list of dive logs. The reply is one count byte followed by 28-byte records, and each
 * record becomes a DiveLog. The log numbers count down from the count and the indexes count up
 * from 0.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.bluetooth.objects.DiveLog;

import java.util.ArrayList;

public class GetDiveLogListCommand extends Command
{
    private ArrayList<DiveLog> mLogList = new ArrayList<>();
    private int mCount = 0;
    private int mNumber = 0;
    private int mIndex = 0;
    private boolean mFirstReceive = true;

    @Override
    public byte getCode() { return GET_DIVE_LOG_LIST; }

    @Override
    public void initialize() {
        mLogList.clear();
        mCount = 0;
        mNumber = 0;
        mIndex = 0;
        mFirstReceive = true;
    }

    /**
     * A one-byte unsigned count comes first, so up to 255 logs.
     */
    @Override
    public boolean receive() {
        if (mFirstReceive) {
            mCount = mBuffer.get() & 0xFF;
            mNumber = mCount;
            mIndex = 0;
            mFirstReceive = false;
        }

        while (mBuffer.remaining() >= 28) {
            byte[] data = new byte[28];
            mBuffer.get(data);
            // With a count of 3, the logs get numbers 3, 2 and 1 and indexes 0, 1 and 2.
            mLogList.add(new DiveLog(data, mNumber--, mIndex++));
        }

        // A count of 0 completes at once with an empty list; a partial record waits for the next
        // chunk.
        return mCount == mLogList.size();
    }

    @Override
    public Object getObject() {
        // Returns the live list, which initialize clears at the start of the next exchange.
        return mLogList;
    }
}
