/*
 * Sets the device clock to the phone's local time. After the header, it sends one 80-byte packet
 * holding the year, month, day, hour and minute. These fields sit at offsets 0, 4, 8, 12 and 16.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.legacy.common.Util;

import java.util.Calendar;

public class SyncDateTimeCommand extends Command
{
    @Override
    public byte getCode() { return SYNC_DATETIME; }

    @Override
    public boolean receive() { return true; }

    @Override
    public void send() {
        super.send();

        Calendar rightNow = Calendar.getInstance();

        byte[] year = Util.intToByte(rightNow.get(Calendar.YEAR));
        // Calendar months start at 0, so one is added; March is sent as 3.
        byte[] month = Util.intToByte(rightNow.get(Calendar.MONTH) + 1);
        byte[] date = Util.intToByte(rightNow.get(Calendar.DAY_OF_MONTH));
        byte[] hour = Util.intToByte(rightNow.get(Calendar.HOUR_OF_DAY));
        byte[] minute = Util.intToByte(rightNow.get(Calendar.MINUTE));
        // Fields are four bytes apart, and bytes that are not written stay zero.
        byte[] packet = new byte[80];
        System.arraycopy(year, 0, packet, 0, year.length);
        System.arraycopy(month, 0, packet, 4, month.length);
        System.arraycopy(date, 0, packet, 8, date.length);
        System.arraycopy(hour, 0, packet, 12, hour.length);
        System.arraycopy(minute, 0, packet, 16, minute.length);
        mController.send(packet);
    }
}
