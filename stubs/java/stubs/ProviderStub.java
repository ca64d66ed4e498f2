// Stand-in of the user's IPTV provider (M3U, Xtream player_api, XMLTV, streams, logos), written for the tests and the start command.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

import static stubs.Json.obj;

/**
 * ProviderStub stands in for the user's IPTV provider: an Xtream Codes style panel on plain HTTP,
 * bound to 127.0.0.1 only, serving the data set stubs/data/provider/provider.json (credentials,
 * live groups and channels with catch-up days, film and series categories, films, series with
 * seasons and episodes). Every answer is computed from that data set and the current time.
 *
 * In a test: {@code ProviderStub p = new ProviderStub(0).start(); p.url(); p.port(); p.stop();}
 * (port 0 = any free port; {@code new ProviderStub(port, dataPath)} takes another data file or
 * its folder). As a program: {@code java -cp <classes> stubs.ProviderStub [port] [data]} prints
 * its URL and runs until killed. Default credentials: demo / demo1234.
 *
 * Endpoints (wrong credentials: player_api answers {"user_info":{"auth":0}} with HTTP 200 like a
 * real panel; get.php, xmltv and streams answer 401):
 *   GET /player_api.php?username=&password=[&action=...]   account, or get_live_categories,
 *       get_live_streams, get_vod_categories, get_vod_streams, get_vod_info&vod_id=,
 *       get_series_categories, get_series, get_series_info&series_id= (optional &category_id=)
 *   GET /get.php?username=&password=&type=m3u_plus|m3u[&output=ts|m3u8]   M3U of the channels
 *   GET /xmltv.php?username=&password=   XMLTV, programmes from 3 days back (or the archive
 *       window) to 2 days ahead; gzip file when the path ends in ".gz" (/xmltv.php.gz), gzip
 *       transfer encoding when the client sends Accept-Encoding: gzip
 *   GET /live/U/P/ID.ext, /movie/U/P/ID.ext, /series/U/P/EPISODE_ID.ext,
 *       /timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID.ext   a few seconds of WAV test tone (.m3u8: an HLS
 *                                                         playlist whose one segment is that tone)
 *       (16-bit PCM, one pitch per item), HEAD and Range honoured
 *   GET /img/c101.png (channel logo), m2001 (film poster), s3001 (series cover),
 *       b2001 / b3001 (backdrop), e40101 (episode still): solid-colour PNGs
 */
public final class ProviderStub {
    public static final String DEFAULT_DATA = "stubs/data/provider/provider.json";
    private static final long DAY = 86_400_000L;

    private final int wantedPort;
    private final Map<String, Object> data;
    private final long startedSec = System.currentTimeMillis() / 1000;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    public ProviderStub(int port) { this(port, null); }

