/*
 * Writes device information to the device. After the header, it sends the first 80 bytes of the
 * DeviceInfo data as four 20-byte packets, in order.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;

import java.util.Arrays;

public class SetDeviceInfoCommand extends Command
{
    private DeviceInfo mDeviceInfo = null;

    @Override
    public byte getCode() { return SET_DEVICE_INFO; }

    @Override
    public boolean receive() { return true; }

    @Override
    public void send(Object object) {
        mDeviceInfo = (DeviceInfo) object;
        // The header goes first through the base send, which also resets the receive state and
        // shows the spinner.
        send();

        byte[] data = mDeviceInfo.getData();
        // Only bytes 0 to 79 are sent; anything after them is not.
        byte[] data1 = Arrays.copyOfRange(data, 0, 20);
        byte[] data2 = Arrays.copyOfRange(data, 20, 40);
        byte[] data3 = Arrays.copyOfRange(data, 40, 60);
        byte[] data4 = Arrays.copyOfRange(data, 60, 80);

        mController.send(data1);
        mController.send(data2);
        mController.send(data3);
        mController.send(data4);
    }
}
