/*
 * Tests uploading dive logs from the Logbook screen to host.server: an empty selection, a full
 * upload with its posted fields and samples, a partial upload when the server refuses one dive, a
 * logbook of more than 127 dives, and a device that stops answering. Results are read from
 * host.server's stored dives, host.device's uploaded set and the list's checked rows.
 */
package com.zennoria.divememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import standin.AndroidHost;
import standin.DiveComputer;

public class LogbookFragmentTest extends ScreenTestBase {

    /**
     * Checks every row with select-all, then presses upload.
     */
    private void uploadAll() {
        activity.findViewById(R.id.btn_log_select_all).performClick();
        activity.findViewById(R.id.btn_log_upload).performClick();
    }

    @Test
    public void uploadPostsEachCheckedLogWithItsSamplesAndMarksThemOnTheDevice() {
        open(AndroidHost.USER);
        connect();
        // Upload with no row checked only shows an alert.
        activity.findViewById(R.id.btn_log_upload).performClick();
        waitForAlert("Select the dive logs to upload.");

        uploadAll();
        waitForAlert("All selected dive logs were uploaded.");
        // Both logs are marked as uploaded on host.device, as indexes 0 and 1.
        assertEquals(Set.of(0, 1), host.device.uploaded);
        assertEquals(2, host.server.dives.size());
        Map<String, String> first = host.server.dives.get(1); // checked logs go last first
        assertEquals("2", first.get("diveNumber"));
        assertEquals("2026-07-14", first.get("diveDate"));
        assertEquals("10", first.get("timeInHour"));
        assertEquals("18.2", first.get("maxDepth"));
        assertEquals("3", first.get("safetyStopTime"));
        // Samples are posted as one string of brace groups; the entries with y 2 and 3 carry only
        // their time.
        assertEquals("[{t:0,y:1,d:0.0,p:26.2,n:99},{t:600,y:1,d:18.2,p:24.1,n:45},{t:1500,y:2,},{t:1680,y:3,},"
                + "{t:1800,y:1,d:0.0,p:24.3,n:99}]", first.get("samples"));
        // host.server's diveNumber reads 3 once the two dives are stored.
        assertEquals(3, host.server.diveNumber);
    }

    @Test
    public void aDiveTheServerRefusesEndsInAPartialUploadAndIsUnchecked() {
        // A dive already stored on host.server for this product, date and time makes it refuse one
        // log, so only device log 1 is marked; after the alert, row 0 is unchecked while row 1
        // stays checked.
        host.server.dives.add(new HashMap<>(Map.of("productId", "1001", "diveDate", "2026-07-14",
                "timeInHour", "10", "timeInMinute", "5")));
        open(AndroidHost.USER);
        connect();
        uploadAll();
        waitForAlert("Some dive logs could not be uploaded.");
        assertEquals(Set.of(1), host.device.uploaded);
        yes(latestAlert());
        assertFalse(logList().isItemChecked(0));
        assertTrue(logList().isItemChecked(1));
    }

    @Test
    public void aLogbookOfMoreThan127DivesIsListedWhole() {
        // Dives 3 to 130 are added, taking the logbook past 127, the largest signed byte, yet row
        // 0 still reads 130.
        for (int dive = 3; dive <= 130; dive++) {
            host.device.addDive(26, 8, dive % 28 + 1, 9, 0, DiveComputer.sample(0, 1, 99, 0, 250));
        }
        open(AndroidHost.USER);
        connect();
        assertEquals("130  2026-07-14  10:05 (0)", logList().getItemAtPosition(0).toString());
    }

    @Test
    public void unansweredLogReadEndsTheUploadWithNothingMarked() {
        // A one-second timeout and unanswered set to 'D' leave the log read without a reply, so
        // nothing is marked or posted.
        host.app.getSharedPreferences("divememory", 0).edit().putLong("deviceTimeout", 1000).commit();
        open(AndroidHost.USER);
        connect();
        host.device.unanswered = 'D';
        uploadAll();
        waitForAlert("The dive logs could not be uploaded.");
        assertTrue(host.device.uploaded.isEmpty());
        assertTrue(host.server.dives.isEmpty());
    }
}
