/*
 * Builds a dive template from a JSON object by reading fourteen keys in a fixed order into plain
 * fields. A missing or mistyped key stops parsing at that key and stores the JSONException message
 * in the shared static error slot. The object is still built, with the unread fields left at 0,
 * false or null. After construction, only the dive number can be changed.
 */
package com.zennoria.divememory.legacy.bluetooth.objects.items;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateItem extends BaseItem {
    private int mDiveNumber;
    private String mDivePlanningTool;
    /**
     * Kept as a signed byte, so a weight above 127 reads back negative.
     */
    private byte mWeight;
    private String mSuitType;
    private boolean mHood;
    private boolean mGloves;
    private boolean mBoots;
    private String mDiveType;
    private String mWaterType;
    private String mViewAuthority;
    private String mDistanceUnit;
    private String mWeightUnit;
    private String mTemperatureUnit;
    private String mPressureUnit;

    public int getDiveNumber() { return mDiveNumber; }
    public String getDivePlanningTool() { return mDivePlanningTool; }
    public byte getWeight() { return mWeight; }
    public String getSuitType() { return mSuitType; }
    public boolean getHood() { return mHood; }
    public boolean getGloves() { return mGloves; }
    public boolean getBoots() { return mBoots; }
    public String getDiveType() { return mDiveType; }
    public String getWaterType() { return mWaterType; }
    public String getViewAuthority() { return mViewAuthority; }
    public String getDistanceUnit() { return mDistanceUnit; }
    public String getWeightUnit() { return mWeightUnit; }
    public String getTemperatureUnit() { return mTemperatureUnit; }
    public String getPressureUnit() { return mPressureUnit; }

    public void setDiveNumber(int value) { mDiveNumber = value; }

    public TemplateItem(JSONObject jsonObject) {
        super();

        try {
            mDiveNumber = jsonObject.getInt("diveNumber");
            mDivePlanningTool = jsonObject.getString("divePlanningTool");
            // Narrowed to the low eight bits, so 130 becomes -126 and 256 becomes 0.
            mWeight = (byte) jsonObject.getInt("weight");
            mSuitType = jsonObject.getString("suitType");
            mHood = jsonObject.getBoolean("hood");
            mGloves = jsonObject.getBoolean("gloves");
            mBoots = jsonObject.getBoolean("boots");
            mDiveType = jsonObject.getString("diveType");
            mWaterType = jsonObject.getString("waterType");
            mViewAuthority = jsonObject.getString("viewAuthority");
            mDistanceUnit = jsonObject.getString("distanceUnit");
            mWeightUnit = jsonObject.getString("weightUnit");
            mTemperatureUnit = jsonObject.getString("temperatureUnit");
            mPressureUnit = jsonObject.getString("pressureUnit");
        } catch (JSONException e) {
            setErrorMessage(e.getMessage());
        }
    }

    /**
     * Same as the constructor; a failed parse still yields an object, and only the shared error
     * message shows the failure.
     */
    public static TemplateItem parse(JSONObject jsonObject) {
        return new TemplateItem(jsonObject);
    }
}
