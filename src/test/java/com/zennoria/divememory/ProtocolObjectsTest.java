/*
 * Unit tests, run under Robolectric, for the protocol's value objects and the server-reply
 * helpers. DeviceInfo decodes the 140-byte record that DiveComputer.setInfo builds and encodes its
 * first 80 bytes back. DiveLog turns 28-byte log records and 8-byte samples into values, an upload
 * form and a sample list. ProductItem and TemplateItem parse JSON, and BaseActivity reads the
 * result envelope. Records are built by hand with ByteBuffer at fixed offsets, so each expected
 * value traces to a byte. Error messages are static on BaseItem and BaseActivity, so each one is
 * read right after the call that set it.
 */
package com.zennoria.divememory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennoria.divememory.legacy.BaseActivity;
import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;
import com.zennoria.divememory.legacy.bluetooth.objects.DiveLog;
import com.zennoria.divememory.legacy.bluetooth.objects.DiveLogSample;
import com.zennoria.divememory.legacy.bluetooth.objects.items.BaseItem;
import com.zennoria.divememory.legacy.bluetooth.objects.items.ProductItem;
import com.zennoria.divememory.legacy.bluetooth.objects.items.TemplateItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import standin.DiveComputer;

@RunWith(RobolectricTestRunner.class)
public class ProtocolObjectsTest {

    private static final String TEMPLATE = "{diveNumber:41,divePlanningTool:'Computer',weight:200,suitType:'Dry',"
            + "hood:true,gloves:false,boots:true,diveType:'Shore',waterType:'Fresh',viewAuthority:'Public',"
            + "distanceUnit:'m',weightUnit:'kg',temperatureUnit:'C',pressureUnit:'bar'}";

    /**
     * An empty address and name are enough here: only the info record is used, never a GATT link.
     */
    private static DiveComputer device() {
        DiveComputer device = new DiveComputer("", "");
        device.setInfo(70000, "DM-100", 123456, "DM100-0123456", "diver02", 100, 104, "1.0.4", 12, "0.1.2");
        return device;
    }

    @Test
    public void deviceInfoReadsTheRecordAndWritesItsFirst80BytesBack() {
        DiveComputer device = device();
        // Byte 77 lies in the gap setInfo leaves after the 20-byte owner field (56 to 75); setting
        // it shows that getData writes that byte as zero instead of echoing it.
        device.info[77] = 9;
        DeviceInfo info = new DeviceInfo(device.info);
        assertEquals(70000, info.getModelId());
        assertEquals("DM-100", info.getModelName());
        assertEquals(123456, info.getProductId());
        assertEquals("DM100-0123456", info.getSerialNumber());
        assertEquals("diver02", info.getOwnerId());
        assertEquals(DeviceInfo.DEVICE_STATUS_UPDATE, info.getStatus());
        assertEquals(104, info.getSoftwareVersionCode());
        assertEquals("0.1.2", info.getBootLoaderVersionName());

        info.setOwnerId("diver01");
        // getData gives exactly 80 bytes, the same span that DiveComputer's 'B' handler copies
        // back into its record.
        byte[] expected = Arrays.copyOf(device.info, 80);
        expected[77] = 0; // the reserved byte goes back as 0
        // The new owner overwrites the first 7 of the field's 20 bytes; the old id had the same
        // length, so the bytes after it stay zero.
        System.arraycopy("diver01".getBytes(), 0, expected, 56, 7);
        expected[63] = 0;
        assertArrayEquals(expected, info.getData());
    }

