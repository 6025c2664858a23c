/*
 * Starts its own collector copy named dashboard, with account locking on (ACC_LOCK.NA 3) and one
 * aggregate-mode site whose component name is Shop Front. It then checks the dashboard's login,
 * its JSON cards and site table, the self-monitoring servlet, the PropertiesServlet settings, the
 * egrum.js flags, the log viewer and the MMDB upload. It reuses BeaconsTest's beacon, send, poll
 * and aggregate helpers, which reach whichever collector Collector last launched. Logins use the
 * password from GeoLocationDetails.getCredentials.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Self-monitoring, the dashboard behind its login, the settings and log viewer. */
class DashboardTest {
    static final String DASH = BeaconsTest.PREFIX + "dash", MON = BeaconsTest.PREFIX + "mon";
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // The componentName entry for DASH is what the dashboard shows as the first column of that
        // site's row.
        Collector.prepare("dashboard", Map.of("Client_IP_Header_To_Read", "X-Forwarded-For",
                "ACC_LOCK.AL", "true", "ACC_LOCK.NA", "3", BeaconsTest.PREFIX + "unmapped-slowCutOff", "4000",
                DASH + "-AggrColl", "true", DASH + "-slowCutOff", "4000", DASH + "-componentName", "Shop Front"));
        Files.delete(Collector.webapp.resolve("WEB-INF/lib/Dashboard.properties")); // as on the first start
        Collector.launch();
    }

    static JsonNode json(Collector.Reply reply) throws Exception {
        return JSON.readTree(reply.text());
    }

    static JsonNode settings(String query) throws Exception {
        return json(Collector.get("PropertiesServlet?" + query));
    }

    /** Logs in through UserAuthenticate and gives the Cookie header that carries the session and the login cookie. */
    static String login() throws Exception {
        Collector.Reply reply = Collector.post("UserAuthenticate", "application/json",
                "{\"username\":\"admin\",\"password\":\"" + GeoLocationDetails.getCredentials() + "\"}");
        assertEquals(200, reply.code);
        List<String> cookies = new ArrayList<>();
        // Only the name=value part of each Set-Cookie header is kept; attributes after the first ;
        // are dropped before joining into one Cookie header.
        for (String set : reply.connection.getHeaderFields().get("Set-Cookie")) {
            cookies.add(set.split(";")[0]);
        }
        return String.join("; ", cookies);
    }

    @Test
    void dashboardNeedsALoginAndLogoutEndsIt() throws Exception {
        Collector.Reply none = Collector.get("RUMDashboard");
        // Without a session the dashboard answers 401 with an Error field. A wrong password gives
        // 500 with a lowercase error key, and a password differing only in case is also refused.
        assertEquals(401, none.code);
        assertEquals("invalid user", json(none).get("Error").asText());
        Collector.Reply wrong = Collector.post("UserAuthenticate", "application/json", "{\"username\":\"admin\",\"password\":\"nope\"}");
        assertEquals(500, wrong.code);
        assertEquals("invalid User", json(wrong).get("error").asText());
        String otherCase = GeoLocationDetails.getCredentials().toLowerCase();
        assertEquals(500, Collector.post("UserAuthenticate", "application/json", "{\"username\":\"admin\",\"password\":\"" + otherCase + "\"}").code);

        String cookie = login();
        assertTrue(cookie.contains("CollectorLoginCookie=admin") && cookie.contains("JSESSIONID="), cookie);
        assertEquals(200, Collector.get("RUMDashboard", "Cookie", cookie).code);
        Collector.get("Logout", "Cookie", cookie);
        // After Logout the same Cookie header no longer opens the dashboard.
        assertEquals(401, Collector.get("RUMDashboard", "Cookie", cookie).code);
    }

    @Test
    void dashboardShowsTheCollectorCardsAndASiteRowAndKeepsTheChosenColumns() throws Exception {
        BeaconsTest.aggregate(DASH, BeaconsTest.beacon(DASH, "plt:1000", "http://shop.example/a/x"), 1);
        // The second beacon's device is changed to Mobile Phone, so the site's two normal views
        // come from two device types.
        BeaconsTest.aggregate(DASH, BeaconsTest.beacon(DASH, "plt:1000", "http://shop.example/a/x").replace("Desktop", "Mobile Phone"), 2);
        String cookie = login();

        JsonNode all = json(Collector.get("RUMDashboard", "Cookie", cookie));
        assertEquals("Number of Sites Mapped", all.get("widgetData").get(0).get("header").asText());
        assertEquals("1", all.get("widgetData").get(0).get("iconValue").asText());
        JsonNode row = all.get("tableData").get("rows").get(0);
        assertEquals("Shop Front", row.get(0).asText());
        assertEquals(List.of("2", "2", "0"), List.of(row.get(9).asText(), row.get(10).asText(), row.get(11).asText()));
        assertEquals(List.of("1", "1", "0"), List.of(row.get(17).asText(), row.get(18).asText(), row.get(19).asText()));

        // q=CollectorLevelStats returns only the widget cards and q=AllSiteDetails only the table;
        // with no q, both come back.
        JsonNode cards = json(Collector.get("RUMDashboard?q=CollectorLevelStats", "Cookie", cookie));
        assertEquals(all.get("widgetData").size(), cards.get("widgetData").size());
        assertFalse(cards.has("tableData"));
        JsonNode table = json(Collector.get("RUMDashboard?q=AllSiteDetails", "Cookie", cookie));
        assertEquals("Shop Front", table.get("tableData").get("rows").get(0).get(0).asText());
        assertFalse(table.has("widgetData"));

        // Posting defaultHeaders saves the chosen column indexes in Dashboard.properties. A later
        // post replaces the list rather than adding to it.
        Collector.post("RUMDashboard", "application/json", "{\"defaultHeaders\":[0,1,2,5]}", "Cookie", cookie);
        assertTrue(Collector.read("WEB-INF/lib/Dashboard.properties").contains("defaultHeadersColumns"));
        JsonNode saved = json(Collector.get("RUMDashboard?q=AllSiteDetails", "Cookie", cookie)).get("tableData").get("defaultHeaders");
        assertEquals("[0,1,2,5]", saved.toString());
        Collector.post("RUMDashboard", "application/json", "{\"defaultHeaders\":[5]}", "Cookie", cookie);
        assertEquals("[5]", json(Collector.get("RUMDashboard?q=AllSiteDetails", "Cookie", cookie)).get("tableData").get("defaultHeaders").toString());
    }

    @Test
    void selfMonitoringReportsSitesAgentsAndTheirFailures() throws Exception {
        // RUMMonServlet answers with a message when test is missing or names an unknown test.
        assertEquals("Test name is null, Give the proper test name.", json(Collector.get("RUMMonServlet")).get("message").asText());
        assertEquals("Test Name is not matched", json(Collector.get("RUMMonServlet?test=Other")).get("message").asText());
        Collector.get("RUMMonServlet?test=RUMCollTest");

        BeaconsTest.send(BeaconsTest.beacon(MON, "plt:1000", "http://shop.example/a"), "10.0.3.4");
        // A 400000 ms page load is ignored and "{broken" fails JSON parsing; the Summary counters
        // below expect exactly one of each.
        BeaconsTest.send(BeaconsTest.beacon(MON, "plt:400000", "http://shop.example/a"), "10.0.3.4");
        BeaconsTest.send("{broken", "10.0.3.4");
        // This agent poll registers DASH with the agent, manager and collector details that
        // RUMCollSiteTest reports.
        BeaconsTest.poll("service=" + DASH + "&collAggr=true&componentName=Shop%20Front&agentIP=127.0.0.2"
                + "&managerIP=127.0.0.3&managerPort=7077&collectorName=rum1");

        JsonNode rdr = json(Collector.get("RUMMonServlet?test=RUMCollTest"));
        assertEquals("success", rdr.get("status").asText());
        // At least 2 because both MON beacons are received, including the one ignored for its page
        // load time.
        assertTrue(rdr.get("data").get(MON).get("rdr").get("numberOfReqs").asInt() >= 2, rdr.toString());
        JsonNode summary = rdr.get("data").get("Summary").get("rdr");
        assertEquals(1, summary.get("ignoredBeaconHashMap").get("Beacons ignored due to abnormally high Page Load Time").asInt());
        assertEquals(1, summary.get("failedBeaconHashMap").get("Beacons failed due to JSON Parser being either null or encountered parsing error").asInt());

        JsonNode rmd = json(Collector.get("RUMMonServlet?test=RUMCollTestAgnt"));
        assertEquals(1, rmd.get("data").get(DASH).get("rmd").get("numberOfReqs").asInt());

        // Only DASH has polled as an agent, so it is the one active site.
        JsonNode sites = json(Collector.get("RUMMonServlet?test=RUMCollSiteTest")).get("data");
        assertEquals(1, sites.get("activeSiteIdsCount").asInt());
        JsonNode site = sites.get("activeSiteIdsDataAList").get(0);
        assertEquals(List.of("Shop Front", "127.0.0.2", "127.0.0.3:7077", "rum1"), List.of(site.get("componentName").asText(),
                site.get("agentIP").asText(), site.get("managerIPAndPort").asText(), site.get("collectorName").asText()));
    }

    @Test
    void settingsLoginLocksAfterTheAllowedFailures() throws Exception {
        // The password is URL-encoded so characters special in a query string reach the servlet
        // unchanged.
        String right = "action=authUser&eglpwd=" + URLEncoder.encode(GeoLocationDetails.getCredentials(), "UTF-8");
        assertEquals("success", settings(right).get("result").asText());
        assertEquals("failure", settings(right.toLowerCase()).get("result").asText());
        assertEquals("failure", settings("action=authUser&eglpwd=bad").get("result").asText());
        // After these failures the reply turns to locked:<number>, and then even the right
        // password gets an empty body.
        assertTrue(settings("action=authUser&eglpwd=bad").get("result").asText().matches("locked:\\d+"));
        assertEquals("", Collector.get("PropertiesServlet?" + right).text());
    }

    @Test
    void settingsListHideAndUpdateProperties() throws Exception {
        JsonNode general = settings("action=list_general_settings&properties=rum");
        // The general listing holds only Security_Filters.* and Filter_Skip_Parameters.* keys.
        general.fieldNames().forEachRemaining(k -> assertTrue(k.startsWith("Security_Filters.") || k.startsWith("Filter_Skip_Parameters."), k));
        assertTrue(general.has("Security_Filters.CSRFPreventionFilter"));

        JsonNode rum = settings("action=listProps&properties=rum");
        assertTrue(rum.has("Disable_Ajax") && rum.has("corePoolSize"));
        // These keys are kept out of the editable listing.
        for (String hidden : new String[] {"HostName", "PortNo", "ssl", "os", "Security_Filters.RefererCheck", "Filter_Skip_Parameters.Params"}) {
            assertFalse(rum.has(hidden), hidden);
        }
        List<String> logback = new ArrayList<>();
        settings("action=listProps&properties=logback").fieldNames().forEachRemaining(logback::add);
        // logback settings come back as exactly these four keys, in this order.
        assertEquals(List.of("LOG_LEVEL", "LOG_FILE_COUNT", "LOG_FILE_SIZE", "LOG_PATTERN"), logback);

        // An update is visible in the next listing, under the key's value field.
        assertEquals("true", settings("action=updateProps&properties=rum&key=Disable_Iframe&value=true").get("result").asText());
        assertEquals("true", settings("action=listProps&properties=rum").get("Disable_Iframe").get("value").asText());
    }

    @Test
    void egrumJsDebugFlagsAndCaptureBlockRoundTrip() throws Exception {
        // These capture options end up as the configuration object checked below. An empty include
        // pattern is written as an empty string.
        String capture = "&enable-config-options=true&egrum-config-js=true&egrum-config-rsrc=false&egrum-config-ajax=true"
                + "&egrum-config-exclude-url=/admin&egrum-config-include-url=";
        assertEquals(true, settings("action=enableDebugEgrumjs&egrum-debug-nav=true&egrum-debug-rsrc=false" + capture).get("result").asBoolean());
        String js = Collector.get("PropertiesServlet?action=readEgrumjs").text();
        assertTrue(js.contains("\"egrum-debug-nav\":true") && js.contains("\"egrum-debug-rsrc\":false"), js);
        assertTrue(js.contains("{jsError:true,resourceDetails:false,ajax:true,excludeURLPattern:\"/admin\",includeURLPattern:\"\",captureAllMetric:true}"), js);

        // enable-config-options=false replaces the capture block with a lone captureAllMetric :
        // false.
        settings("action=enableDebugEgrumjs&egrum-debug-nav=false&egrum-debug-rsrc=true&enable-config-options=false");
        js = Collector.get("PropertiesServlet?action=readEgrumjs").text();
        assertTrue(js.contains("\"egrum-debug-nav\":false") && js.contains("\"egrum-debug-rsrc\":true"), js);
        assertTrue(js.contains("{captureAllMetric : false}"), js);
    }

    @Test
    void logViewerListsFiltersByDateAndDownloads() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String view = Collector.get("PropertiesServlet?action=loadlogView&logsDir=rum/logs&logFile=beacon-receiver.log&filterByDate=" + today).text();
        // The reply is JSON with the file and date lists, then ~#~, and later ^^^ followed by the
        // log text. Only the first and last parts are read here.
        JsonNode lists = JSON.readTree(view.substring(0, view.indexOf("~#~")));
        assertTrue(lists.get("logFileNameList").toString().contains("\"beacon-receiver.log\""), lists.toString());
        assertTrue(lists.get("dateFilterList").toString().contains("\"" + today + "\""), lists.toString());
        String logs = view.substring(view.indexOf("^^^") + 3);
        assertTrue(logs.contains("Initializing RumDataReceiver Servlet"), logs);
        // With filterByDate set, every returned line starts with that yyyy-MM-dd date.
        for (String line : logs.split("\n")) {
            assertTrue(line.startsWith(today), line);
        }
        // downloadFlag=true returns the file itself, so its first line matches the file on disk.
        String download = Collector.get("PropertiesServlet?action=loadlogView&logsDir=rum/logs&logFile=beacon-receiver.log&downloadFlag=true").text();
        assertEquals(Collector.read("WEB-INF/rum/logs/beacon-receiver.log").split("\n")[0], download.split("\n")[0]);
        Collector.Reply ofAnotherDay = Collector.get("PropertiesServlet?action=loadlogView&logsDir=rum/logs&logFile=beacon-receiver.log&downloadFlag=true&filterByDate=2000-01-01");
        // A date with no lines gives an empty download with Content-Length 0.
        assertEquals(List.of(0L, 0), List.of(ofAnotherDay.connection.getContentLengthLong(), ofAnotherDay.body.length));
    }

    @Test
    void anUploadedMmdbLocatesTheIpsItHolds() throws Exception {
        Path mmdb = Files.createTempFile("upload", ".mmdb");
        Process perl = new ProcessBuilder("perl", "src/test/resources/write-mmdb.pl", mmdb.toString(),
                "172.16.9.0/24", "Germany", "DE", "Berlin", "Berlin").inheritIO().start();
        assertEquals(0, perl.waitFor());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand: one file part named file, CRLF line ends, and a
        // boundary that must match the b0undary in the Content-Type header.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"GeoLite2-City.mmdb\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(mmdb));
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        Collector.Reply reply = Collector.call("PropertiesServlet?action=uploadMMDB", "multipart/form-data; boundary=b0undary", body.toByteArray());
        assertEquals("1", json(reply).get("result").asText());

        for (int i = 0; i < 50 && !"Germany".equals(GeoLocationDetails.getInstance().getGeoLocDetails("172.16.9.5").get(0)); i++) {
            Thread.sleep(100);
        }
        String srn = BeaconsTest.PREFIX + "upload";
        BeaconsTest.send(BeaconsTest.beacon(srn, "plt:800", "http://shop.example/home"), "172.16.9.5");
        assertTrue(Collector.read("WEB-INF/rum/data/" + srn).contains("country#$#Germany~$~"));
    }
}
