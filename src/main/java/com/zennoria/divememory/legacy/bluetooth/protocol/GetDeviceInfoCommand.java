/*
 * Requests device information and waits until 140 reply bytes are buffered, then builds one
 * DeviceInfo from them for getObject.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;

public class GetDeviceInfoCommand extends Command
{
    private DeviceInfo mDeviceInfo = null;

    @Override
    public byte getCode() { return GET_DEVICE_INFO; }

    @Override
    public boolean receive() {
        // Partial data stays buffered until 140 bytes arrive; bytes after the first 140 are
        // dropped when the buffer is cleared on completion.
        if (mBuffer.remaining() >= 140) {

            byte[] data = new byte[140];
            mBuffer.get(data);
            mDeviceInfo = new DeviceInfo(data);

            return true;
        }
        return false;
    }

    @Override
    public Object getObject() {
        return mDeviceInfo;
    }
}
