/*
 * Sets up one collector for all tests. It blocks one client, limits requests to 3 per second over
 * 5 samples, and turns on CSP, CSRF, referer and SQL-injection filtering. eGRUMLog.properties is
 * written before launch. Each test sends its own X-Forwarded-For address, which the collector
 * reads as the client IP, so one test's per-client counts stay apart from another's.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** EgAccessFilter and EgCsrfPreventionFilter, with the settings they read once at start-up. */
class SecurityTest {

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> props = new HashMap<>(Map.of("Client_IP_Header_To_Read", "X-Forwarded-For",
                "includeContentSecurityPolicy", "true", "blocked_clients", "10.9.9.9",
                "no_of_samples_to_be_considered", "5", "no_of_request_per_sec", "3"));
        props.putAll(Map.of("Security_Filters.CSRFPreventionFilter", "true", "Security_Filters.RefererCheck", "true",
                "Security_Filters.AllowedRefererHosts", "good.example", "Security_Filters.SQLInjectionPreventionFilter", "true"));
        Collector.prepare("security", props);
        // eGRUMLog.properties goes into the lib directory four levels above the webapp, and is
        // written before launch.
        Path lib = Collector.webapp.resolve("../../../../lib").normalize();
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("eGRUMLog.properties"), "ip=localhost\nport=8080\nssl=n\nos=Linux\n");
        Collector.launch();
        // One request is made before any test, from an address no test uses.
        Collector.get("Welcome.jsp", "X-Forwarded-For", "10.8.8.8");
    }

    @Test
    void responsesCarryTheConfiguredSecurityHeaders() throws Exception {
        Collector.Reply reply = Collector.get("Welcome.jsp", "X-Forwarded-For", "10.1.1.1");
        assertEquals(200, reply.code);
        assertEquals("SAMEORIGIN", reply.connection.getHeaderField("X-FRAME-OPTIONS"));
        assertEquals("default-src 'self'; report-uri CSPReporting", reply.connection.getHeaderField("Content-Security-Policy"));
        assertEquals("strict-origin-when-cross-origin", reply.connection.getHeaderField("Referrer-Policy"));
        assertEquals("camera=(), microphone=(), accelerometer=(), geolocation=(), gyroscope=(), magnetometer=(), payment=(), usb=()",
                reply.connection.getHeaderField("Permissions-Policy"));
        // No Strict-Transport-Security header is expected, since the request goes over plain HTTP.
        assertNull(reply.connection.getHeaderField("Strict-Transport-Security"));
    }

    @Test
    void aBlockedClientIsRefusedAndCountedOnTheDashboard() throws Exception {
        assertEquals(403, Collector.get("Welcome.jsp", "X-Forwarded-For", "10.9.9.9").code);
        Collector.Reply login = Collector.post("UserAuthenticate", "application/json",
                "{\"username\":\"admin\",\"password\":\"" + GeoLocationDetails.getCredentials() + "\"}", "X-Forwarded-For", "10.2.2.2");
        // Joins every Set-Cookie value and strips each "; Path=..." part so the result can be sent
        // back as one Cookie header. For example, "JSESSIONID=abc; Path=/rumcollector; HttpOnly"
        // becomes "JSESSIONID=abc; HttpOnly".
        String cookie = String.join("; ", login.connection.getHeaderFields().get("Set-Cookie")).replaceAll(";[^;]*Path=[^;]*", "");
        JsonNode cards = DashboardTest.json(Collector.get("RUMDashboard?q=CollectorLevelStats", "Cookie", cookie, "X-Forwarded-For", "10.2.2.2"));
        JsonNode blocked = null;
        // The last card with that header wins. If none matches, blocked stays null.
        for (JsonNode card : cards.get("widgetData")) {
            if (card.get("header").asText().equals("Blocked IP wise beacons")) {
                blocked = card;
            }
        }
        assertEquals("1", blocked.get("iconValue").asText());
        assertEquals("[[\"10.9.9.9\",1]]", blocked.get("popup").get("tableData").get("rows").toString());
    }

    @Test
    void aClientPastTheRequestRateIsRefusedForItsNextSamples() throws Exception {
        BeaconsTest.send(BeaconsTest.beacon(BeaconsTest.PREFIX + "rate", "plt:100", "http://a/b"), "10.3.3.3");
        long first = System.currentTimeMillis();
        // All six requests in the first second pass even though the rate is 3 per second, so
        // refusal does not start within that same second.
        for (int i = 0; i < 6; i++) {
            assertEquals(200, Collector.get("Welcome.jsp", "X-Forwarded-For", "10.7.7.7").code, "request " + i);
        }
        // Waits until 1.1 s after the first request so the next ones fall in a later second. Five
        // are then refused, matching no_of_samples_to_be_considered.
        Thread.sleep(Math.max(0, first + 1100 - System.currentTimeMillis()));
        for (int i = 0; i < 5; i++) {
            assertEquals(403, Collector.get("Welcome.jsp", "X-Forwarded-For", "10.7.7.7").code, "request " + (6 + i));
        }
        // After the five refused samples the same client is served again. The five refusals show
        // up as rapidRequests.
        assertEquals(200, Collector.get("Welcome.jsp", "X-Forwarded-For", "10.7.7.7").code);
        JsonNode rdr = DashboardTest.json(Collector.get("RUMMonServlet?test=RUMCollTest", "X-Forwarded-For", "10.4.4.4"));
        assertEquals(5, rdr.get("data").get("Summary").get("rdr").get("rapidRequests").asInt(), rdr.toString());
    }

    @Test
    void refererHostsAreCheckedAndParametersReachTheServletEscaped() throws Exception {
        // good.example is the only allowed referer host, so evil.example gets 403.
        assertEquals(200, Collector.get("Welcome.jsp", "Referer", "http://good.example/shop", "X-Forwarded-For", "10.5.5.5").code);
        assertEquals(403, Collector.get("Welcome.jsp", "Referer", "http://evil.example/shop", "X-Forwarded-For", "10.5.5.5").code);

        // The value it's must be stored as it''s, with the single quote doubled before
        // PropertiesServlet writes it as "key = value".
        Collector.get("PropertiesServlet?action=updateProps&properties=logback&key=LOG_NOTE&value=it's", "X-Forwarded-For", "10.6.6.6");
        assertTrue(Collector.read("WEB-INF/lib/logback.properties").contains("LOG_NOTE = it''s"),
                Collector.read("WEB-INF/lib/logback.properties"));
    }
}
