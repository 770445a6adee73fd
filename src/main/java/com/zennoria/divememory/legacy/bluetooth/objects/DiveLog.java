/*
 * Holds the summary of one dive decoded from a 28-byte record, plus the dive's samples, which are
 * added one at a time afterwards. The constructor parses the record. addSample fills the sample
 * list, which getSafetyStopTime and generateSamples later read. generate combines the summary, the
 * samples and the values held by a TemplateItem into HTTP form parameters, and advances the item's
 * dive number. Dive time and time out are worked out on demand from the stored fields rather than
 * stored.
 */
package com.zennoria.divememory.legacy.bluetooth.objects;

import android.util.Log;

import com.zennoria.divememory.legacy.bluetooth.objects.items.TemplateItem;
import com.zennoria.divememory.legacy.common.Util;
import com.loopj.android.http.RequestParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DiveLog
{
	/**
	 * Record length in bytes; the constructor reads offsets 0 through 27, so a record array must
	 * be at least this long.
	 */
	public final static int SIZE = 28;

	/**
	 * Candidate values for the status byte read at offset 27.
	 */
	public final static int DIVE_STATUS_UNKNOWN		= 0;
	public final static int DIVE_STATUS_NEW			= 1;
	public final static int DIVE_STATUS_UPLOADED	= 2;

	/**
	 * Caller-supplied values stored as given; toString prints number, while generate sends neither
	 * and takes the dive number from the TemplateItem instead.
	 */
	private int number;
	private int index;

    private byte mode;								// 0
    private byte year;								// 1
    private byte month;								// 2
    private byte day;								// 3
    private byte hour;								// 4
    private byte minute;							// 5
    private int duration;							// 6-7
    private float maxDepth;							// 8-9
    private float averageDepth;						// 10-11
	private float minTemperature;					// 12-13
	private float maxTemperature;					// 14-15
    private int surfaceInterval;					// 16-17
    private int altitude;							// 18-19
    private byte eanX;								// 20
    private byte cnsStart;							// 21
    private byte cnsFinish;							// 22
    private byte otu;								// 23
	private int sampleCount;						// 24-25
    private byte sampleInterval;					// 26
    private byte status;							// 27

	/**
	 * Set to false by the constructor and changed only through setUploaded; within this class only
	 * isUploaded reads it.
	 */
	private boolean uploaded;

	/**
	 * Samples in the order they were added; getSafetyStopTime and generateSamples both iterate
	 * this list.
	 */
	private ArrayList<DiveLogSample> sampleList = new ArrayList<DiveLogSample>();

	/**
	 * Single-byte fields are copied as they are, and each two-byte field is read big-endian
	 * (ByteBuffer's default order) and passed through Util.getInt. An array shorter than SIZE
	 * makes the wrap or the indexing throw IndexOutOfBoundsException.
	 */
	public DiveLog(byte[] data, int number, int index)
	{
		this.number = number;
		this.index = index;

		mode = data[0];

		this.year = data[1];
		this.month = data[2];
		this.day = data[3];

		this.hour = data[4];
		this.minute = data[5];

		duration = Util.getInt(ByteBuffer.wrap(data, 6, 2).getShort());
		// The raw value counts tenths and is split into whole and fractional parts: a raw 123
		// gives 12 + 3 * 0.1 = 12.3. Average depth and both temperatures are decoded the same way.
		this.maxDepth = (float)(Util.getInt(ByteBuffer.wrap(data, 8, 2).getShort()) / 10 + Util.getInt(ByteBuffer.wrap(data, 8, 2).getShort()) % 10 * 0.1);
		this.averageDepth = (float)(Util.getInt(ByteBuffer.wrap(data, 10, 2).getShort()) / 10 + Util.getInt(ByteBuffer.wrap(data, 10, 2).getShort()) % 10 * 0.1);

		this.minTemperature = (float)(Util.getInt(ByteBuffer.wrap(data, 12, 2).getShort()) / 10 + Util.getInt(ByteBuffer.wrap(data, 12, 2).getShort()) % 10 * 0.1);
		this.maxTemperature = (float)(Util.getInt(ByteBuffer.wrap(data, 14, 2).getShort()) / 10 + Util.getInt(ByteBuffer.wrap(data, 14, 2).getShort()) % 10 * 0.1);

		this.surfaceInterval = Util.getInt(ByteBuffer.wrap(data, 16, 2).getShort());
		this.altitude = Util.getInt(ByteBuffer.wrap(data, 18, 2).getShort());

		this.eanX = data[20];
		this.cnsStart = data[21];
		this.cnsFinish = data[22];
		this.otu = data[23];

		this.sampleCount = Util.getInt(ByteBuffer.wrap(data, 24, 2).getShort());

		this.sampleInterval = data[26];
		this.status = data[27];

		uploaded = false;

		Log.i("GetDiveLogListCommand", String.format("============================ Log ==================================="));
		Log.i("GetDiveLogListCommand", String.format("=== Mode : %d, Date Time : %d-%d-%d %d:%d", mode, year, month, day, hour, minute, sampleCount, status));
		Log.i("GetDiveLogListCommand", String.format("=== Duration : %d, EANx : %d", duration, eanX));
		Log.i("GetDiveLogListCommand", String.format("=== MaxDepth : %.1f, AverageDepth : %.1f", maxDepth, averageDepth));
		Log.i("GetDiveLogListCommand", String.format("=== MinTemperature : %.1f, MaxTemperature : %.1f", minTemperature, maxTemperature));
		Log.i("GetDiveLogListCommand", String.format("=== SurfaceInterval : %d, Altitude : %d", surfaceInterval, altitude));
		Log.i("GetDiveLogListCommand", String.format("=== StartCNS : %d, EndCNS : %d, OTU : %d", cnsStart, cnsFinish, otu));
		Log.i("GetDiveLogListCommand", String.format("=== SampleCount : %d, SampleInterval : %d, Status : %d", sampleCount, sampleInterval, status));
		Log.i("GetDiveLogListCommand", String.format("===================================================================="));
	}
	
	public int getNumber()
	{
		return number;
	}

	public int getIndex()
	{
		return index;
	}

	public byte getMode()
	{
		return mode;
	}
	
	public byte getYear()
	{
		return year;
	}

	public byte getMonth()
	{
		return month;
	}

	public byte getDay()
	{
		return day;
	}

	public byte getHour()
	{
		return hour;
	}

	public byte getMinute()
	{
		return minute;
	}

	public int getDuration()
	{
		return duration;
	}

	public float getMaxDepth()
	{
		return maxDepth;
	}

	public float getAverageDepth()
	{
		return averageDepth;
	}

	public float getMinTemperature()
	{
		return minTemperature;
	}

	public float getMaxTemperature()
	{
		return maxTemperature;
	}

	public int getSurfaceInterval()
	{
		return surfaceInterval;
	}

	public int getAltitude()
	{
		return altitude;
	}

	public byte getEanX()
	{
		return eanX;
	}

	public byte getCnsStart()
	{
		return cnsStart;
	}

	public byte getCnsFinish()
	{
		return cnsFinish;
	}

	public byte getOtu()
	{
		return otu;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public byte getSampleInterval()
	{
		return sampleInterval;
	}

	public byte getStatus()
	{
		return status;
	}

	/**
	 * Returns 0 before any sample has been added.
	 */
	public int getCurrentSampleCount()
	{
		if (sampleList == null) {
			return 0;
		}
		
		return sampleList.size();
	}

	/**
	 * Divides duration by 60 and drops the remainder, so a duration of 150 gives 2.
	 */
	public int getDiveTime()
	{
		return (duration / 60);
	}

	/**
	 * Adds the dive time to the start minute and carries whole hours: a start of 10:50 with a dive
	 * time of 25 gives 10 + 75 / 60 = 11.
	 */
	public int getTimeOutHour()
	{
		int diveTime = getDiveTime();
		return (hour +((minute + diveTime) / 60));
	}

	/**
	 * Takes the same sum as getTimeOutHour but keeps the remainder: (50 + 25) % 60 = 15.
	 */
	public int getTimeOutMinute()
	{
		int diveTime = getDiveTime();
		return (minute + diveTime) % 60;
	}


	public boolean isUploaded()
	{
		return uploaded;
	}

	public void setUploaded(boolean uploaded)
	{
		this.uploaded = uploaded;
	}

	/**
	 * An UNKNOWN sample is dropped, so it does not count in getCurrentSampleCount.
	 */
	public void addSample(DiveLogSample sample)
	{
		if (sampleList == null) {
			sampleList = new ArrayList<DiveLogSample>();
		}

		if (sample.getType() == DiveLogSample.DIVE_SAMPLE_UNKNOWN) {
			return;
		}

		sampleList.add(sample);
	}

	/**
	 * Removes every sample; afterwards generateSamples returns "[]" and getSafetyStopTime returns
	 * 0.
	 */
	public void clearSamples()
	{
		if (sampleList != null) {
			sampleList.clear();
		}
	}

	/**
	 * The item's current dive number is used for this dive and only incremented at the end, so
	 * successive calls with the same item give consecutive numbers.
	 */
	public RequestParams generate(int productId, TemplateItem item)
	{
		RequestParams requestParams = new RequestParams();

		int diveNumber = item.getDiveNumber();
		requestParams.put("diveNumber", Integer.toString(diveNumber));

		// The year byte is an offset from 2000, and month and day are padded to two digits.
		String diveDate = String.format("%4d-%02d-%02d", 2000 + year, month, day);
		requestParams.put("diveDate", diveDate);

		// Splits surfaceInterval by 60: a value of 135 gives 2 and 15.
		int surfaceIntervalHour = surfaceInterval / 60;
		requestParams.put("surfaceIntervalHour", Integer.toString(surfaceIntervalHour));

		int surfaceIntervalMinute = surfaceInterval % 60;
		requestParams.put("surfaceIntervalMinute", Integer.toString(surfaceIntervalMinute));

		requestParams.put("maxDepth", Float.toString(maxDepth));
		requestParams.put("averageDepth", Float.toString(averageDepth));

		int diveTime = getDiveTime();
		requestParams.put("diveTime", Integer.toString(diveTime));

		// This call and generateSamples iterate sampleList, which is empty for a dive without samples.
		int safetyStopTime = getSafetyStopTime();
		requestParams.put("safetyStopTime", Integer.toString(safetyStopTime));

		// Time in is the raw hour and minute bytes; time out is derived from them plus the dive
		// time.
		requestParams.put("timeInHour", Byte.toString(hour));
		requestParams.put("timeInMinute", Byte.toString(minute));

		int timeOutHour = getTimeOutHour();
		requestParams.put("timeOutHour", Integer.toString(timeOutHour));

		int timeOutMinute = getTimeOutMinute();
		requestParams.put("timeOutMinute", Integer.toString(timeOutMinute));

		// Values taken from the template item are sent unchanged, and only its boolean and byte
		// values are converted to strings.
		requestParams.put("divePlanningTool", item.getDivePlanningTool());
		requestParams.put("enrichedAirBlend", Byte.toString(eanX));
		requestParams.put("weight", Byte.toString(item.getWeight()));
		requestParams.put("suitType", item.getSuitType());
		requestParams.put("hood", Boolean.toString(item.getHood()));
		requestParams.put("gloves", Boolean.toString(item.getGloves()));
		requestParams.put("boots", Boolean.toString(item.getBoots()));
		requestParams.put("minTemperature", Float.toString(minTemperature));
		requestParams.put("maxTemperature", Float.toString(maxTemperature));
		requestParams.put("diveType", item.getDiveType());
		requestParams.put("waterType", item.getWaterType());
		requestParams.put("viewAuthority", item.getViewAuthority());
		requestParams.put("distanceUnit", item.getDistanceUnit());
		requestParams.put("weightUnit", item.getWeightUnit());
		requestParams.put("temperatureUnit", item.getTemperatureUnit());
		requestParams.put("pressureUnit", item.getPressureUnit());
		// These two values are constants, the same for every dive.
		requestParams.put("deviceType", "Android");
		requestParams.put("inputType", "Device");
		requestParams.put("productId", Integer.toString(productId));
		requestParams.put("mode", Byte.toString(mode));
		requestParams.put("duration", Integer.toString(duration));
		requestParams.put("altitude", Integer.toString(altitude));
		requestParams.put("cnsStart", Byte.toString(cnsStart));
		requestParams.put("cnsFinish", Byte.toString(cnsFinish));
		requestParams.put("otu", Byte.toString(otu));
		requestParams.put("sampleInterval", Integer.toString(sampleInterval));
		requestParams.put("sampleCount", Integer.toString(sampleCount));
		// The sample list serialised by generateSamples.
		requestParams.put("samples", generateSamples());

		item.setDiveNumber(diveNumber + 1);

		return requestParams;
	}

	/**
	 * Uses the time of the last START_SAFETYSTOP sample and the last END_SAFETYSTOP sample, both
	 * defaulting to 0. When start precedes end, the gap is divided by 60 and rounded: 600 and 780
	 * give 180 / 60 = 3. With no markers, or with an end at or before the start, the result is 0.
	 */
	public int getSafetyStopTime()
	{
		float startTime = 0.0f;
		float endTime = 0.0f;

		for (DiveLogSample sample : sampleList) {
			if (sample.getType() == DiveLogSample.DIVE_SAMPLE_INFO_START_SAFETYSTOP) {
				startTime = sample.getTime();
			}

			if (sample.getType() == DiveLogSample.DIVE_SAMPLE_INFO_END_SAFETYSTOP) {
				endTime = sample.getTime();
			}
		}

		if (startTime < endTime) {
			float diveTime = endTime - startTime;
			return Math.round(diveTime / 60);
		} else {
			return 0;
		}
	}

	/**
	 * Joins each sample's toString, which ends in a comma, inside brackets and removes the final
	 * comma. Two samples give "[{...},{...}]", and an empty list gives "[]".
	 */
	public String generateSamples()
	{
		StringBuilder str = new StringBuilder();
		str.append("[");

		for (DiveLogSample sample : sampleList) {
			str.append(sample.toString());
		}

		if (sampleList.size() > 0) {
			str.deleteCharAt(str.length() - 1);
		}

		str.append("]");

		return str.toString();
	}
	
	/**
	 * Pads number, month, day, hour and minute to two digits and adds 2000 to the year byte.
	 */
	@Override
	public String toString()
	{
		// The last field prints 0 only when status is DIVE_STATUS_NEW, and 1 otherwise.
		return String.format("%02d  %4d-%02d-%02d  %02d:%02d (%d)", number, 2000 + year, month, day, hour, minute, (status != DIVE_STATUS_NEW) ? 1 : 0);
	}
}