    /** @param data provider.json, or the folder holding it; null = the default data set */
    @SuppressWarnings("unchecked")
    public ProviderStub(int port, Path data) {
        this.wantedPort = port;
        try {
            this.data = (Map<String, Object>) Json.parse(readData(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readData(Path p) throws IOException {
        if (p != null) return Files.readString(Files.isDirectory(p) ? p.resolve("provider.json") : p);
        Path def = Path.of(DEFAULT_DATA);
        if (Files.exists(def)) return Files.readString(def);
        for (String r : new String[]{"/provider/provider.json", "/data/provider/provider.json", "/" + DEFAULT_DATA}) {
            try (InputStream in = ProviderStub.class.getResourceAsStream(r)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("provider data set not found: " + def.toAbsolutePath() + " nor on the class path");
    }

    public synchronized ProviderStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "provider-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); pool.shutdownNow(); server = null; }
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public String username() { return str(data, "username"); }
    public String password() { return str(data, "password"); }
    public String m3uUrl() { return url() + "/get.php?" + creds() + "&type=m3u_plus&output=ts"; }
    public String xmltvUrl() { return url() + "/xmltv.php?" + creds(); }
    /** "METHOD /path?query" of every request received, oldest first. */
    public List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) throws Exception {
        ProviderStub s = new ProviderStub(args.length > 0 ? Integer.parseInt(args[0]) : 0,
            args.length > 1 ? Path.of(args[1]) : null).start();
        System.out.println("ProviderStub " + s.url() + "  (user " + s.username() + ", password " + s.password() + ")");
        System.out.println("  M3U:   " + s.m3uUrl());
        System.out.println("  XMLTV: " + s.xmltvUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            route(ex);
        } catch (RuntimeException e) {   // a fault of the stand-in: logged, the connection closed
            e.printStackTrace();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean auth = username().equals(q.get("username")) && password().equals(q.get("password"));
        if (path.equals("/player_api.php")) {
            Object body = auth ? api(q.getOrDefault("action", ""), q) : obj("user_info", obj("auth", 0));
            send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), false);
        } else if (path.equals("/get.php")) {
            if (!auth) { text(ex, 401, "Unauthorized"); return; }
            send(ex, 200, "audio/x-mpegurl; charset=utf-8", m3u(q).getBytes(StandardCharsets.UTF_8), false);
        } else if (path.startsWith("/xmltv")) {
            if (!auth) { text(ex, 401, "Unauthorized"); return; }
            xmltv(ex, path.endsWith(".gz"));
        } else if (path.matches("/(live|movie|series|timeshift)/.*")) {
            stream(ex, path);
        } else if (path.matches("/img/[cmsbe]\\d+\\.png")) {
            byte[] png = image(path.substring(5, path.length() - 4));
            if (png == null) text(ex, 404, "Not found"); else send(ex, 200, "image/png", png, true);
        } else {
            text(ex, 404, "Not found");
        }
    }

    // ---------------------------------------------------------------- player_api.php

    private Object api(String action, Map<String, String> q) {
        String cat = q.get("category_id");
        List<Object> out = new ArrayList<>();
        switch (action) {
            case "": return account();
            case "get_live_categories": return categories("live_categories");
            case "get_vod_categories": return categories("vod_categories");
            case "get_series_categories": return categories("series_categories");
            case "get_live_streams":
                for (Map<String, Object> c : list(data, "channels")) {
                    if (cat != null && !cat.equals(str(c, "cat"))) continue;
                    int days = (int) num(c, "archive_days");
                    String epg = str(c, "epg_id");
                    out.add(obj("num", num(c, "num"), "name", str(c, "name"), "stream_type", "live",
                        "stream_id", num(c, "id"), "stream_icon", img("c", c), "epg_channel_id", epg.isEmpty() ? null : epg,
                        "added", String.valueOf(startedSec - 400 * 86400L), "category_id", str(c, "cat"),
                        "custom_sid", "", "tv_archive", days > 0 ? 1 : 0, "direct_source", "",
                        "tv_archive_duration", days));
                }
                return out;
            case "get_vod_streams":
                for (Map<String, Object> f : list(data, "films"))
                    if (cat == null || cat.equals(str(f, "cat"))) out.add(film(f, out.size() + 1));
                return out;
            case "get_series":
                for (Map<String, Object> s : list(data, "series"))
                    if (cat == null || cat.equals(str(s, "cat"))) { Map<String, Object> m = seriesInfo(s); m.put("num", out.size() + 1); out.add(m); }
                return out;
            case "get_vod_info": {
                Map<String, Object> f = find("films", q.get("vod_id"));
                if (f == null) return obj("info", List.of(), "movie_data", List.of());
                long secs = num(f, "duration_min") * 60;
                Map<String, Object> info = obj("movie_image", img("m", f), "cover_big", img("m", f),
                    "backdrop_path", List.of(img("b", f)), "name", str(f, "name"), "o_name", str(f, "name"),
                    "plot", str(f, "plot"), "description", str(f, "plot"), "cast", str(f, "cast"), "actors", str(f, "cast"),
                    "director", str(f, "director"), "genre", str(f, "genre"), "releasedate", str(f, "release"),
                    "duration_secs", secs, "duration", hms(secs), "rating", String.valueOf(dbl(f, "rating")),
                    "country", str(f, "country"), "age", str(f, "age"), "youtube_trailer", "", "tmdb_id", "");
                Map<String, Object> md = film(f, 0);
                md.keySet().retainAll(List.of("stream_id", "name", "added", "category_id", "container_extension", "custom_sid", "direct_source"));
                return obj("info", info, "movie_data", md);
            }
            case "get_series_info": {
                Map<String, Object> s = find("series", q.get("series_id"));
                if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
                return seriesDetail(s);
            }
            default: return out;
        }
    }

    private Map<String, Object> account() {
        Map<String, Object> a = map(data.get("account"));
        long now = System.currentTimeMillis() / 1000;
        return obj("user_info", obj("username", username(), "password", password(),
                "message", "Serveur de test", "auth", 1, "status", str(a, "status"),
                "exp_date", String.valueOf(startedSec + num(a, "expires_in_days") * 86400),
                "is_trial", Boolean.TRUE.equals(a.get("is_trial")) ? "1" : "0",
                "active_cons", String.valueOf(num(a, "active_cons")),
                "created_at", String.valueOf(startedSec - num(a, "created_days_ago") * 86400),
                "max_connections", String.valueOf(num(a, "max_connections")),
                "allowed_output_formats", List.of("m3u8", "ts")),
            "server_info", obj("url", "127.0.0.1", "port", String.valueOf(port()), "https_port", "",
                "server_protocol", "http", "rtmp_port", "", "timezone", TimeZone.getDefault().getID(),
                "timestamp_now", now, "time_now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000))));
    }

    private List<Object> categories(String key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : list(data, key))
            out.add(obj("category_id", str(c, "id"), "category_name", str(c, "name"), "parent_id", 0));
        return out;
    }

    private Map<String, Object> film(Map<String, Object> f, int num) {
        double r = dbl(f, "rating");
        return obj("num", num, "name", str(f, "name"), "stream_type", "movie", "stream_id", num(f, "id"),
            "stream_icon", img("m", f), "rating", String.valueOf(r), "rating_5based", r / 2,
            "added", String.valueOf(startedSec - num(f, "added_days_ago") * 86400),
            "is_adult", Boolean.TRUE.equals(f.get("adult")) ? "1" : "0", "category_id", str(f, "cat"),
            "container_extension", str(f, "ext"), "custom_sid", "", "direct_source", "");
    }

    /** The get_series entry, also the "info" block of get_series_info. */
    private Map<String, Object> seriesInfo(Map<String, Object> s) {
        double r = dbl(s, "rating");
        List<Map<String, Object>> eps = new ArrayList<>();
        for (Object season : (List<?>) s.get("seasons")) for (Object e : (List<?>) season) eps.add(map(e));
        long avg = eps.stream().mapToLong(e -> num(e, "minutes")).sum() / Math.max(1, eps.size());
        return obj("name", str(s, "name"), "series_id", num(s, "id"), "cover", img("s", s), "plot", str(s, "plot"),
            "cast", str(s, "cast"), "director", str(s, "director"), "genre", str(s, "genre"),
            "releaseDate", str(s, "release"), "last_modified", String.valueOf(startedSec - num(s, "modified_days_ago") * 86400),
            "rating", String.valueOf(r), "rating_5based", r / 2, "backdrop_path", List.of(img("b", s)),
            "youtube_trailer", "", "episode_run_time", String.valueOf(avg), "category_id", str(s, "cat"));
    }

    /** get_series_info: episodes keyed by season number, or (episodes_layout "array") a list of seasons. */
    private Map<String, Object> seriesDetail(Map<String, Object> s) {
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> byKey = new LinkedHashMap<>();
        List<Object> byIndex = new ArrayList<>();
        List<?> all = (List<?>) s.get("seasons");
        for (int si = 0; si < all.size(); si++) {
            int sn = si + 1;
            List<Object> eps = new ArrayList<>();
            List<?> src = (List<?>) all.get(si);
            for (int ei = 0; ei < src.size(); ei++) {
                Map<String, Object> e = map(src.get(ei));
                long secs = num(e, "minutes") * 60;
                String plot = e.containsKey("plot") ? str(e, "plot")
                    : "Saison " + sn + ", épisode " + (ei + 1) + " de « " + str(s, "name") + " » : " + str(e, "title") + ".";
                eps.add(obj("id", String.valueOf(num(e, "id")), "episode_num", ei + 1,
                    "title", String.format("%s - S%02dE%02d - %s", str(s, "name"), sn, ei + 1, str(e, "title")),
                    "container_extension", str(e, "ext"), "custom_sid", "", "direct_source", "", "season", sn,
                    "added", String.valueOf(startedSec - num(s, "modified_days_ago") * 86400),
                    "info", obj("movie_image", url() + "/img/e" + num(e, "id") + ".png", "plot", plot,
                        "duration_secs", secs, "duration", hms(secs), "rating", String.valueOf(dbl(s, "rating")))));
            }
            seasons.add(obj("season_number", sn, "name", "Saison " + sn, "episode_count", eps.size(),
                "air_date", str(s, "release"), "overview", "", "cover", img("s", s), "cover_big", img("s", s)));
            byKey.put(String.valueOf(sn), eps);
            byIndex.add(eps);
        }
        Map<String, Object> info = seriesInfo(s);
        info.remove("series_id");
        return obj("seasons", seasons, "info", info,
            "episodes", "array".equals(s.get("episodes_layout")) ? byIndex : byKey);
    }

    // ---------------------------------------------------------------- get.php (M3U)

    private String m3u(Map<String, String> q) {
        boolean plus = !"m3u".equals(q.get("type"));
        String ext = q.getOrDefault("output", "ts").matches("m3u8|hls") ? "m3u8" : "ts";
        String epg = url() + (Boolean.TRUE.equals(data.get("m3u_epg_gzip")) ? "/xmltv.php.gz?" : "/xmltv.php?") + creds();
        StringBuilder b = new StringBuilder(plus ? "#EXTM3U url-tvg=\"" + epg + "\" x-tvg-url=\"" + epg + "\"\n" : "#EXTM3U\n");
        for (Map<String, Object> c : list(data, "channels")) {
            String name = str(c, "name");
            long days = num(c, "archive_days");
            if (plus) {
                b.append("#EXTINF:-1 tvg-id=\"").append(str(c, "epg_id")).append("\" tvg-name=\"").append(name)
                    .append("\" tvg-logo=\"").append(img("c", c)).append("\" tvg-chno=\"").append(num(c, "num"))
                    .append("\" group-title=\"").append(groupName(str(c, "cat"))).append('"');
                if (days > 0) b.append(" catchup=\"xc\" catchup-days=\"").append(days).append('"');
                b.append(',').append(name).append('\n');
            } else {
                b.append("#EXTINF:-1,").append(name).append('\n');
            }
            b.append(url()).append("/live/").append(username()).append('/').append(password()).append('/')
                .append(num(c, "id")).append('.').append(ext).append('\n');
        }
        return b.toString();
    }

    private String groupName(String id) {
        for (Map<String, Object> g : list(data, "live_categories")) if (id.equals(str(g, "id"))) return str(g, "name");
        return "";
    }

    // ---------------------------------------------------------------- xmltv.php

    private void xmltv(HttpExchange ex, boolean gzFile) throws IOException {
        SimpleDateFormat t = new SimpleDateFormat("yyyyMMddHHmmss +0000", Locale.US);
        t.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm", Locale.FRENCH);
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"ProviderStub\">\n");
        List<Map<String, Object>> chans = new ArrayList<>();
        for (Map<String, Object> c : list(data, "channels")) if (!((List<?>) c.get("shows")).isEmpty()) chans.add(c);
        for (Map<String, Object> c : chans)
            b.append("  <channel id=\"").append(xml(xmltvId(c))).append("\"><display-name>").append(xml(str(c, "name")))
                .append("</display-name><icon src=\"").append(xml(img("c", c))).append("\"/></channel>\n");
        for (Map<String, Object> c : chans) {
            List<?> shows = (List<?>) c.get("shows");
            long slot = num(c, "slot_min") * 60_000L;
            long from = (now - Math.max(3, num(c, "archive_days")) * DAY) / slot * slot;
            for (long s = from; s < now + 2 * DAY; s += slot) {
                // Unlike a real guide, titles follow no schedule: each slot takes the show at
                // index (slots since the epoch) mod the list size, so with 30-minute slots and 4
                // shows the slot starting at 10 × 1,800,000 ms gets index 10 mod 4 = 2, and the
                // same slot gets the same title on every request.
                String title = String.valueOf(shows.get((int) ((s / slot) % shows.size())));
                b.append("  <programme start=\"").append(t.format(new Date(s))).append("\" stop=\"").append(t.format(new Date(s + slot)))
                    .append("\" channel=\"").append(xml(xmltvId(c))).append("\">\n    <title lang=\"fr\">").append(xml(title))
                    .append("</title>\n    <desc lang=\"fr\">").append(xml(title + " sur " + str(c, "name") + ", " + local.format(new Date(s)) + "."))
                    .append("</desc>\n    <category lang=\"fr\">").append(xml(groupName(str(c, "cat")))).append("</category>\n  </programme>\n");
            }
        }
        byte[] body = b.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
        String acceptEnc = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding"));
        if (gzFile) {
            send(ex, 200, "application/gzip", gzip(body), false);
        } else if (acceptEnc.contains("gzip")) {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            send(ex, 200, "application/xml; charset=utf-8", gzip(body), false);
        } else {
            send(ex, 200, "application/xml; charset=utf-8", body, false);
        }
    }

    private static String xmltvId(Map<String, Object> c) {
        String x = str(c, "xmltv_id");
        return x.isEmpty() ? str(c, "epg_id") : x;
    }

    // ---------------------------------------------------------------- streams

    private void stream(HttpExchange ex, String path) throws IOException {
        String[] p = path.substring(1).split("/");
        boolean shift = p[0].equals("timeshift");
        if (p.length != (shift ? 6 : 4)) { text(ex, 404, "Not found"); return; }
        if (!p[1].equals(username()) || !p[2].equals(password())) { text(ex, 401, "Unauthorized"); return; }
        String last = p[p.length - 1];
        String id = last.contains(".") ? last.substring(0, last.indexOf('.')) : last;
        Map<String, Object> item;
        switch (p[0]) {
            case "movie": item = find("films", id); break;
            case "series": item = episode(id); break;
            default: item = find("channels", id);
        }
        if (item == null) { text(ex, 404, "Not found"); return; }
        if (shift) {
            long start, minutes;
            try {
                minutes = Long.parseLong(p[3]);
                start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).parse(p[4]).getTime();
            } catch (NumberFormatException | ParseException e) { text(ex, 400, "Bad request"); return; }
            long now = System.currentTimeMillis();
            long days = num(item, "archive_days");
            if (days <= 0 || minutes < 1 || minutes > 1440 || start > now || start < now - days * DAY - 3_600_000L) {
                text(ex, 404, "Not in the archive"); return;
            }
        }
        if (last.endsWith(".m3u8")) {      // HLS: a media playlist of one segment, the tone below
            // Even for live channels this playlist ends with EXT-X-ENDLIST, so a player treats it
            // as finished on-demand media, unlike a live HLS playlist, which omits that tag and
            // keeps growing; the relative segment name resolves to the same path with a .wav
            // extension, which this method serves again because the id is taken from before the
            // first dot.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:5.0,\n" + id + ".wav\n#EXT-X-ENDLIST\n";
            send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        // Every film, episode and channel answers with a tone rather than the video a real
        // provider streams; the pitch is 300 Hz plus 50 Hz per step of the id mod 17, so id 101
        // gives 101 % 17 = 16 and 300 + 16 × 50 = 1100 Hz, and ids that differ by 17 share one
        // pitch and one cached WAV.
        int hz = 300 + (int) (Long.parseLong(id) % 17) * 50;
        send(ex, 200, "audio/wav", media.computeIfAbsent("tone" + hz, k -> wav(hz, 5)), true);
    }

    /** Mono 16 kHz 16-bit PCM: a tone of [hz] that beeps (0.8 s on, 0.2 s quieter) for [seconds]. */
    static byte[] wav(int hz, int seconds) {
        int rate = 16_000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double amp = (i % rate) < rate * 8 / 10 ? 0.5 : 0.1;
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * amp * Short.MAX_VALUE));
        }
        return b.array();
    }

    // ---------------------------------------------------------------- images

    /** "c101" channel logo, "m2001" film poster, "s3001" series cover, "b…" backdrop, "e40101" episode still. */
    private byte[] image(String key) {
        char kind = key.charAt(0);
        String id = key.substring(1);
        Map<String, Object> item = kind == 'c' ? find("channels", id) : kind == 'm' ? find("films", id)
            : kind == 's' ? find("series", id) : kind == 'e' ? seriesOf(id)
            : find("films", id) != null ? find("films", id) : find("series", id);
        if (item == null) return null;
        int rgb = Integer.parseInt(str(item, "color").replace("#", ""), 16);
        if (kind == 'e') rgb = (rgb >> 1) & 0x7F7F7F;   // darker shade of its series
        int w = kind == 'c' ? 64 : kind == 'b' || kind == 'e' ? 128 : 60, h = kind == 'c' ? 64 : kind == 'b' || kind == 'e' ? 72 : 90;
        final int colour = rgb;
        return media.computeIfAbsent("png" + key, k -> {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        });
    }

    private String img(String kind, Map<String, Object> item) { return url() + "/img/" + kind + num(item, "id") + ".png"; }

    // ---------------------------------------------------------------- data helpers

    private Map<String, Object> find(String key, String id) {
        for (Map<String, Object> m : list(data, key)) if (String.valueOf(num(m, "id")).equals(id)) return m;
        return null;
    }

    private Map<String, Object> episode(String id) {
        for (Map<String, Object> s : list(data, "series"))
            for (Object season : (List<?>) s.get("seasons"))
                for (Object e : (List<?>) season) if (String.valueOf(num(map(e), "id")).equals(id)) return map(e);
        return null;
    }

    private Map<String, Object> seriesOf(String episodeId) {
        for (Map<String, Object> s : list(data, "series"))
            for (Object season : (List<?>) s.get("seasons"))
                for (Object e : (List<?>) season) if (String.valueOf(num(map(e), "id")).equals(episodeId)) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? List.of() : (List<Map<String, Object>>) v;
    }

    private static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : String.valueOf(v); }
    private static long num(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).longValue() : 0; }
    private static double dbl(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    private static String hms(long s) { return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }
    private String creds() { return "username=" + username() + "&password=" + password(); }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] gzip(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(in); }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP helpers (shared with DohStub)

    static void text(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", (msg + "\n").getBytes(StandardCharsets.UTF_8), false);
    }

    /** Sends [body]; HEAD gets the headers only; with [ranges], "Range: bytes=a-b" gets 206 or 416. */
    static void send(HttpExchange ex, int code, String type, byte[] body, boolean ranges) throws IOException {
        var h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        int from = 0, to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges) {
            h.set("Accept-Ranges", "bytes");
            if (code == 200 && range != null && range.matches("bytes=(\\d{1,12}-\\d{0,12}|-\\d{1,12})")) {
                String[] r = range.substring(6).split("-", -1);
                if (r[0].isEmpty()) from = (int) Math.max(0, body.length - Long.parseLong(r[1]));
                else {
                    from = (int) Math.min(Long.parseLong(r[0]), body.length);
                    if (!r[1].isEmpty()) to = (int) Math.min(to, Long.parseLong(r[1]));
                }
                if (from >= body.length || from > to) {
                    h.set("Content-Range", "bytes */" + body.length);
                    h.remove("Content-Type");
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
        }
        int len = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (OutputStream out = ex.getResponseBody()) { out.write(body, from, len); }
    }
}
