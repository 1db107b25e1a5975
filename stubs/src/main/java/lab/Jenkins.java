package lab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Jenkins server at ci.corp.example:8090 and its gate job GerritGate, which
 * GerritStatus, RecentFailures and FlakeyTestDetector read. Serves, from the builds in
 * gate-builds.txt (read at each request): the Atom feed /job/GerritGate/rssAll (newest first),
 * each build's page /job/GerritGate/N/ with its Gerrit trigger line, and each build's
 * testReport/ page as XHTML listing its failed tests (404 for a build with no report).
 */
public class Jenkins implements AutoCloseable {

    static final String JOB = "http://ci.corp.example:8090/job/GerritGate/";

    private static final Pattern BUILD = Pattern.compile("/job/GerritGate/(\\d+)/(testReport/)?");

    /** A gate build; change is null for none, failed is null for no test report. */
    record Build(int number, String result, String change, List<String> failed) {
    }

    private final File data;
    private final HttpServer server;

    /** Serves the builds of gate-builds.txt in dir. */
    public static Jenkins start(File dir) throws IOException {
        return new Jenkins(dir);
    }

    private Jenkins(File dir) throws IOException {
        data = new File(dir, "gate-builds.txt");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("ci.corp.example"), 8090), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The builds of the data file, newest first. */
    private List<Build> builds() throws IOException {
        List<Build> builds = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String tests = f[3].trim();
            List<String> failed = tests.equals("-") ? null : new ArrayList<>();
            for (String test : tests.split(",")) {
                if (failed != null && !test.isBlank()) {
                    failed.add(test.trim());
                }
            }
            String change = f[2].trim();
            builds.add(0, new Build(Integer.parseInt(f[0].trim()), f[1].trim(), change.equals("-") ? null : change, failed));
        }
        return builds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/job/GerritGate/rssAll")) {
            body = feed();
        } else {
            Matcher m = BUILD.matcher(path);
            for (Build build : m.matches() ? builds() : List.<Build>of()) {
                if (build.number() == Integer.parseInt(m.group(1))) {
                    body = m.group(2) == null ? page(build) : report(build);
                }
            }
        }
        byte[] bytes = (body == null ? "Not found: " + path : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("rssAll") ? "application/atom+xml" : "text/html");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The feed: no whitespace between an entry's elements, the title first and the link second. */
    private String feed() throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>GerritGate all builds</title>"
                + "<link type=\"text/html\" href=\"" + JOB + "\" rel=\"alternate\"/><id>urn:jenkins:GerritGate</id>\n");
        for (Build b : builds()) {
            sb.append("<entry><title>GerritGate #").append(b.number()).append(" (").append(b.result())
                    .append(")</title><link type=\"text/html\" href=\"").append(JOB).append(b.number())
                    .append("/\" rel=\"alternate\"/><id>urn:jenkins:GerritGate:").append(b.number())
                    .append("</id></entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    private String page(Build b) {
        String cause = b.change() == null ? "Started by user admin"
                : "Triggered by Gerrit: <a href=\"" + b.change() + "\" target=\"_blank\">" + b.change() + "</a>";
        return "<html><head><title>GerritGate #" + b.number() + " [Jenkins]</title></head><body>\n<h1>Build #"
                + b.number() + " (" + b.result() + ")</h1>\n<p>" + cause + "</p>\n<p><a href=\"testReport/\">Test Result</a></p>\n"
                + "</body></html>\n";
    }

    /** Well-formed XHTML: the second table of main-panel has a row per failed test, its name link first. */
    private String report(Build b) {
        if (b.failed() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<html><head><title>GerritGate #" + b.number()
                + " Test Results</title></head><body><div id=\"page-body\"><div id=\"main-panel\">\n<h1>Test Result</h1>\n"
                + "<table><tr><td>" + b.failed().size() + " failures</td></tr></table>\n<h2>All Failed Tests</h2>\n"
                + "<table><tr><th>Test Name</th><th>History</th></tr>\n");
        for (String test : b.failed()) {
            String url = "junit/" + test.replace('.', '/') + "/";
            sb.append("<tr><td><a href=\"").append(url).append("\">").append(test).append("</a></td><td><a href=\"")
                    .append(url).append("history/\">history</a></td></tr>\n");
        }
        return sb.append("</table>\n</div></div></body></html>\n").toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
