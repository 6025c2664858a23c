/*
 * Runs two separate housekeeping checks. In the first, two sites each get a statistics entry, but
 * only polled-site hands its map over first. ServiceStatisticslogger then runs on its own thread
 * and must remove only the stale site's entry. In the second, with a clean-up time of one hour,
 * cleanUpTheUnusedFiles must delete a data file aged three hours and keep a fresh one.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Housekeeping: stats of sites whose agent stopped polling are dropped, old data files are cleaned up. */
class HousekeepingTest {

    @BeforeAll
    static void layOut() throws Exception {
        Collector.prepare("housekeeping", Map.of("files_cleanUp_time_in_hours", "1"));
        LogbackUtils.EG_LOG_HOME = Collector.webapp.toString();
    }

    /**
     * Only the site name is set on the beacon, and updateWebSiteStat is given nothing else.
     */
    static RUMBeacon beacon(String srn) {
        RUMBeacon beacon = new RUMBeacon();
        beacon.setSrn(srn);
        return beacon;
    }

    @Test
    void statsOfASiteWhoseAgentStoppedPollingAreDropped() throws Exception {
        ServiceStatistics stale = ServiceManager.getManager().getServiceStatistics("stale-site");
        ServiceStatistics polled = ServiceManager.getManager().getServiceStatistics("polled-site");
        stale.updateWebSiteStat(beacon("stale-site"));
        // The handOverCompleteHashMap call before the update is the one difference between the two
        // sites; stale-site never makes it.
        polled.handOverCompleteHashMap();
        polled.updateWebSiteStat(beacon("polled-site"));

        // As a daemon, the logger thread cannot keep the JVM alive after the tests end, even if
        // its loop never returns.
        Thread logger = new Thread(new ServiceStatisticslogger());
        logger.setDaemon(true);
        logger.start();
        // Polls up to 100 × 50 ms = 5 s for the stale entry to disappear, then asserts both
        // outcomes.
        for (int i = 0; i < 100 && stale.websiteTestHashMap().get("stale-site") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(stale.websiteTestHashMap().get("stale-site"));
        assertTrue(polled.websiteTestHashMap().containsKey("polled-site"));
    }

    @Test
    void dataFilesOlderThanTheCleanUpTimeAreRemoved() throws Exception {
        File dir = Collector.webapp.resolve("WEB-INF/rum/data").toFile();
        dir.mkdirs();
        File old = new File(dir, "old-site"), recent = new File(dir, "recent-site");
        old.createNewFile();
        recent.createNewFile();
        // 3 × 3,600,000 ms puts the file three hours in the past, beyond the one-hour
        // files_cleanUp_time_in_hours. The recent file keeps its creation time.
        old.setLastModified(System.currentTimeMillis() - 3 * 3600_000L);
        new RumDataReceiver().cleanUpTheUnusedFiles(dir);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
