/*
 * Decodes one 8-byte sample record of a dive and serialises it as a compact object string for
 * DiveLog.generateSamples. The byte at offset 3 is read as getNdl for NORMAL samples and as
 * getEventValue for the other types.
 */
package com.zennoria.divememory.legacy.bluetooth.objects;

import android.util.Log;

import com.zennoria.divememory.legacy.common.Util;

import java.nio.ByteBuffer;

public class DiveLogSample 
{
	/**
	 * Record length; the constructor reads offsets 0 through 7, two-byte fields big-endian.
	 */
	public final static int SIZE = 8;
	/**
	 * Type codes stored at offset 2; DiveLog drops UNKNOWN samples and matches the two safety stop
	 * types.
	 */
	public final static byte DIVE_SAMPLE_UNKNOWN = 0;
	public final static byte DIVE_SAMPLE_NORMAL = 1;
	public final static byte DIVE_SAMPLE_INFO_START_SAFETYSTOP = 2;
	public final static byte DIVE_SAMPLE_INFO_END_SAFETYSTOP = 3;

    private int time;							// 0-1
    private byte type;							// 2
    private byte value1;							// 3
    private int value2;							// 4-5
    private int value3;							// 6-7

	public DiveLogSample(byte[] data)
	{
		this.time = Util.getInt(ByteBuffer.wrap(data, 0, 2).getShort());
		this.type = data[2];
		this.value1 = data[3];
		this.value2 = Util.getInt(ByteBuffer.wrap(data, 4, 2).getShort());
		this.value3 = Util.getInt(ByteBuffer.wrap(data, 6, 2).getShort());

		Log.w("GetDiveLogDetailCommand", String.format("=== Time : %d, Type : %d, Value1 : %d, Value2 : %d, Value3 : %d", time, type, value1, value2, value3));
	}

	public int getTime()
	{
		return time;
	}

	public byte getType()
	{
		return type;
	}

	/**
	 * Tenths decoded as in DiveLog: a raw 254 gives 25 + 4 * 0.1 = 25.4.
	 */
	public float getDepth()
	{
		return (float)(value2 / 10 + value2 % 10 * 0.1);
	}

	public float getTemperature()
	{
		return (float)(value3 / 10 + value3 % 10 * 0.1);
	}

	public byte getNdl()
	{
		return value1;
	}

	public byte getEventValue()
	{
		return value1;
	}

	/**
	 * NORMAL samples add d, p and n, with n only when the byte read as 0 to 255 is below 100.
	 * Other types add v only when the byte is positive as a signed value. Every result ends in a
	 * comma.
	 */
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("{");
		str.append("t:" + Integer.toString(getTime()) + ",");
		str.append("y:" + Byte.toString(getType()) + ",");

		if (getType() == DIVE_SAMPLE_NORMAL) {
			str.append("d:" + Float.toString(getDepth()) + ",");
			str.append("p:" + Float.toString(getTemperature()));

			if ((getNdl() & 0xFF) < 100) {
				str.append(",n:" + Byte.toString(getNdl()));
			}
		} else {
			if (getEventValue() > 0) {
				str.append("v:" + Integer.toString(getEventValue()) + ",");
			}
		}

		str.append("}");
		str.append(",");

		return str.toString();
	}
}
