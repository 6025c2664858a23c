/*
 * Drives the collector webapp in embedded Tomcat over HTTP and reads its singletons in the same
 * JVM. It checks the per-site records that file-mode beacons write under WEB-INF/rum/data, what
 * the agent's RumMeasureData poll returns and then removes, the aggregate-mode statistics, and how
 * an uploaded geo XML and the MMDB place client IPs. One Tomcat serves the whole class: start()
 * sets rum.properties entries, writes the MMDB into the copy, then launches. Sites are kept apart
 * by distinct ids sharing PREFIX. Several checks poll in loops because the collector writes and
 * aggregates after it has replied.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Beacons in (file and aggregate mode), the agent's poll, the agent's geo map upload, the MMDB. */
class BeaconsTest {
    /**
     * Common start of every site id this class and DashboardTest send.
     */
    static final String PREFIX = "2b0a5e86-6c9b-4f55-a7e0-1f2f3a4b5c6d-";
    static final String FILE = PREFIX + "file", POLL = PREFIX + "poll", CONF = PREFIX + "conf";
    /**
     * AGGR, GEO and BURST are switched to aggregate mode in start(). FILE and POLL stay in file
     * mode, where each beacon is appended to WEB-INF/rum/data/<site id>.
     */
    static final String AGGR = PREFIX + "aggr", GEO = PREFIX + "geo", BLOCKED = PREFIX + "blocked", BURST = PREFIX + "burst";

    @BeforeAll
    static void start() throws Exception {
        // A mutable copy is needed because the loop below adds the per-site keys.
        // Max_allowed_Descriptors 2 keeps two page groups and folds the rest into /Others. Reading
        // X-Forwarded-For lets send() choose each beacon's client IP.
        Map<String, String> props = new java.util.HashMap<>(Map.of(
                "Client_IP_Header_To_Read", "X-Forwarded-For",
                "blocked_sites", BLOCKED,
                "Max_allowed_Descriptors", "2"));
        // Per-site keys are <site id>-AggrColl, -slowCutOff, -toleratingCutOff and -url_level.
        // With these values the aggregate test counts a 5000 ms page load as slow and loads of
        // 1000 or 3000 ms as normal. url_level 1 groups pages by their first path segment, so /a/x
        // becomes /a/.
        for (String site : new String[] {AGGR, GEO, BURST}) {
            props.put(site + "-AggrColl", "true");
            props.put(site + "-slowCutOff", "4000");
            props.put(site + "-toleratingCutOff", "8000");
            props.put(site + "-url_level", "1");
        }
        // prepare deletes and recopies the webapp, so the MMDB can only be written after it;
        // launch comes last so the collector starts with the file in place.
        Collector.prepare("beacons", props);
        File mmdb = Collector.webapp.resolve("WEB-INF/lib/GeoLite2-City.mmdb").toFile();
        Process perl = new ProcessBuilder("perl", "src/test/resources/write-mmdb.pl", mmdb.getPath(),
                "172.16.5.0/24", "France", "FR", "Ile-de-France", "Paris").inheritIO().start();
        assertEquals(0, perl.waitFor());
        Collector.launch();
    }

    /**
     * Builds a JSON beacon by string concatenation. srn is the site id, prm the comma-separated
     * timing pairs (plt becomes PageLoadTime, fbt becomes FirstbyteTime) and url the page. Nothing
     * is escaped, so arguments must not contain quotes.
     */
    static String beacon(String srn, String prm, String url) {
        return "{\"srn\":\"" + srn + "\",\"sid\":\"s1\",\"bdt\":\"Chrome 120\",\"dvdt\":\"Desktop\",\"osd\":\"Linux\","
                + "\"prm\":\"" + prm + "\",\"url\":\"" + url + "\"}";
    }

    /**
     * Every beacon claims the given client IP through the header the collector is configured to
     * read.
     */
    static Collector.Reply send(String body, String ip) throws Exception {
        return Collector.post("RumDataReceiver", "text/plain", body, "X-Forwarded-For", ip);
    }