    @Test
    public void deviceInfoSyncAndUpdatesFollowTheProductsVersions() throws Exception {
        DeviceInfo info = new DeviceInfo(device().info);
        // The product's own softwareVersionCode 103 differs from the record's 104, while its
        // versionInfo names software 104 and boot loader 13.
        info.setProductItem(ProductItem.parse(new JSONObject("{id:1,modelId:7,modelName:'DM-100',prefix:'DM',"
                + "number:1,serialNumber:'S',countryCode:'KR',softwareVersionCode:103,bootLoaderVersionCode:12,"
                + "color:'Pink',ownerId:'',defaultLanguage:'Korean',purpose:'Rent',status:'Normal',note:'',"
                + "adminId:'a',registeredDateTime:'',lastModifiedDateTime:'',versionInfo:{number:3,softwareCode:104,"
                + "softwarePathName:'s',bootLoaderCode:13,bootLoaderPathName:'b',status:'',note:'',registeredDateTime:''}}")));
        assertEquals(DeviceInfo.DEVICE_COLOR_PINK, info.getProductItem().getColor());
        assertFalse(info.isSync());
        info.sync();
        assertTrue(info.isSync());
        assertTrue(info.hasSoftwareUpdate()); // status 100 asks for one whatever the codes
        // With status Normal only the codes decide: software 104 equals versionInfo's 104, while
        // boot loader 12 is below its 13.
        info.setStatus(DeviceInfo.DEVICE_STATUS_NORMAL);
        assertFalse(info.hasSoftwareUpdate());
        assertTrue(info.hasBootLoaderUpdate());
    }

    @Test
    public void textAndIntConvertersRoundTripAndFallBackToTheFirstValue() {
        for (int language = 0; language <= 3; language++) {
            assertEquals(language, DeviceInfo.getDefaultLanguageInt(DeviceInfo.getDefaultLanguageText(language)));
        }
        for (int purpose = 0; purpose <= 5; purpose++) {
            assertEquals(purpose, DeviceInfo.getPurposeInt(DeviceInfo.getPurposeText(purpose)));
        }
        for (int status : new int[] {0, 1, 2, 3, 50, 100}) {
            assertEquals(status, DeviceInfo.getStatusInt(DeviceInfo.getStatusText(status)));
        }
        // Unknown input does not throw: language 9 gives English, status text Lost gives
        // UNREGISTERED, and a null color gives UNKNOWN.
        assertEquals("English", DeviceInfo.getDefaultLanguageText(9));
        assertEquals(DeviceInfo.DEVICE_STATUS_UNREGISTERED, DeviceInfo.getStatusInt("Lost"));
        assertEquals(DeviceInfo.DEVICE_COLOR_UNKNOWN, DeviceInfo.getColorInt(null));
    }

    /**
     * Builds a 28-byte log record at DiveComputer.addDive's offsets: duration in seconds at 6,
     * depths and temperatures in tenths, sample count at 24. Byte 27 is 2, the value DiveComputer
     * writes for an uploaded log, and the 95 at offset 16 comes back in the upload form as 1 h 35
     * min.
     */
    private static byte[] record(int hour, int minute, int duration, int maxDepth) {
        return ByteBuffer.allocate(28).put(1, (byte) 26).put(2, (byte) 7).put(3, (byte) 4).put(4, (byte) hour)
                .put(5, (byte) minute).putShort(6, (short) duration).putShort(8, (short) maxDepth)
                .putShort(10, (short) 253).putShort(12, (short) 187).putShort(16, (short) 95)
                .putShort(24, (short) 40000).put(27, (byte) 2).array();
    }

    @Test
    public void diveLogDecodesUnsignedTenthsAndItsTimeOut() {
        // Depth 40000 and sample count 40000 overflow a signed short (stored as -25536), so these
        // asserts show that both are read unsigned.
        DiveLog log = new DiveLog(record(23, 50, 1530, 40000), 3, 0);
        assertEquals(4000.0f, log.getMaxDepth(), 0.001);
        assertEquals(25.3f, log.getAverageDepth(), 0.001);
        assertEquals(18.7f, log.getMinTemperature(), 0.001);
        assertEquals(40000, log.getSampleCount());
        // 1530 s gives 25 whole minutes (25.5 truncated), and 23:50 plus 25 minutes comes out as
        // hour 24, minute 15, with no wrap to 0.
        assertEquals(25, log.getDiveTime());
        assertEquals(24, log.getTimeOutHour());
        assertEquals(15, log.getTimeOutMinute());
        assertEquals("03  2026-07-04  23:50 (1)", log.toString());
    }

