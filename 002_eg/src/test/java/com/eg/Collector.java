/*
 * Copies src/main/webapp into target/collectors/<name>/rum/tomcat/webapps/rumcollector, edits its
 * rum.properties, and serves it from an embedded Tomcat on a free port. The static fields webapp
 * and base then point tests at the copy on disk and at its URL, so the class holds one collector
 * at a time. prepare must run before launch, and tests may change files in the copy between the
 * two. call and its get and post wrappers send one HttpURLConnection request and return the
 * status, the whole body and the connection for reading headers.
 */
package com.eg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;

/** The collector's webapp from its web.xml in embedded Tomcat, run from a copy of src/main/webapp under target/. */
public class Collector {
    public static Path webapp;
    public static String base;
    private static Tomcat tomcat;

    /** Starts the one collector of this test JVM, with these rum.properties entries changed in its copy. */
    public static void start(String name, Map<String, String> rumProps) throws Exception {
        prepare(name, rumProps);
        launch();
    }

    /** Lays out the copy of the webapp as in the install layout, <name>/rum/tomcat/webapps/rumcollector, for launch(). */
    public static void prepare(String name, Map<String, String> rumProps) throws Exception {
        // The tree is deleted first so files left by an earlier run, such as data files or an
        // edited rum.properties, do not carry over.
        Path egurkha = Paths.get("target", "collectors", name).toAbsolutePath();
        webapp = egurkha.resolve("rum/tomcat/webapps/rumcollector");
        deleteTree(egurkha);
        copyTree(Paths.get("src", "main", "webapp"), webapp);
        setRumProps(rumProps);
    }

    static void launch() throws Exception {
        // Tomcat's base is the tomcat directory two levels above the webapp, so logs and Tomcat's
        // work files land inside the layout.
        Path catalinaBase = webapp.getParent().getParent();
        tomcat = new Tomcat();
        tomcat.setBaseDir(catalinaBase.toString());
        Files.createDirectories(catalinaBase.resolve("logs"));
        // Port 0 lets the OS pick a free port. getConnector creates the default connector, whose
        // real port is read only after start.
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.addWebapp("/rumcollector", webapp.toString());
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/rumcollector/";
    }

    public static void setRumProps(Map<String, String> rumProps) throws IOException {
        Path file = webapp.resolve("WEB-INF/lib/rum.properties");
        // ISO-8859-1 maps each byte to one char and back, so bytes outside ASCII in the properties
        // file survive the rewrite unchanged.
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
        for (Map.Entry<String, String> e : rumProps.entrySet()) {
            // Searching with a leading newline matches only a whole key written as key=value
            // without spaces at the start of a line after the first. Otherwise the entry is
            // appended, which joins it to the last line unless the file ends with a newline. For
            // example, for an existing "\nA=1\n", replace swaps the text between the two newlines
            // for "A=new".
            int at = text.indexOf("\n" + e.getKey() + "=");
            String line = e.getKey() + "=" + e.getValue();
            if (at < 0) {
                text.append(line).append('\n');
            } else {
                int end = text.indexOf("\n", at + 1);
                text.replace(at + 1, end, line);
            }
        }
        Files.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public static class Reply {
        public final int code;
        public final byte[] body;
        public final HttpURLConnection connection;

        Reply(int code, byte[] body, HttpURLConnection connection) {
            this.code = code;
            this.body = body;
            this.connection = connection;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A request to the collector; body null for GET. Headers come in name, value pairs. */
    public static Reply call(String path, String contentType, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Headers are read in pairs, so a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A non-null body turns the request into a POST; doOutput and the method must be set
        // before getOutputStream.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            if (contentType != null) {
                c.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx, so error bodies come from getErrorStream, which
        // can be null when there is no body; that case gives an empty body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(bytes);
            }
        }
        return new Reply(code, bytes.toByteArray(), c);
    }

    public static Reply get(String path, String... headers) throws IOException {
        return call(path, null, null, headers);
    }

    public static Reply post(String path, String contentType, String body, String... headers) throws IOException {
        return call(path, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public static String read(String relative) throws IOException {
        Path file = webapp.resolve(relative);
        // A missing file reads as an empty string, so contains checks fail instead of throwing.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk gives a directory before its contents, so createDirectories runs before
            // any file is copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse lexical order puts every child path before its parent, so files are
                // deleted before the directories holding them. A failed delete is ignored.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }
}
