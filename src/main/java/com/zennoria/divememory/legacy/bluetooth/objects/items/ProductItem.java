/*
 * Builds a product record from a JSON object. The constructor reads each top-level key in a fixed
 * order. It turns the color, language, purpose and status strings into ints through DeviceInfo
 * helpers. Last, it parses the nested versionInfo object into an inner VersionInfo. Parse errors
 * are not thrown: the JSONException message goes into the static error slot shared with other
 * items, and fields not yet reached keep 0 or null. Setters can later overwrite the firmware and
 * boot-loader codes, and setVersionInfo refreshes the nested record from a separate JSON object.
 */
package com.zennoria.divememory.legacy.bluetooth.objects.items;

import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem extends BaseItem {
    private int mId;
    private int mModelId;
    private String mModelName;
    private String mPrefix;
    private int mNumber;
    private String mSerialNumber;
    private String mCountryCode;
    private int mSoftwareVersionCode;
    private int mBootLoaderVersionCode;
    /**
     * Holds the int returned by DeviceInfo.getColorInt, not the JSON string; language, purpose and
     * status below are stored the same way.
     */
    private int mColor;
    private String mOwnerId;
    private int mDefaultLanguage;
    private int mPurpose;
    private int mStatus;
    private String mNote;
    private String mAdminId;
    private String mRegisteredDateTime;
    private String mLastModifiedDateTime;

    public int getId() { return mId; }
    public int getModelId() { return mModelId; }
    public String getModelName() { return mModelName; }
    public String getPrefix() { return mPrefix; }
    public int getNumber() { return mNumber; }
    public String getSerialNumber() { return mSerialNumber; }
    public String getCountryCode() { return mCountryCode; }
    public int getSoftwareVersionCode() { return mSoftwareVersionCode; }
    public int getBootLoaderVersionCode() { return mBootLoaderVersionCode; }
    public int getColor() { return mColor; }
    public String getOwnerId() { return mOwnerId; }
    public int getDefaultLanguage() { return mDefaultLanguage; }
    public int getPurpose() { return mPurpose; }
    public int getStatus() { return mStatus; }
    public String getNote() { return mNote; }
    public String getAdminId() { return mAdminId; }
    public String getRegisteredDateTime() { return mRegisteredDateTime; }
    public String getLastModifiedDateTime() { return mLastModifiedDateTime; }
    /**
     * Never null, since the field is created with the object, but its values stay at their
     * defaults until a parse reaches them.
     */
    public VersionInfo getVersionInfo() { return mVersionInfo; }

    /**
     * 수신받은 모델의 펌웨어/부트로더 버전을 지정한다.
     * @param value 버전
     */
    public void setSoftwareVersionCode(int value) { mSoftwareVersionCode = value; }
    /**
     * Changes only the top-level code; the nested VersionInfo keeps the code it parsed.
     */
    public void setBootLoaderVersionCode(int value) { mBootLoaderVersionCode = value; }

    /**
     * Initialized before the constructor body runs, so the parse call at the end of the
     * constructor already has an instance to fill.
     */
    private VersionInfo mVersionInfo = new VersionInfo();
    public class VersionInfo
    {
        private int mNumber;
        private int mSoftwareCode;
        private String mSoftwarePathName;
        private int mBootLoaderCode;
        private String mBootLoaderPathName;
        private String mStatus;
        private String mNote;
        private String mRegisteredDateTime;

        public int getNumber() { return mNumber; }
        public int getSoftwareCode() { return mSoftwareCode; }
        public String getSoftwarePathName() { return mSoftwarePathName; }
        public int getBootLoaderCode() { return mBootLoaderCode; }
        public String getBootLoaderPathName() { return mBootLoaderPathName; }
        public String getStatus() { return mStatus; }
        public String getNote() { return mNote; }
        public String getRegisteredDateTime() { return mRegisteredDateTime; }

        /**
         * Reads eight keys in order and does not read itemObject. A missing or mistyped key stops
         * parsing there, so earlier fields hold new values and later ones keep their old values,
         * and the message is recorded.
         */
        public void parse(JSONObject jsonObject, ProductItem itemObject) {
            // A null object changes no field and records no error.
            if (jsonObject == null) return;

            try {
                mNumber = jsonObject.getInt("number");
                mSoftwareCode = jsonObject.getInt("softwareCode");
                mSoftwarePathName = jsonObject.getString("softwarePathName");
                mBootLoaderCode = jsonObject.getInt("bootLoaderCode");
                mBootLoaderPathName = jsonObject.getString("bootLoaderPathName");
                mStatus = jsonObject.getString("status");
                mNote = jsonObject.getString("note");
                mRegisteredDateTime = jsonObject.getString("registeredDateTime");
            } catch (JSONException e) {
                setErrorMessage(e.getMessage());
            }
        }
    }

    public ProductItem(JSONObject jsonObject) {
        super();

        try {
            // Each getter throws JSONException on a missing key, so the first absent key ends
            // parsing and every later field, versionInfo included, stays at 0 or null.
            mId = jsonObject.getInt("id");
            mModelId = jsonObject.getInt("modelId");
            mModelName = jsonObject.getString("modelName");
            mPrefix = jsonObject.getString("prefix");
            mNumber = jsonObject.getInt("number");
            mSerialNumber = jsonObject.getString("serialNumber");
            mCountryCode = jsonObject.getString("countryCode");
            mSoftwareVersionCode = jsonObject.getInt("softwareVersionCode");
            mBootLoaderVersionCode = jsonObject.getInt("bootLoaderVersionCode");
            mColor = DeviceInfo.getColorInt(jsonObject.getString("color"));
            mOwnerId = jsonObject.getString("ownerId");
            mDefaultLanguage = DeviceInfo.getDefaultLanguageInt(jsonObject.getString("defaultLanguage"));
            mPurpose = DeviceInfo.getPurposeInt(jsonObject.getString("purpose"));
            mStatus = DeviceInfo.getStatusInt(jsonObject.getString("status"));
            mNote = jsonObject.getString("note");
            mAdminId = jsonObject.getString("adminId");
            mRegisteredDateTime = jsonObject.getString("registeredDateTime");
            mLastModifiedDateTime = jsonObject.getString("lastModifiedDateTime");
            // Runs only after every top-level key has been read; a missing versionInfo key also
            // throws here and is recorded like the others.
            mVersionInfo.parse(jsonObject.getJSONObject("versionInfo"), this);
        } catch (JSONException e) {
            setErrorMessage(e.getMessage());
        }
    }

    /**
     * Reparses into the same VersionInfo instance, so a partial object leaves a mix of old and new
     * values.
     */
    public void setVersionInfo(JSONObject jsonObject) {
        mVersionInfo.parse(jsonObject, this);
    }

    /**
     * A failed parse still returns an object, so the shared error message is the only sign of
     * failure.
     */
    public static ProductItem parse(JSONObject jsonObject) {
        return new ProductItem(jsonObject);
    }
}
