/*
 * Starts a collector with no property overrides. It checks that Welcome.jsp answers 200, that the
 * RumDataReceiver httptest call replies ok, and that the tracker log names each of four tracked
 * file kinds polled every 60000 ms.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void collectorStartsFromItsWebXmlAndTracksItsFiles() throws Exception {
        Collector.start("startup", Map.of());
        assertEquals(200, Collector.get("Welcome.jsp").code);
        assertEquals("ok", Collector.get("RumDataReceiver?httptest=1").text().trim());
        String tracker = Collector.read("WEB-INF/rum/logs/propfilestracker.log");
        for (String file : new String[] {"Logback Property files", "Geo mmdb file", "Geo xml file", "RUM Property file"}) {
            assertTrue(tracker.contains(file + " being tracked every 60000 milliseconds."), tracker);
        }
    }
}
