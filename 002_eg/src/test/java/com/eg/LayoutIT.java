/*
 * Runs the installed tools as separate JVMs and shell scripts against a fresh copy of the layout
 * the build assembles, in the order fixed by @Order. The tests depend on each other. Test 1 writes
 * host settings, and test 2 rewrites server.xml with the ports chosen at start-up. Test 3 expects
 * the collector down, test 4 starts it through EgCheckManager, test 5 needs it up, and test 6
 * stops and restarts it. The layout path and both ports are shared through static fields, and the
 * collector is stopped after the last test.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The restart, the tools and start_rum on a copy of the install layout that the build assembles. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LayoutIT {
    /**
     * egurkha is the absolute path of the copy. port serves both the HTTP and the SSL connector,
     * and shutdownPort is Tomcat's shutdown port. Both ports are kept as strings because they are
     * passed on command lines.
     */
    static Path egurkha;
    static String port, shutdownPort;

    @BeforeAll
    static void copyLayout() throws Exception {
        egurkha = Paths.get("target", "it-egurkha").toAbsolutePath();
        // Deleting first means each run starts from the build's layout, not from files left by an
        // earlier run.
        Collector.deleteTree(egurkha);
        Collector.copyTree(Paths.get("target", "egurkha"), egurkha);
        // Every file in tomcat/bin is marked executable again after the copy, since the tests
        // start scripts from there.
        for (File script : egurkha.resolve("rum/tomcat/bin").toFile().listFiles()) {
            script.setExecutable(true);
        }
        port = String.valueOf(freePort());
        shutdownPort = String.valueOf(freePort());
    }

    @AfterAll
    static void stopCollector() throws Exception {
        shell("sh " + egurkha.resolve("rum/tomcat/bin/catalina.sh") + " stop");
    }

    /**
     * Binds port 0 so the OS picks a free port, and returns that number after the socket is
     * closed.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String run(String mainClass, String... args) throws Exception {
        Path webapp = egurkha.resolve("rum/tomcat/webapps/rumcollector/WEB-INF");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-DegurkhaInstallDir=" + egurkha, "-cp", webapp.resolve("classes") + File.pathSeparator + webapp.resolve("lib") + "/*", mainClass));
        command.addAll(Arrays.asList(args));
        return output(new ProcessBuilder(command));
    }

    static String shell(String command) throws Exception {
        return output(new ProcessBuilder("/bin/sh", "-c", command));
    }

    /**
     * Merges stderr into stdout and reads it all before waiting, so a full output pipe cannot
     * stall the child. The test fails if the process has not exited within 150 s after its output
     * closes.
     */
    static String output(ProcessBuilder builder) throws Exception {
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(150, TimeUnit.SECONDS));
        return out;
    }

    static Properties properties(String relative) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(egurkha.resolve(relative).toFile())) {
            p.load(in);
        }
        return p;
    }

    /**
     * Gives the status code of Welcome.jsp, or 0 when no connection can be made. awaitWelcome(0)
     * uses this to wait for a stopped collector.
     */
    static int welcome() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/rumcollector/Welcome.jsp").openConnection();
            return c.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Polls up to 120 × 500 ms = 60 s, then asserts once more so a timeout fails showing the last
     * code seen.
     */
    static void awaitWelcome(int code) throws InterruptedException {
        for (int i = 0; i < 120 && welcome() != code; i++) {
            Thread.sleep(500);
        }
        assertEquals(code, welcome());
    }

    @Test
    @Order(1)
    void collectorHostInfoWritesTheHostSettings() throws Exception {
        // The arguments are host, port, ssl letter and os. The expected list shows that y is
        // stored as ssl=true.
        run("com.eg.CollectorHostInfo", "localhost", port, "y", "Linux");
        assertEquals(List.of("localhost", port, "true", "Linux"), hostSettings());
        // Three arguments, with no os, must leave rum.properties exactly as it was.
        run("com.eg.CollectorHostInfo", "otherhost", "1", "n");
        assertEquals(List.of("localhost", port, "true", "Linux"), hostSettings());
        run("com.eg.CollectorHostInfo", "localhost", port, "n", "Linux");
        assertEquals("false", properties("lib/rum.properties").getProperty("ssl"));
    }

    static List<String> hostSettings() throws IOException {
        Properties p = properties("lib/rum.properties");
        return List.of(p.getProperty("HostName"), p.getProperty("PortNo"), p.getProperty("ssl"), p.getProperty("os"));
    }

    @Test
    @Order(2)
    void tomcatConfigSwitchesTheConnectorsAndWritesTheCollectorAddress() throws Exception {
        String java = System.getProperty("java.home");
        // With ssl "y", the SSL connector must be open and the HTTP one commented out.
        // eGRUMLog.properties keeps the letter y, unlike rum.properties.
        run("com.eg.TomcatConfig", egurkha.toString(), java, port, shutdownPort, "150", "yes", "y", "localhost", "Linux");
        String xml = serverXml();
        assertTrue(xml.contains("<Server port=\"" + shutdownPort + "\" shutdown=\"SHUTDOWN\""));
        assertEquals(List.of(true, false), connectorsOpen(xml));
        Properties address = properties("lib/eGRUMLog.properties");
        assertEquals(List.of("localhost", port, "y", "Linux"),
                List.of(address.getProperty("ip"), address.getProperty("port"), address.getProperty("ssl"), address.getProperty("os")));

        // Running again with "n" must swap the two connectors and store ssl=n.
        run("com.eg.TomcatConfig", egurkha.toString(), java, port, shutdownPort, "150", "yes", "n", "localhost", "Linux");
        assertEquals(List.of(false, true), connectorsOpen(serverXml()));
        assertEquals("n", properties("lib/eGRUMLog.properties").getProperty("ssl"));
    }

    /**
     * Parsing first makes the test fail if the rewritten server.xml is not well-formed. The raw
     * text is returned for the string checks.
     */
    static String serverXml() throws Exception {
        File file = egurkha.resolve("rum/tomcat/conf/server.xml").toFile();
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        return Files.readString(file.toPath());
    }

    /** Whether the SSL and the HTTP connector stand outside comments, each on the port given to TomcatConfig. */
    static List<Boolean> connectorsOpen(String xml) {
        // (?s) lets the non-greedy match span lines, so a connector inside a multi-line comment is
        // dropped whole. Text between comments is kept.
        String open = xml.replaceAll("(?s)<!--.*?-->", "");
        // A connector counts as open only if its protocol attribute is followed, after whitespace
        // alone, by port="<port>". The SSL connector also needs SSLEnabled="true" somewhere
        // outside comments.
        boolean ssl = open.contains("SSLEnabled=\"true\"") && open.matches("(?s).*Http11NioProtocol\"\\s+port=\"" + port + "\".*");
        boolean http = open.matches("(?s).*protocol=\"HTTP/1.1\"\\s+port=\"" + port + "\".*");
        return List.of(ssl, http);
    }

    @Test
    @Order(3)
    void egCheckRUMCollectorReportsADownCollector() throws Exception {
        // The collector has not been started yet, so the checker must report the failed connection
        // and the failed start.
        String out = run("com.eg.EgCheckRUMCollector", egurkha.toString());
        assertTrue(out.contains("connection failed") && out.contains("Failed to start the Collector"), out);
    }

    @Test
    @Order(4)
    void egCheckManagerStartsADownCollector() throws Exception {
        // rum.properties holds ssl=true only while EgCheckManager runs. It is set back to false
        // once Welcome.jsp answers over plain HTTP.
        run("com.eg.CollectorHostInfo", "localhost", port, "y", "Linux");
        String out = run("com.eg.EgCheckManager");
        assertTrue(out.contains("Manager is not Running."), out);
        awaitWelcome(200);
        run("com.eg.CollectorHostInfo", "localhost", port, "n", "Linux");
    }

    @Test
    @Order(5)
    void checkersAreQuietAndSeeCode200WhenTheCollectorIsUp() throws Exception {
        // When the collector is up, EgCheckManager must print nothing about a stopped manager and
        // finish within 25 s.
        long start = System.currentTimeMillis();
        String out = run("com.eg.EgCheckManager");
        assertFalse(out.contains("Manager is not Running."), out);
        assertTrue(System.currentTimeMillis() - start < 25_000);
        out = run("com.eg.EgCheckRUMCollector", egurkha.toString());
        assertTrue(out.contains("INFO EgCheckcollector Code is 200"), out);
    }

    @Test
    @Order(6)
    void managedSitesAreSavedAtShutdownAndListedAfterARestart() throws Exception {
        String site = BeaconsTest.PREFIX + "managed";
        // setDoOutput makes HttpURLConnection send a POST, form-encoded by default, which
        // registers the site with its component and addresses.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/rumcollector/RumMeasureData").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("service=" + site + "&componentName=ShopFront&agentIP=127.0.0.2&managerIP=127.0.0.3"
                + "&managerPort=7077&collectorName=rum1").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());

        // Stops Tomcat and waits until Welcome.jsp refuses connections (code 0).
        // site_ids.properties must then hold the site and its component.
        shell("sh " + egurkha.resolve("rum/tomcat/bin/catalina.sh") + " stop");
        awaitWelcome(0);
        String saved = Files.readString(egurkha.resolve("rum/tomcat/webapps/rumcollector/WEB-INF/rum/logs/site_ids.properties"));
        assertTrue(saved.contains(site) && saved.contains("ShopFront"), saved);

        // After start_rum, the monitor servlet must list exactly one configured site, the one
        // saved at shutdown. The count comes back as the double 1.0.
        shell("sh " + egurkha.resolve("bin/start_rum") + " 1");
        awaitWelcome(200);
        HttpURLConnection mon = (HttpURLConnection) new URL("http://localhost:" + port + "/rumcollector/RUMMonServlet?test=RUMCollSiteTest").openConnection();
        String sites = new String(mon.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(sites.contains("\"configuredSiteIdsCount\":1.0") && sites.contains(site) && sites.contains("ShopFront"), sites);
    }
}