    static String data(String srn) throws Exception {
        return Collector.read("WEB-INF/rum/data/" + srn);
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Object> poll(String params) throws Exception {
        Collector.Reply reply = Collector.post("RumMeasureData", "application/x-www-form-urlencoded",
                params + "&timeZoneStr=" + TimeZone.getDefault().getID());
        assertEquals(200, reply.code);
        if (reply.body.length == 0) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(reply.body))) {
            return (ArrayList<Object>) in.readObject();
        }
    }

    @Test
    void fileModeBeaconsLandWithTheirPlaceAndTimingNames() throws Exception {
        send(beacon(FILE, "plt:1200,fbt:300", "http://shop.example/home"), "10.0.3.4");
        // send returns only after the servlet replies, so the request count is already 1 without
        // waiting.
        assertEquals(1, RumMetricHandler.getInstance().getRDRMetricBean(FILE).getNumberOfReqs());
        String line = data(FILE);
        // A record is an id followed by name#$#value pairs, each ended by ~$~. The ip field
        // carries the header value, not the socket address.
        assertTrue(line.matches("(?s)[0-9a-f-]+\\$#\\$ip#\\$#10\\.0\\.3\\.4~\\$~.*"), line);
        assertTrue(line.contains("country#$#India~$~") && line.contains("city#$#Chennai~$~"), line);
        assertTrue(line.contains("PageLoadTime#$#1200~$~FirstbyteTime#$#300~$~"), line);

        // A GET beacon with query parameters and an error beacon sent with no IP header are both
        // appended to the same site's file.
        Collector.get("RumDataReceiver?sid=s2&srn=" + FILE + "&prm=plt:900&url=http://shop.example/nav", "X-Forwarded-For", "192.168.10.7");
        Collector.post("RumDataReceiver", "text/plain", "{\"srn\":\"" + FILE + "\",\"iserr\":\"true\",\"errmsg\":\"boom is not defined\","
                + "\"errfn\":\"app.js\",\"errln\":\"42\"}");
        String all = data(FILE);
        assertTrue(all.contains("sessionId#$#s2~$~") && all.contains("city#$#Iselin~$~"), all);
        assertTrue(all.contains("boom is not defined") && all.contains("app.js"), all);
    }

    @Test
    void anIpTheXmlMapLeavesToItsDefaultIsLocatedThroughTheMmdb() throws Exception {
        String srn = PREFIX + "mmdb";
        send(beacon(srn, "plt:800", "http://shop.example/home"), "172.16.5.9");
        String line = data(srn);
        assertTrue(line.contains("country#$#France~$~") && line.contains("region#$#Ile-de-France~$~")
                && line.contains("city#$#Paris~$~"), line);
    }

    @Test
    void rejectedBeaconsWriteNothingAndAreCounted() throws Exception {
        String srn = PREFIX + "reject";
        // The four beacons are each refused for a different reason: a short site id, a site named
        // in blocked_sites, a page load of 300001 ms, and a negative drt timing. A non-JSON body
        // follows.
        send(beacon("too-short-site-id", "plt:100", "http://a/b"), "10.0.0.9");
        send(beacon(BLOCKED, "plt:100", "http://a/b"), "10.0.0.9");
        send(beacon(srn, "plt:300001", "http://a/b"), "10.0.0.9");
        send(beacon(srn, "plt:100,drt:-5", "http://a/b"), "10.0.0.9");
        // Read before the non-JSON send because this counter belongs to the shared default site
        // and may already be above zero.
        long failed = RumMetricHandler.getInstance().getRDRMetricBean("eG-default-dummy-site").getReqsFailedDueToJsonParser().get();
        send("this is not json", "10.0.0.9");

        // list() returns null if the data directory was never created, which is treated as no
        // files.
        String[] files = Collector.webapp.resolve("WEB-INF/rum/data").toFile().list();
        for (String name : files == null ? new String[0] : files) {
            assertFalse(name.startsWith("too-short") || name.startsWith(BLOCKED) || name.startsWith(srn), name);
        }
        assertEquals(1, RumMetricHandler.getInstance().getRDRMetricBean(srn).getReqsIgnoredOnHighPlt().get());
        assertEquals(1, RumMetricHandler.getInstance().getRDRMetricBean(srn).getDiscardedReqs());
        assertEquals(failed + 1, RumMetricHandler.getInstance().getRDRMetricBean("eG-default-dummy-site").getReqsFailedDueToJsonParser().get());
    }

    @Test
    @SuppressWarnings("unchecked")
    void agentPollTakesTheFileModeBeaconsAndRemovesThem() throws Exception {
        send(beacon(POLL, "plt:1500,fbt:200", "http://shop.example/cart"), "10.0.3.4");
        ArrayList<Object> reply = poll("service=" + POLL);
        Hashtable<String, Hashtable<String, String>> beacons = (Hashtable<String, Hashtable<String, String>>) reply.get(0);
        assertEquals(1, beacons.size());
        Hashtable<String, String> fields = beacons.values().iterator().next();
        assertEquals("1500", fields.get("PageLoadTime"));
        assertEquals("India", fields.get("country"));
        String left = "";
        for (int i = 0; i < 100 && left != null; i++) { // the sent lines are removed after the reply is closed
            Thread.sleep(i == 0 ? 0 : 50);
            left = null;
            for (File f : Collector.webapp.resolve("WEB-INF/rum/data").toFile().listFiles()) {
                try {
                    // A file counts as left over only if it is this site's and still holds a
                    // beacon record.
                    left = f.getName().startsWith(POLL) && Files.readString(f.toPath()).contains("PageLoadTime") ? f.getName() : left;
                } catch (NoSuchFileException gone) {
                    // removed meanwhile
                }
            }
        }
        assertEquals(null, left);
        // The second poll finds nothing, so each beacon reaches the agent once.
        ArrayList<Object> next = poll("service=" + POLL);
        assertTrue(next.isEmpty() || ((Hashtable<?, ?>) next.get(0)).isEmpty(), next.toString());

        // A plain GET to RumMeasureData is answered with 405. httptest=1 gets "ok" from both
        // servlets.
        assertEquals(405, Collector.get("RumMeasureData").code);
        assertEquals("ok", Collector.get("RumMeasureData?httptest=1").text());
        assertEquals("ok", Collector.get("RumDataReceiver?httptest=1").text().trim());
    }

    @Test
    void agentRestartSavesTheSiteSettings() throws Exception {
        // agentRestarted=true makes the collector write the poll's site settings into
        // rum.properties. The cutoffs come back as doubles, such as 3000 saved as 3000.0, and the
        // comma list of URL patterns is saved joined by #~#.
        poll("service=" + CONF + "&agentRestarted=true&componentName=ShopFront&slowTransactionCutOff=3000"
                + "&tolerateCutOffINI=9000&url_level=2&collAggr=true&filterUrlPatterns=" + URLEncoder.encode("*.png,*.css", "UTF-8"));
        String props = Collector.read("WEB-INF/lib/rum.properties");
        for (String saved : new String[] {CONF + "-componentName = ShopFront", CONF + "-AggrColl = true", CONF + "-slowCutOff = 3000.0",
                CONF + "-toleratingCutOff = 9000.0", CONF + "-url_level = 2", CONF + "-filterUrlPatterns = *.png#~#*.css"}) {
            assertTrue(props.contains(saved), saved + " in\n" + props);
        }
    }

    /** Sends an aggregate-mode beacon and waits for its detail-diagnosis entry, which comes last. */
    static void aggregate(String srn, String body, long views) throws Exception {
        send(body, "10.0.3.4");
        // views is the site's running total, so successive calls for one site must pass 1, 2, 3 in
        // order. The loop waits at most 200 × 50 ms, about 10 s.
        ServiceStatistics stats = ServiceManager.getManager().getServiceStatistics(srn);
        for (int i = 0; i < 200; i++) {
            RUMAggregateStats site = stats.websiteTestHashMap().get(srn);
            if (site != null && site.getPageViews() == views && stats.getDiagnosisNormalDataList().size()
                    + stats.getDiagnosisSlowDataList().size() + stats.getDiagnosisErrorDataList().size() == views) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("beacons not aggregated for " + srn);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aggregateModeHandsTheAgentStatsByCutOffsAndFoldsExtraPageGroups() throws Exception {
        // With url_level 1 the three groups are /a/, /b/ and /c/. The two slowest, /c/ at 5000 and
        // /b/ at 3000, stay, and /a/ at 1000 folds into /Others because Max_allowed_Descriptors is
        // 2.
        aggregate(AGGR, beacon(AGGR, "plt:1000,fbt:100", "http://shop.example/a/x"), 1);
        aggregate(AGGR, beacon(AGGR, "plt:3000,fbt:100", "http://shop.example/b/x"), 2);
        aggregate(AGGR, beacon(AGGR, "plt:5000,fbt:100", "http://shop.example/c/x"), 3);
        // In aggregate mode no data file is written for the site.
        assertFalse(Collector.webapp.resolve("WEB-INF/rum/data/" + AGGR).toFile().exists());

        ArrayList<Object> reply = poll("service=" + AGGR + "&collAggr=true");
        // The stats list is read by position: 0 is the site, 1 browsers, 2 devices, 3 countries, 4
        // cities, 6 page groups and 7 the entry keyed "Page". Index 5 is not checked.
        List<Map<String, JsonNode>> stats = (List<Map<String, JsonNode>>) ((Hashtable<String, Object>) reply.get(0)).get(AGGR);
        JsonNode site = stats.get(0).get(AGGR);
        assertEquals(3, site.get("pageViews").asLong());
        assertEquals(2, site.get("normalPageViews").asLong());
        assertEquals(1, site.get("slowPageViews").asLong());
        assertEquals(3, stats.get(1).get("Chrome").get("pageViews").asLong());
        assertEquals(3, stats.get(2).get("Desktop").get("pageViews").asLong());
        assertTrue(stats.get(3).keySet().stream().anyMatch(k -> k.contains("India")), stats.get(3).toString());
        assertTrue(stats.get(4).keySet().stream().anyMatch(k -> k.contains("Chennai")), stats.get(4).toString());
        assertEquals(Map.of("/c/", 5000L, "/b/", 3000L, "/Others", 1000L), Map.of(
                "/c/", stats.get(6).get("/c/").get("pageLoadTime").asLong(),
                "/b/", stats.get(6).get("/b/").get("pageLoadTime").asLong(),
                "/Others", stats.get(6).get("/Others").get("pageLoadTime").asLong()));
        assertEquals(3, stats.get(7).get("Page").get("pageViews").asLong());
        List<List<JsonNode>> diagnosis = (List<List<JsonNode>>) reply.get(1);
        // Sizes 0, 1 and 2 match no error beacons, one slow beacon and two normal beacons.
        assertEquals(List.of(0, 1, 2), List.of(diagnosis.get(0).size(), diagnosis.get(1).size(), diagnosis.get(2).size()));

        // A poll hands over and clears the site's stats, so the next one finds an empty site map.
        Map<String, JsonNode> next = ((List<Map<String, JsonNode>>) ((Hashtable<String, Object>) poll("service=" + AGGR + "&collAggr=true").get(0)).get(AGGR)).get(0);
        assertTrue(next.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void agentGeoMapUploadLocatesThatSitesBeaconsUntilCleared() throws Exception {
        // The XML goes in through ObjectOutputStream.write, so it travels as block data inside a
        // serialization stream. The collector must store exactly the XML text, which is checked
        // against the saved file.
        String xml = "<locations><location start-ip-address=\"10.0.0.1\" end-ip-address=\"10.0.255.254\"><country>Japan</country>"
                + "<country-code>JP</country-code><region>Kanto</region><city>Tokyo</city></location></locations>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, Collector.call("GeoXmlDownload?serviceNameAsGuid=" + GEO, "application/octet-stream", bytes.toByteArray()).code);
        File siteXml = Collector.webapp.resolve("WEB-INF/lib/" + GEO + "-geolocation-local-map.xml").toFile();
        assertEquals(xml, Files.readString(siteXml.toPath()));

        aggregate(GEO, beacon(GEO, "plt:1000", "http://shop.example/a/x"), 1);
        // clearXmlFile=true deletes this site's uploaded map once the poll is served.
        ArrayList<Object> reply = poll("service=" + GEO + "&collAggr=true&clearXmlFile=true");
        Map<String, JsonNode> countries = ((List<Map<String, JsonNode>>) ((Hashtable<String, Object>) reply.get(0)).get(GEO)).get(3);
        assertTrue(countries.keySet().stream().anyMatch(k -> k.contains("Japan")), countries.toString());
        assertFalse(siteXml.exists());
    }

    @Test
    void simultaneousFirstBeaconsOfASiteAreAllCounted() throws Exception {
        // Eight threads send a new site's first beacon at once. Both the site total and the Chrome
        // browser entry must reach 8, so no beacon may be lost while the site's stats are first
        // created.
        List<Thread> senders = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            senders.add(new Thread(() -> {
                try {
                    send(beacon(BURST, "plt:1000", "http://shop.example/a/x"), "10.0.3.4");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
        }
        senders.forEach(Thread::start);
        for (Thread sender : senders) {
            sender.join();
        }
        ServiceStatistics stats = ServiceManager.getManager().getServiceStatistics(BURST);
        // Waits up to 200 × 50 ms for all eight normal diagnosis entries, which come after the
        // counts.
        for (int i = 0; i < 200 && stats.getDiagnosisNormalDataList().size() < 8; i++) {
            Thread.sleep(50);
        }
        assertEquals(8, stats.websiteTestHashMap().get(BURST).getPageViews());
        assertEquals(8, stats.getBrowserStatsMap().get("Chrome").getPageViews());
    }

    @Test
    void overlappingGeoRangesAreMatchedInTheirOrder() throws Exception {
        Path xml = Files.createTempFile("geo", ".xml");
        Files.writeString(xml, "<locations>"
                + "<location start-ip-address=\"10.0.0.0\" end-ip-address=\"10.255.255.255\" order=\"3\"><country>Wide</country></location>"
                + "<location start-ip-address=\"10.1.0.0\" end-ip-address=\"10.1.255.255\" order=\"2\"><country>Middle</country></location>"
                + "<location start-ip-address=\"10.1.1.0\" end-ip-address=\"10.1.1.255\" order=\"1\"><country>Narrow</country></location>"
                + "</locations>");
        // Built directly rather than through the webapp, so refresh reads the temp file by its
        // path.
        IPAddressRangeSet ranges = new IPAddressRangeSet();
        ranges.refresh(xml.toString());
        assertEquals("Narrow", ranges.getGeoLocDetails("10.1.1.5").get(0));
        assertEquals("Middle", ranges.getGeoLocDetails("10.1.2.5").get(0));
    }
}
