/*
 * Decodes a 140-byte device record (model, product id, serial, owner, language, purpose, status,
 * software and boot loader versions) from fixed offsets, and encodes the first 80 bytes, through
 * status, back with getData. Ints are read with ByteBuffer's default big-endian order, and text
 * fields are fixed-width and trimmed. hasSoftwareUpdate, hasBootLoaderUpdate, isSync and sync all
 * dereference productItem, so setProductItem must be called before any of them. Static helpers
 * turn the status, purpose, language and colour codes into display strings and back. countryCode,
 * adminId and the two date-time fields are never assigned in this class.
 */
package com.zennoria.divememory.legacy.bluetooth.objects;

import android.util.Log;

import com.zennoria.divememory.legacy.bluetooth.objects.items.ProductItem;
import com.zennoria.divememory.legacy.common.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DeviceInfo {
    /**
     * Length of the full record read by the constructor; the last field ends at 124 + 16 = 140.
     */
    public static final int SIZE = 140;

    /**
     * Status codes, stored in byte 79 of the record.
     */
    public static final int DEVICE_STATUS_UNREGISTERED = 0;
    public static final int DEVICE_STATUS_NORMAL = 1;
    public static final int DEVICE_STATUS_REPAIR = 2;
    public static final int DEVICE_STATUS_RESET = 3;
    public static final int DEVICE_STATUS_DISUSED = 50;
    public static final int DEVICE_STATUS_UPDATE = 100;

    /**
     * Purpose codes, stored in byte 78.
     */
    public static final int DEVICE_PURPOSE_UNDECIDED = 0;
    public static final int DEVICE_PURPOSE_SALE = 1;
    public static final int DEVICE_PURPOSE_TEST = 2;
    public static final int DEVICE_PURPOSE_DISPLAY = 3;
    public static final int DEVICE_PURPOSE_PRESENT = 4;
    public static final int DEVICE_PURPOSE_RENT = 5;

    /**
     * Colour codes, used only by getColorInt; the record has no colour field.
     */
    public static final int DEVICE_COLOR_UNKNOWN = 0;
    public static final int DEVICE_COLOR_BLACK = 1;
    public static final int DEVICE_COLOR_WHITE = 2;
    public static final int DEVICE_COLOR_PINK = 3;
    public static final int DEVICE_COLOR_BLUE = 4;

    /**
     * Language codes, stored in byte 76.
     */
    public static final int LANG_ENGLISH = 0;
    public static final int LANG_KOREAN = 1;
    public static final int LANG_CHINESE = 2;
    public static final int LANG_JAPANESE = 3;

    private ProductItem productItem;

    private int modelId;
    private String modelName;
    private int productId;
    private String serialNumber;
    private String ownerId;
    private int defaultLanguage;
    /**
     * Read from byte 77 but written back as 0 by getData.
     */
    private int reserved1;
    private int purpose;
    private int status;
    private int softwareVersionCode;
    private String softwareVersionName;
    private int bootLoaderVersionCode;
    private String bootLoaderVersionName;
    private int reserved2;
    private String reserved3;

    private String note;
    private String countryCode;
    private String adminId;
    private String registeredDateTime;
    private String lastModifiedDateTime;

    /**
     * Layout by byte offset: 0-3 model id, 4-35 model name, 36-39 product id, 40-55 serial, 56-75
     * owner, 76 language, 77 reserved, 78 purpose, 79 status, 80-83 software code, 84-99 its name,
     * 100-103 boot loader code, 104-119 its name, 120-123 and 124-139 reserved. Arrays under 124
     * bytes make ByteBuffer.wrap throw IndexOutOfBoundsException.
     */
    public DeviceInfo(byte[] bytes) {
        modelId = ByteBuffer.wrap(bytes, 0, 4).getInt();
        // The string uses the platform default charset, and trim drops the zero padding, since NUL
        // is below space: "D1" plus 30 zero bytes gives "D1".
        modelName = new String(Arrays.copyOfRange(bytes,4,36)).trim();
        productId = ByteBuffer.wrap(bytes, 36 ,4).getInt();
        serialNumber = new String(Arrays.copyOfRange(bytes,40,56)).trim();
        ownerId = new String(Arrays.copyOfRange(bytes,56,76)).trim();
        // Single bytes are sign-extended, so 0xFF reads as -1 rather than 255.
        defaultLanguage = bytes[76];
        reserved1 = bytes[77];
        purpose  = bytes[78];
        status = bytes[79];
        softwareVersionCode = ByteBuffer.wrap(bytes, 80,4).getInt();
        softwareVersionName = new String(Arrays.copyOfRange(bytes, 84, 100)).trim();
        bootLoaderVersionCode = ByteBuffer.wrap(bytes, 100,4).getInt();
        bootLoaderVersionName = new String(Arrays.copyOfRange(bytes, 104, 120)).trim();
        reserved2 = ByteBuffer.wrap(bytes, 120,4).getInt();
        reserved3 = new String(Arrays.copyOfRange(bytes,124, 140)).trim();

        // Logs the decoded fields once per construction under the tag "DeviceInfoCommand".
        Log.i("DeviceInfoCommand", String.format("============================ Log ==================================="));
        Log.i("DeviceInfoCommand", String.format("=== Model ID : %d, Model Name : %s, ProductId : %d, Serial Number : %s, OwnerId : %s",
                modelId, modelName, productId, serialNumber, ownerId));
        Log.i("DeviceInfoCommand", String.format("=== S/W : %d(%s), B/L : %d(%s)",
                softwareVersionCode, softwareVersionName, bootLoaderVersionCode, bootLoaderVersionName));
        Log.i("DeviceInfoCommand", String.format("=== Default Language : %d, Purpose : %d, Status : %d",
                defaultLanguage, purpose, status));
        Log.i("DeviceInfoCommand", String.format("===================================================================="));
    }

    public int getModelId() {
        return modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public int getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public int getDefaultLanguage() {
        return defaultLanguage;
    }

    public int getPurpose() {
        return purpose;
    }

    public int getStatus() {
        return status;
    }

    public int getSoftwareVersionCode() {
        return softwareVersionCode;
    }

    public String getSoftwareVersionName() {
        return softwareVersionName;
    }

    public int getBootLoaderVersionCode() {
        return bootLoaderVersionCode;
    }

    public String getBootLoaderVersionName() {
        return bootLoaderVersionName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNote() {
        return note;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getRegisteredDateTime() {
        return registeredDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public ProductItem getProductItem() {
        return productItem;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setDefaultLanguage(int defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProductItem(ProductItem productItem) {
        this.productItem = productItem;
    }

    public boolean hasSoftwareUpdate() {
        // Status Update forces true whatever the version numbers are.
        if( status == DEVICE_STATUS_UPDATE) return true;
        // Compares against the version info held by productItem, a different source from the codes
        // isSync uses.
        return softwareVersionCode != productItem.getVersionInfo().getSoftwareCode();
    }

    public boolean hasBootLoaderUpdate() {
        return bootLoaderVersionCode != productItem.getVersionInfo().getBootLoaderCode() ;
    }

    public boolean isSync() {
        // A software code of 0 counts as in sync without looking at productItem.
        if( softwareVersionCode == 0) return true;

        // Compares against productItem's own stored codes, the ones sync() writes, so isSync is
        // true right after sync().
        boolean ret =  softwareVersionCode == productItem.getSoftwareVersionCode();
        if( !ret ) return false;

        return  bootLoaderVersionCode == productItem.getBootLoaderVersionCode();
    }

    static public int getDefaultLanguageInt(String defaultLanguage) {
        // Matches are exact and case-sensitive; null or any other text falls back to English. The
        // other text-to-int converters below work the same way with their own fallback.
        if( "English".equals(defaultLanguage) )  return LANG_ENGLISH;
        if( "Korean".equals(defaultLanguage) )  return LANG_KOREAN;
        if( "Chinese".equals(defaultLanguage) )  return LANG_CHINESE;
        if( "Japanese".equals(defaultLanguage) ) return LANG_JAPANESE;

        return LANG_ENGLISH;
    }

    static public int getPurposeInt(String purpose) {
        if( "Undecided".equals(purpose) )  return DEVICE_PURPOSE_UNDECIDED;
        if( "Sale".equals(purpose) )  return DEVICE_PURPOSE_SALE;
        if( "Test".equals(purpose) )  return DEVICE_PURPOSE_TEST;
        if( "Display".equals(purpose) ) return DEVICE_PURPOSE_DISPLAY;
        if( "Present".equals(purpose) ) return DEVICE_PURPOSE_PRESENT;
        if( "Rent".equals(purpose) ) return DEVICE_PURPOSE_RENT;

        return DEVICE_PURPOSE_UNDECIDED;
    }

    static public int getStatusInt(String status) {
        if( "Unregistered".equals(status) )  return DEVICE_STATUS_UNREGISTERED;
        if( "Normal".equals(status) )  return DEVICE_STATUS_NORMAL;
        if( "Repair".equals(status) )  return DEVICE_STATUS_REPAIR;
        if( "Reset".equals(status) ) return DEVICE_STATUS_RESET;
        if( "Disused".equals(status) ) return DEVICE_STATUS_DISUSED;
        if( "Update".equals(status) ) return DEVICE_STATUS_UPDATE;

        return DEVICE_STATUS_UNREGISTERED;
    }

    static public int getColorInt(String color) {
        if( "Black".equals(color) )  return DEVICE_COLOR_BLACK;
        if( "White".equals(color) )  return DEVICE_COLOR_WHITE;
        if( "Pink".equals(color) )  return DEVICE_COLOR_PINK;
        if( "Blue".equals(color) ) return DEVICE_COLOR_BLUE;

        return DEVICE_COLOR_UNKNOWN;
    }

    /**
     * Builds the 80-byte writable prefix at the same offsets the constructor reads. Text is copied
     * into zero-filled fixed buffers, so a shorter value ends in zero padding that the
     * constructor's trim removes again. Util.intToByte supplies the 4-byte model and product id
     * fields.
     */
    public byte[] getData() {
        byte[] modelIdBuf = Util.intToByte(modelId);
        byte[] modelNameBuf = new byte[32];
        byte[] productIdBuf = Util.intToByte(productId);
        byte[] serialNumberBuf = new byte[16];
        byte[] ownerIdBuf = new byte[20];
        byte[] defaultLanguageBuf = new byte[1];
        byte[] reserved1Buf = new byte[1];
        byte[] purposeBuf = new byte[1];
        byte[] statusBuf = new byte[1];

        System.arraycopy(modelName.getBytes(), 0, modelNameBuf, 0, modelName.length());
        System.arraycopy(serialNumber.getBytes(), 0, serialNumberBuf, 0, serialNumber.length());
        System.arraycopy(ownerId.getBytes(), 0, ownerIdBuf, 0, ownerId.length());
        defaultLanguageBuf[0] = (byte)defaultLanguage;
        // The reserved byte is written as 0, not as the value read into reserved1.
        reserved1Buf[0] = 0;
        purposeBuf[0] = (byte)purpose;
        statusBuf[0] = (byte)status;

        // Only the first 80 bytes (up to status) are written back to the device
        byte[] deviceInfoBuf = new byte[80];

        System.arraycopy(modelIdBuf, 0, deviceInfoBuf, 0, modelIdBuf.length);
        System.arraycopy(modelNameBuf, 0, deviceInfoBuf, 4, modelNameBuf.length);
        System.arraycopy(productIdBuf, 0, deviceInfoBuf, 36, productIdBuf.length);
        System.arraycopy(serialNumberBuf, 0, deviceInfoBuf, 40, serialNumberBuf.length);
        System.arraycopy(ownerIdBuf, 0, deviceInfoBuf, 56, ownerIdBuf.length);
        System.arraycopy(defaultLanguageBuf, 0, deviceInfoBuf, 76, defaultLanguageBuf.length);
        System.arraycopy(reserved1Buf, 0, deviceInfoBuf, 77, reserved1Buf.length);
        System.arraycopy(purposeBuf, 0, deviceInfoBuf, 78, purposeBuf.length);
        System.arraycopy(statusBuf, 0, deviceInfoBuf, 79, statusBuf.length);

        return deviceInfoBuf;
    }

    /**
     * Copies the device's current version codes into productItem, after which isSync reports true.
     */
    public void sync() {
        productItem.setSoftwareVersionCode(softwareVersionCode);
        productItem.setBootLoaderVersionCode(bootLoaderVersionCode);
    }

    /**
     * Cases are the LANG_ constants, and unknown values fall back to "English".
     * getPurposeText and getStatusText likewise switch on their constants, so the text and int
     * converters round-trip for every defined value.
     */
    public static String getDefaultLanguageText(int defaultLanguage) {
        switch(defaultLanguage) {
            case LANG_ENGLISH: return "English";
            case LANG_KOREAN: return "Korean";
            case LANG_CHINESE: return "Chinese";
            case LANG_JAPANESE: return "Japanese";

            default: return "English";
        }
    }

    public static String getPurposeText(int purpose) {
        switch(purpose) {
            case DEVICE_PURPOSE_UNDECIDED: return "Undecided";
            case DEVICE_PURPOSE_SALE: return "Sale";
            case DEVICE_PURPOSE_TEST: return "Test";
            case DEVICE_PURPOSE_DISPLAY: return "Display";
            case DEVICE_PURPOSE_PRESENT: return "Present";
            case DEVICE_PURPOSE_RENT: return "Rent";

            default: return "Undecided";
        }
    }

    public static String getStatusText(int status) {
        switch(status) {
            case DEVICE_STATUS_UNREGISTERED: return "Unregistered";
            case DEVICE_STATUS_NORMAL: return "Normal";
            case DEVICE_STATUS_REPAIR: return "Repair";
            case DEVICE_STATUS_RESET: return "Reset";
            case DEVICE_STATUS_DISUSED: return "Disused";
            case DEVICE_STATUS_UPDATE: return "Update";

            default: return "Unregistered";
        }
    }

}
