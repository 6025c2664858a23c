/*
 * Starts a collector whose four file trackers each poll every 1000 ms, then edits the RUM
 * properties, the logback level and one city in the local geo map while it runs. It waits until
 * the reload shows, then checks each change by its effect: a site's slow cut-off, an ajax beacon
 * that is dropped and counted, a beacon carrying the new city, and DEBUG lines in the receiver
 * log.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Changed settings, log settings and geo map take effect on the tracker's next run, without a restart. */
class HotReloadTest {

    /**
     * Replaces every occurrence of from with to in a file under the webapp. The assertTrue fails
     * the test when from is absent, so a changed shipped file gives a clear failure instead of an
     * edit that does nothing.
     */
    static void edit(String relative, String from, String to) throws Exception {
        Path file = Collector.webapp.resolve(relative);
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void changedFilesTakeEffectOnTheTrackersNextRun() throws Exception {
        String site = BeaconsTest.PREFIX + "reload", newSite = BeaconsTest.PREFIX + "added";
        Collector.start("reload", Map.of("Client_IP_Header_To_Read", "X-Forwarded-For",
                "logback_properties_file_track_delay", "1000", "rum_properties_file_track_delay", "1000",
                "geomap_xml_file_track_delay", "1000", "geomap_mmdb_file_track_delay", "1000"));
        Collector.setRumProps(Map.of("Disable_Ajax", "true", newSite + "-slowCutOff", "1234"));
        edit("WEB-INF/lib/logback.properties", "LOG_LEVEL=INFO", "LOG_LEVEL=DEBUG");
        edit("WEB-INF/lib/geolocation-local-map.xml", "<city>Chennai</city>", "<city>Mumbai</city>");

        // Waits up to 90 × 500 ms = 45 s, stopping once Disable_Ajax reads true and the tracker
        // log reports the logback change. The 1.5 s sleep after it gives extra time for the geo
        // map, whose reload this loop does not check.
        for (int i = 0; i < 90 && !(RumPropsManager.getDisableAjax() && Collector.read("WEB-INF/rum/logs/propfilestracker.log")
                .contains("Changes made successfully for logback properties.")); i++) {
            Thread.sleep(500);
        }
        Thread.sleep(1500);
        assertEquals(1234.0, RumPropsManager.getServiceConfig(newSite).getSlowCutOff());
        // With Disable_Ajax on, this ajax beacon (isaj true) must keep its api URL out of the
        // site's data file and be counted once as an ignored page-type request.
        BeaconsTest.send("{\"srn\":\"" + site + "\",\"sid\":\"s1\",\"isaj\":\"true\",\"aju\":\"http://shop.example/api\",\"am\":\"plt=100\"}", "10.0.3.4");
        assertFalse(Collector.read("WEB-INF/rum/data/" + site).contains("api"));
        assertEquals(1, RumMetricHandler.getInstance().getRDRMetricBean(site).getPageTypeReqsIgnored().get());
        BeaconsTest.send(BeaconsTest.beacon(site, "plt:900", "http://shop.example/home"), "10.0.3.4");
        // The message argument prints the whole data file if the city check fails.
        assertTrue(Collector.read("WEB-INF/rum/data/" + site).contains("city#$#Mumbai~$~"), Collector.read("WEB-INF/rum/data/" + site));
        assertTrue(Collector.read("WEB-INF/rum/logs/beacon-receiver.log").contains(" DEBUG "));
    }
}
