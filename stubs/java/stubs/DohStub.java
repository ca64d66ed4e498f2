// Stand-in of a DNS-over-HTTPS resolver (JSON API), written for the tests and the start command.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.Json.obj;

/**
 * DohStub stands in for a DNS-over-HTTPS resolver (the JSON API of Cloudflare's 1.1.1.1 and
 * Google's dns.google), on plain HTTP bound to 127.0.0.1 only; tests point the app's DoH URL
 * setting (Settings.dnsCustomUrl) at {@link #url()}.
 *
 *   GET /dns-query?name=HOST&type=A|AAAA|1|28   (Accept: application/dns-json)
 *   → {"Status":0,"TC":false,"RD":true,"RA":true,"AD":false,"CD":false,
 *      "Question":[{"name":"HOST.","type":1}],"Answer":[{"name":"HOST.","type":1,"TTL":300,"data":"1.2.3.4"}]}
 * Answers come from this machine's resolver (InetAddress.getAllByName), or from a record added
 * with {@link #addRecord}; an unknown name gives Status 3 (NXDOMAIN) and no Answer; a missing
 * name or an unknown type gives HTTP 400 {"error":...}.
 *
 * In a test: {@code DohStub d = new DohStub(0).start(); d.url(); d.port(); d.stop();}
 * As a program: {@code java -cp <classes> stubs.DohStub [port]} prints its URL and runs until killed.
 */
public final class DohStub {
    private static final int TTL = 300;

    private final int wantedPort;
    private final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public DohStub(int port) { this.wantedPort = port; }

    public synchronized DohStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "doh-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); pool.shutdownNow(); server = null; }
    }

    public int port() { return server.getAddress().getPort(); }
    /** The DoH endpoint, e.g. http://127.0.0.1:PORT/dns-query */
    public String url() { return "http://127.0.0.1:" + port() + "/dns-query"; }

    /** Answers [name] with these addresses (IPv4 and/or IPv6) instead of asking the system, like a zone record. */
    public DohStub addRecord(String name, String... addresses) {
        records.put(norm(name), List.of(addresses));
        return this;
    }

    /** The names asked, oldest first, as "name type" (e.g. "localhost A"). */
    public List<String> queries() { return new ArrayList<>(queries); }

    public static void main(String[] args) throws Exception {
        DohStub d = new DohStub(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("DohStub " + d.url() + "  (try " + d.url() + "?name=localhost&type=A)");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/dns-query")) { ProviderStub.text(ex, 404, "Not found"); return; }
            String name = null, type = "A";
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq < 0) continue;
                String v = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                if (kv.startsWith("name=")) name = v;
                else if (kv.startsWith("type=")) type = v.toUpperCase(Locale.ROOT);
            }
            int qtype = type.equals("A") || type.equals("1") ? 1 : type.equals("AAAA") || type.equals("28") ? 28 : 0;
            if (name == null || name.isBlank() || qtype == 0) {
                json(ex, 400, obj("error", name == null || name.isBlank() ? "missing name" : "unsupported type " + type));
                return;
            }
            String host = norm(name);
            queries.add(host + " " + (qtype == 1 ? "A" : "AAAA"));
            int status = 0;
            List<Object> answer = new ArrayList<>();
            try {
                for (String ip : lookup(host)) {
                    boolean v6 = ip.contains(":");
                    if (v6 == (qtype == 28)) answer.add(obj("name", host + ".", "type", qtype, "TTL", TTL, "data", ip));
                }
            } catch (UnknownHostException e) {
                status = 3;
            }
            var body = obj("Status", status, "TC", false, "RD", true, "RA", true, "AD", false, "CD", false,
                "Question", List.of(obj("name", host + ".", "type", qtype)));
            if (!answer.isEmpty()) body.put("Answer", answer);
            json(ex, 200, body);
        }
    }

    private List<String> lookup(String host) throws UnknownHostException {
        List<String> fixed = records.get(host);
        if (fixed != null) return fixed;
        List<String> out = new ArrayList<>();
        for (InetAddress a : InetAddress.getAllByName(host)) {
            String ip = a.getHostAddress();
            if (a instanceof Inet6Address && ip.contains("%")) ip = ip.substring(0, ip.indexOf('%'));
            if (a instanceof Inet4Address || a instanceof Inet6Address) out.add(ip);
        }
        return out;
    }

    private static String norm(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".") ? n.substring(0, n.length() - 1) : n;
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        ProviderStub.send(ex, code, "application/dns-json", Json.write(body).getBytes(StandardCharsets.UTF_8), false);
    }
}