    @Test
    public void uploadFormCarriesTheDiveItsSafetyStopAndItsSamples() throws Exception {
        DiveLog log = new DiveLog(record(9, 5, 1530, 182), 1, 0);
        log.addSample(new DiveLogSample(DiveComputer.sample(0, 1, 120, 125, 262)));
        log.addSample(new DiveLogSample(DiveComputer.sample(100, 2, 0, 50, 240)));
        log.addSample(new DiveLogSample(DiveComputer.sample(270, 3, 5, 50, 240)));
        log.addSample(new DiveLogSample(DiveComputer.sample(280, 0, 0, 0, 0)));
        TemplateItem template = TemplateItem.parse(new JSONObject(TEMPLATE));
        // Wrapping the form in & makes each contains check match a whole field, so diveNumber=41
        // can't pass on diveNumber=410.
        String form = "&" + log.generate(1001, template) + "&";
        // Weight 200 goes out as -56, its value as a signed byte (200 - 256); time out is 9:05
        // plus 25 minutes; depth 182 tenths prints as 18.2.
        for (String field : new String[] {"diveNumber=41", "diveDate=2026-07-04", "safetyStopTime=3",
                "surfaceIntervalHour=1", "surfaceIntervalMinute=35", "timeOutHour=9", "timeOutMinute=30",
                "weight=-56", "hood=true", "productId=1001", "maxDepth=18.2"}) {
            assertTrue(field, form.contains("&" + field + "&"));
        }
        // generate advances the template's dive number after using it.
        assertEquals(42, template.getDiveNumber());
        assertEquals(3, log.getCurrentSampleCount());
        // The type-0 sample at 280 s is not counted. Only the type-1 entry prints depth and
        // temperature, only the type-3 entry prints v, and each entry keeps a trailing comma.
        assertEquals("[{t:0,y:1,d:12.5,p:26.2},{t:100,y:2,},{t:270,y:3,v:5,}]", log.generateSamples());

        // With only the type-2 sample at 100 s, the safety stop time is 0.
        DiveLog unfinished = new DiveLog(record(9, 5, 1530, 182), 2, 1);
        unfinished.addSample(new DiveLogSample(DiveComputer.sample(100, 2, 0, 50, 240)));
        assertEquals(0, unfinished.getSafetyStopTime());
        unfinished.clearSamples();
        assertEquals("[]", unfinished.generateSamples());
        String empty = "&" + new DiveLog(record(9, 5, 0, 0), 3, 2).generate(1001, template) + "&";
        assertTrue(empty.contains("&safetyStopTime=0&") && empty.contains("&samples=[]&"));
    }

    @Test
    public void itemsStopAtTheFirstMissingKeyAndKeepTheError() throws Exception {
        // countryCode is missing, so parsing stops there: serialNumber before it is kept, the
        // given softwareVersionCode 104 after it stays 0, and versionInfo is still an object.
        ProductItem product = ProductItem.parse(new JSONObject("{id:1,modelId:7,modelName:'DM-100',prefix:'DM',"
                + "number:1,serialNumber:'S1',softwareVersionCode:104}"));
        assertEquals("S1", product.getSerialNumber());
        assertEquals(0, product.getSoftwareVersionCode());
        assertEquals(0, product.getVersionInfo().getSoftwareCode());
        assertTrue(BaseItem.getErrorMessage().contains("countryCode"));

        // Without hood, parsing stops at that key: suitType before it is read, boots (given true)
        // stays false, and diveType stays null.
        TemplateItem template = TemplateItem.parse(new JSONObject(TEMPLATE.replace("hood:true,", "")));
        assertEquals("Dry", template.getSuitType());
        assertFalse(template.getBoots());
        assertNull(template.getDiveType());
        assertTrue(BaseItem.getErrorMessage().contains("hood"));
    }

    @Test
    public void serverReplyCountsAsRefusedWhenFalseOrMalformed() throws Exception {
        assertTrue(BaseActivity.getResult(new JSONObject("{result:{success:true,message:''}}")));
        assertFalse(BaseActivity.getResult(new JSONObject("{result:{success:false,message:'No such product'}}")));
        assertEquals("No such product", BaseActivity.getErrorMessage());
        // A string where the result object belongs counts as refused, and the JSON error, which
        // names result, becomes the error message.
        assertFalse(BaseActivity.getResult(new JSONObject("{result:'ok'}")));
        assertTrue(BaseActivity.getErrorMessage().contains("result"));
        // A missing data key gives null, and non-numeric data gives -1 from getDataInt rather than
        // an exception.
        assertNull(BaseActivity.getData(new JSONObject("{result:{success:true}}")));
        assertEquals(-1, BaseActivity.getDataInt(new JSONObject("{data:'many'}")));
    }
}
