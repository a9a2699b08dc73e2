// Stand-in for the broadcasters' mediathek sites (ARD, arte, ZDF, ORF), their media and picture
// hosts: a small HTTP server on a loopback port that answers the pages and JSON the channel classes
// read, computed from catalog.tsv beside this file. start() also points every non-loopback http
// and https host of this JVM at it, so the app's URLs stay as they are and no outside address is
// ever called.
package mediathek;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MediathekServer {
    /** Holds the port, JVM-wide, so that every Robolectric sandbox routes to the running server. */
    static final String PORT_PROPERTY = "mediathek.port";
    /** Set, JVM-wide too, while a test holds every answer back. */
    static final String HOLD_PROPERTY = "mediathek.hold";
    static final int PAGE_SIZE = 3;
    static final String QUALITIES = "LMHV";
    /** Per quality L, M, H, V: the bitrate and profile that name a media file. */
    static final String[] MEDIA_NAMES = {"476k_p9v13", "1496k_p13v13", "2328k_p35v13", "3296k_p15v13"};

    private static HttpServer server;
    private static List<Video> catalog;

    private MediathekServer() {
    }

    /** Starts the server, unless it runs, and routes the sites' hosts to it. Returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            catalog = readCatalog();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", MediathekServer::answer);
            server.start();
            // The port property outlives stop(), so a later start only records the new port: the
            // handler factory stays installed, and the JDK throws an Error if
            // setURLStreamHandlerFactory is called a second time in one JVM.
            boolean routed = System.getProperty(PORT_PROPERTY) != null;
            System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
            if (!routed) {
                Routing routing = new Routing();
                // From here on, every http and https URL made in this JVM goes through Routing
                // instead of the JDK's own handler, which would connect to the host the URL names;
                // the factory returns null for other protocols, so they keep the JDK's handler.
                URL.setURLStreamHandlerFactory(protocol ->
                        protocol.equals("http") || protocol.equals("https") ? routing : null);
            }
        }
        return server.getAddress().getPort();
    }

    /** Stops the server: every site is unreachable until start() runs again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While held, every answer waits until the hold ends: a test's own call, to see a slow site. */
    public static void hold(boolean held) {
        if (held)
            System.setProperty(HOLD_PROPERTY, "on");
        else
            System.clearProperty(HOLD_PROPERTY);
    }

    /** Opens loopback URLs as they are and every other host as http://127.0.0.1:PORT/host/path?query. */
    static final class Routing extends URLStreamHandler {
        /** Made before the factory is installed, so it and the URLs built on it keep the JDK's handler. */
        private final URL loopback;

        Routing() {
            try {
                loopback = new URL("http://127.0.0.1/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost();
            boolean local = host.equals("localhost") || host.startsWith("127.");
            String target = local ? "//" + url.getAuthority() + url.getFile()
                    : "//127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + host + url.getFile();
            return new URL(loopback, target).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            // The proxy argument is ignored, unlike the JDK's handler, which connects through the
            // given proxy.
            return openConnection(url);
        }
    }

    /** One line of the catalog. */
    static final class Video {
        String id, site, channel, date, qualities, title, topic, description;
        int duration;
        List<String> related, marks;
        int score;

        boolean matches(String[] words) {
            String text = (title + " " + topic + " " + description).toLowerCase(Locale.ROOT);
            score = 0;
            for (String word : words) {
                if (!text.contains(word))
                    return false;
                score += (title.toLowerCase(Locale.ROOT).contains(word) ? 3 : 0)
                        + (topic.toLowerCase(Locale.ROOT).contains(word) ? 2 : 0) + 1;
            }
            return true;
        }

        boolean marked(String mark) {
            return marks.contains(mark);
        }
    }

    static List<Video> readCatalog() throws IOException {
        List<Video> videos = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MediathekServer.class.getResourceAsStream("catalog.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty())
                    continue;
                String[] f = line.split("\t");
                Video v = new Video();
                v.id = f[0];
                v.site = f[1];
                v.channel = f[2];
                v.date = f[3];
                v.duration = Integer.parseInt(f[4]);
                v.qualities = f[5];
                v.related = f[6].equals("-") ? new ArrayList<>() : Arrays.asList(f[6].split(","));
                v.marks = f[7].equals("-") ? new ArrayList<>() : Arrays.asList(f[7].split(","));
                v.title = f[8];
                v.topic = f[9];
                v.description = f[10];
                videos.add(v);
            }
        }
        return videos;
    }

    static Video find(String id) {
        for (Video v : catalog)
            if (v.id.equals(id))
                return v;
        return null;
    }

    // ---- HTTP ----

    static void answer(HttpExchange exchange) throws IOException {
        try {
            while (System.getProperty(HOLD_PROPERTY) != null)
                Thread.sleep(5);
            String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
            String host = parts[0], path = "/" + (parts.length > 1 ? parts[1] : "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.endsWith(".mp4"))
                media(exchange, path);
            else if (path.endsWith(".png") || path.endsWith(".jpg"))
                send(exchange, 200, "image/png", picture());
            else {
                String body = route(exchange, host, path, query);
                if (body == null)
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, body.startsWith("{") ? "application/json" : "text/html; charset=utf-8",
                            body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Forbidden e) {
            send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | ParseException | InterruptedException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Forbidden extends RuntimeException {
    }

    static String route(HttpExchange exchange, String host, String path, Map<String, String> query)
            throws ParseException {
        switch (host) {
            case "classic.ardmediathek.de":
            case "one.ard.de":
                if (path.equals("/tv/suche"))
                    return ardSearch(host, query);
                return query.containsKey("documentId") ? ardPage(find(query.get("documentId"))) : null;
            case "www.ardmediathek.de":
                return path.startsWith("/play/media/") ? ardMedia(find(path.substring(12))) : null;
            case "www.arte.tv":
                if (path.startsWith("/guide/api/api/"))
                    return arteSearch(path.split("/")[5], query);
                return path.contains("/videos/") ? artePage(find(path.split("/")[3])) : null;
            case "api.arte.tv":
                return artePlayer(find(path.substring(path.lastIndexOf('/') + 1)));
            case "www.zdf.de":
                if (path.equals("/suche"))
                    return zdfSearch(query);
                return path.endsWith(".html") ? zdfPage(find(path.substring(path.lastIndexOf('/') + 1, path.length() - 5))) : null;
            case "api.zdf.de":
                String id = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
                Video video = find(id);
                if (video == null)
                    return null;
                if (!("Bearer " + token(video)).equals(exchange.getRequestHeaders().getFirst("Api-Auth")))
                    throw new Forbidden();
                return path.startsWith("/content/") ? zdfContent(video) : zdfStreams(video);
            case "tvthek.orf.at":
                if (path.equals("/search"))
                    return orfSearch(query);
                return path.startsWith("/profile/") ? orfPage(find(path.substring(path.lastIndexOf('/') + 1))) : null;
            default:
                return null;
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        return query;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        send(exchange, code, type, body, true);
    }

    /** Without a length the body goes chunked, and HEAD gives no Content-Length. */
    static void send(HttpExchange exchange, int code, String type, byte[] body, boolean withLength) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            if (withLength)
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, withLength ? body.length : 0);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Any media path /media/ID/ID_RATE.mp4: bytes derived from the path, some megabytes by quality. */
    static void media(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        Video video = parts.length > 2 ? find(parts[2]) : null;
        int quality = 0;
        for (int q = 0; q < MEDIA_NAMES.length; q++)
            if (path.endsWith("_" + MEDIA_NAMES[q] + ".mp4"))
                quality = q;
        String letter = QUALITIES.substring(quality, quality + 1);
        if (video == null || video.qualities.indexOf(letter) < 0 || video.marked("404" + letter)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (video.marked("403" + letter)) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        // The body is a byte pattern sized by quality, not playable MP4 data: quality index 1 (M)
        // gives 2 MiB plus 0 to 999 bytes that depend on the path's hash.
        byte[] body = new byte[(quality + 1) * 1024 * 1024 + Math.floorMod(path.hashCode(), 1000)];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (path.hashCode() + i);
        send(exchange, 200, "video/mp4", body, !video.marked("nolength"));
    }

    static byte[] picture() throws IOException {
        try (InputStream in = MediathekServer.class.getResourceAsStream("preview.png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    // ---- search ----

    /** Matching videos of the site whose channel passes, sorted, as the page (from 1) asks. */
    static List<Video> search(String site, List<String> channels, String text, Date from, Date to,
                              String sort, int page) throws ParseException {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Video> found = new ArrayList<>();
        for (Video v : catalog) {
            if (!v.site.equals(site) || (channels != null && !channels.contains(v.channel)) || !v.matches(words))
                continue;
            Date day = day(v.date);
            if (from != null && to != null && (day.before(from) || day.after(to)))
                continue;
            found.add(v);
        }
        if (sort.equals("relevance"))
            found.sort(Comparator.comparingInt((Video v) -> -v.score));
        else if (sort.equals("date"))
            found.sort(Comparator.comparing((Video v) -> v.date).reversed());
        int start = Math.min((page - 1) * PAGE_SIZE, found.size());
        return found.subList(start, Math.min(start + PAGE_SIZE, found.size()));
    }

    static Date day(String yyyyMMdd) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.parse(yyyyMMdd);
    }

    static Date optionalDate(String value, String pattern) throws ParseException {
        return value == null || value.isEmpty() ? null : new SimpleDateFormat(pattern).parse(value);
    }

    static String date(Video v, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMAN);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format.format(new Date(day(v.date).getTime() + 20 * 3600_000L));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String mediaUrl(String host, Video v, int quality) {
        return host + "/media/" + v.id + "/" + v.id + "_" + MEDIA_NAMES[quality] + ".mp4";
    }

    static String pictureUrl(String host, Video v, String size) {
        return host + "/images/" + v.id + "-" + size + ".png";
    }

    // ---- ARD ----

    static final List<String> ARD_SENDERS = Arrays.asList("chanDE", "chanBR", "chanWDR", "chanNDR", "chanSWR",
            "chanHR", "chanMDR", "chanRBB", "chanSR", "chanDW", "chanAA");

    static String ardSearch(String host, Map<String, String> query) throws ParseException {
        List<String> channels = new ArrayList<>();
        if (host.equals("one.ard.de"))
            channels.add("ONE");
        else if ("sel".equals(query.get("sender"))) {
            for (String sender : ARD_SENDERS)
                if (query.containsKey(sender))
                    channels.add(sender);
        } else
            channels.addAll(ARD_SENDERS);
        String sort = query.getOrDefault("sort", "");
        String pageParam = query.getOrDefault("mresults", "page.1");
        List<Video> videos = search("ard", channels, query.getOrDefault("searchText", ""),
                optionalDate(query.get("from"), "d.M.yyyy"), optionalDate(query.get("to"), "d.M.yyyy"),
                sort.equals("score") ? "relevance" : sort, Integer.parseInt(pageParam.substring(5)));
        StringBuilder page = new StringBuilder("<html><body><div class=\"searchResults\">\n");
        for (Video v : videos)
            page.append(ardTeaser(v)).append('\n');
        return page.append("</div></body></html>").toString();
    }

    static String ardTeaser(Video v) {
        return "<div class=\"textWrapper\"><a href=\"/tv/" + encode(v.topic) + "/Video?bcastId=1&amp;documentId="
                + v.id + "\"><p class=\"dachzeile\">" + html(v.topic) + "</p><h4 class=\"headline\">"
                + html(v.title) + "</h4></a></div>";
    }

    static String ardPage(Video v) throws ParseException {
        if (v == null)
            return null;
        int seconds = v.duration;
        StringBuilder page = new StringBuilder("<html><head><title>" + html(v.title) + "</title>")
                .append("<meta itemprop=\"productionCompany\" content=\"").append(v.channel.equals("chanDE") ? "Das Erste" : v.channel.replace("chan", "")).append("\">")
                .append("<meta itemprop=\"duration\" content=\"").append(seconds / 3600).append(':')
                .append(seconds / 60 % 60).append(':').append(seconds % 60).append("\">")
                .append("<meta itemprop=\"uploadDate\" content=\"").append(date(v, "yyyy-MM-dd'T'HH:mm:ss.SSS")).append("\">")
                .append("<meta itemprop=\"thumbnailURL\" content=\"").append(pictureUrl("http://img.ardmediathek.de", v, "small")).append("\">")
                .append("</head><body><p class=\"dachzeile\">").append(html(v.topic)).append("</p><h1>").append(html(v.title))
                .append("</h1><p itemprop=\"description\">").append(html(v.description)).append("</p>");
        if (!v.marked("noplayer"))
            page.append("<div data-ctrl-player=\"").append(html("{\"mcUrl\":\"/play/media/" + v.id + "\",\"autoplay\":false}"))
                    .append("\"></div>");
        for (String related : v.related)
            page.append("<div data-ctrl-33594810-trigger=\"\">").append(ardTeaser(find(related))).append("</div>");
        return page.append("</body></html>").toString();
    }

    static String ardMedia(Video v) {
        if (v == null)
            return null;
        StringBuilder streams = new StringBuilder();
        for (int q = 0; q < QUALITIES.length(); q++)
            if (v.qualities.indexOf(QUALITIES.charAt(q)) >= 0)
                streams.append(streams.length() == 0 ? "" : ",").append("{\"_quality\":").append(q)
                        .append(",\"_stream\":\"").append(mediaUrl("http://media.ardmediathek.de", v, q)).append("\"}");
        // The auto stream's master.m3u8 is only a link: route has no case for the host
        // media.ardmediathek.de, so fetching it gives 404 here.
        return "{\"_mediaArray\":[{\"_plugin\":0,\"_mediaStreamArray\":[{\"_quality\":\"auto\",\"_stream\":\"http://media.ardmediathek.de/"
                + v.id + "/master.m3u8\"}]},{\"_plugin\":1,\"_mediaStreamArray\":[" + streams + "]}]}";
    }

    // ---- arte ----

    static String arteSearch(String language, Map<String, String> query) throws ParseException {
        String text = query.getOrDefault("query", "");
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        List<Video> videos = search("arte", Arrays.asList(language), text, null, null, "", page);
        boolean more = !search("arte", Arrays.asList(language), text, null, null, "", page + 1).isEmpty();
        StringBuilder data = new StringBuilder();
        for (Video v : videos) {
            data.append(data.length() == 0 ? "" : ",").append("{\"kind\":{\"code\":\"SHOW\"},\"title\":").append(json(v.topic))
                    .append(",\"subtitle\":").append(json(v.title))
                    .append(",\"url\":\"https://www.arte.tv/").append(language).append("/videos/").append(v.id).append("/\"")
                    .append(",\"images\":{\"landscape\":{\"resolutions\":[{\"w\":1920,\"url\":\"").append(pictureUrl("https://static-cdn.arte.tv", v, "1920"))
                    .append("\"},{\"width\":400,\"url\":\"").append(pictureUrl("https://static-cdn.arte.tv", v, "400")).append("\"}]}}}");
        }
        String nextPage = more ? json("https://www.arte.tv/guide/api/api/zones/" + language + "/listing_SEARCH/?query="
                + encode(text) + "&page=" + (page + 1)) : "null";
        String zone = "{\"nextPage\":" + nextPage + ",\"data\":[" + data + "]}";
        return page == 1 ? "{\"zones\":[" + zone + "]}" : zone;
    }

    static String artePage(Video v) throws ParseException {
        if (v == null)
            return null;
        StringBuilder page = new StringBuilder("<html><head>")
                .append("<meta property=\"og:title\" content=\"").append(html(v.title)).append(" | ARTE\">")
                .append("<meta property=\"og:description\" content=\"").append(html(v.description)).append("\">")
                .append("<meta property=\"og:image\" content=\"").append(pictureUrl("https://static-cdn.arte.tv", v, "og")).append("\">")
                .append("<script type=\"application/ld+json\">{\"@type\":\"WebSite\"}</script>")
                .append("<script type=\"application/ld+json\">{\"@type\":\"VideoObject\",\"uploadDate\":\"")
                .append(date(v, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).append("\"}</script></head><body>");
        if (!v.marked("noplayer"))
            page.append("<iframe src=\"https://www.arte.tv/player/v3/index.php?json_url=")
                    .append(encode("https://api.arte.tv/api/player/v1/config/" + v.channel + "/" + v.id))
                    .append("&amp;lang=").append(v.channel).append("\"></iframe>");
        for (String id : v.related) {
            Video r = find(id);
            page.append("<article class=\"next-teaser\"><a class=\"next-teaser__link\" href=\"https://www.arte.tv/")
                    .append(r.channel).append("/videos/").append(r.id).append("/\"><img src=\"")
                    .append(pictureUrl("https://static-cdn.arte.tv", r, "400")).append("\"><div class=\"next-teaser__title\">")
                    .append(html(r.title)).append("</div></a></article>");
        }
        return page.append("</body></html>").toString();
    }

    static final String[] ARTE_STREAMS = {"HTTPS_MQ_1", "HTTPS_HQ_1", "HTTPS_EQ_1", "HTTPS_SQ_1"};

    static String artePlayer(Video v) {
        if (v == null)
            return null;
        StringBuilder streams = new StringBuilder("\"HLS_XQ_1\":{\"mimeType\":\"application/x-mpegURL\",\"url\":\"https://media.arte.tv/"
                + v.id + "/master.m3u8\"}");
        for (int q = QUALITIES.length() - 1; q >= 0; q--)
            if (v.qualities.indexOf(QUALITIES.charAt(q)) >= 0)
                streams.append(",\"").append(ARTE_STREAMS[q]).append("\":{\"mimeType\":\"video/mp4\",\"url\":\"")
                        .append(mediaUrl("https://media.arte.tv", v, q)).append("\"}");
        return "{\"videoJsonPlayer\":{\"videoDurationSeconds\":" + v.duration + ",\"V7T\":" + json(v.description)
                + ",\"VSR\":{" + streams + "}}}";
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- ZDF ----

    static String zdfSearch(Map<String, String> query) throws ParseException {
        String sender = query.getOrDefault("sender", "alle Sender");
        List<Video> videos = search("zdf", sender.equals("alle Sender") ? null : Arrays.asList(sender),
                query.getOrDefault("q", ""), optionalDate(query.get("from"), "yyyy-MM-dd"),
                optionalDate(query.get("to"), "yyyy-MM-dd"), query.getOrDefault("sortBy", ""),
                Integer.parseInt(query.getOrDefault("page", "1")));
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (Video v : videos)
            page.append("<article><h3><a class=\"teaser-title-link m-clickarea-action js-track-click\" title=\"")
                    .append(html(v.title)).append("\" href=\"/").append(v.channel.toLowerCase(Locale.ROOT)).append("/")
                    .append(v.id).append(".html\">").append(html(v.title)).append("</a></h3></article>\n");
        return page.append("</body></html>").toString();
    }

    static String token(Video v) {
        return "token" + Integer.toHexString(v.id.hashCode());
    }

    static String zdfPage(Video v) throws ParseException {
        if (v == null)
            return null;
        StringBuilder page = new StringBuilder("<html><head>")
                .append("<meta property=\"og:title\" content=\"").append(html(v.title)).append("\">")
                .append("<meta property=\"og:description\" content=\"").append(html(v.description)).append("\">")
                .append("<meta property=\"og:image\" content=\"").append(pictureUrl("https://www.zdf.de", v, "large")).append("\">")
                .append("<meta itemprop=\"image thumbnailUrl\" content=\"").append(pictureUrl("https://www.zdf.de", v, "small")).append("\">")
                .append("<meta name=\"zdf:publicationDate\" content=\"").append(date(v, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).append("\">")
                .append("</head><body><h2 class=\"item-title teaser-title\"><span class=\"teaser-cat-category\">")
                .append(html(v.topic)).append("</span><span class=\"teaser-cat-brand\">").append(html(v.channel)).append("</span></h2>");
        if (!v.marked("noplayer"))
            page.append("<div data-module=\"zdfplayer\" data-zdfplayer-jsb=\"").append(html("{\"content\":\"https://api.zdf.de/content/documents/"
                    + v.id + ".json?profile=player\",\"apiToken\":\"" + token(v) + "\"}")).append("\"></div>");
        for (String id : v.related) {
            Video r = find(id);
            page.append("<article data-video=\"true\"><span itemprop=\"genre\">").append(html(r.topic)).append("</span><a href=\"/")
                    .append(r.channel.toLowerCase(Locale.ROOT)).append("/").append(r.id).append(".html\">").append(html(r.title))
                    .append("</a><span itemprop=\"description\">").append(html(r.description)).append("</span></article>");
        }
        return page.append("</body></html>").toString();
    }

    static String zdfContent(Video v) {
        return "{\"leadParagraph\":" + json(v.description) + ",\"mainVideoContent\":{\"http://zdf.de/rels/target\":{\"duration\":"
                + v.duration + ",\"http://zdf.de/rels/streams/ptmd-template\":\"/tmd/2/{playerId}/vod/ptmd/mediathek/" + v.id + "\"}}}";
    }

    static final String[] ZDF_QUALITIES = {"low", "med", "high", "veryhigh"};

    static String zdfStreams(Video v) {
        StringBuilder qualities = new StringBuilder();
        for (int q = QUALITIES.length() - 1; q >= 0; q--)
            if (v.qualities.indexOf(QUALITIES.charAt(q)) >= 0)
                qualities.append(qualities.length() == 0 ? "" : ",").append("{\"quality\":\"").append(ZDF_QUALITIES[q])
                        .append("\",\"audio\":{\"tracks\":[{\"language\":\"deu\",\"uri\":\"")
                        .append(mediaUrl("https://media.zdf.de", v, q)).append("\"}]}}");
        return "{\"priorityList\":[{\"formitaeten\":[{\"type\":\"h264_aac_mp4_http_na_na\",\"qualities\":[" + qualities + "]}]}]}";
    }

    // ---- ORF ----

    static String orfSearch(Map<String, String> query) throws ParseException {
        List<Video> videos = search("orf", null, query.getOrDefault("q", ""), null, null, "",
                Integer.parseInt(query.getOrDefault("page", "1")));
        StringBuilder page = new StringBuilder("<html><body><div class=\"js_extra_content search_results single_line_view\">\n");
        for (Video v : videos)
            page.append("<article class=\"item\"><a href=\"http://tvthek.orf.at/profile/").append(encode(v.topic)).append("/")
                    .append(v.id).append("\"><img src=\"").append(pictureUrl("http://api-tvthek.orf.at", v, "small"))
                    .append("\"><h4 class=\"item_title\">").append(html(v.title)).append("</h4><time class=\"meta meta_date\">")
                    .append(date(v, "EE, dd.MM.yyyy")).append("</time><div class=\"item_description\">").append(html(v.description))
                    .append("</div></a></article>\n");
        return page.append("</div></body></html>").toString();
    }

    static final String[] ORF_QUALITIES = {"niedrig", "mittel", "hoch", "sehr hoch (HD)"};

    static String orfPage(Video v) {
        if (v == null)
            return null;
        StringBuilder sources = new StringBuilder("{\"protocol\":\"rtmp\",\"delivery\":\"streaming\",\"type\":\"video/mp4\",\"quality_string\":\"hoch\",\"src\":\"rtmp://media.orf.at/"
                + v.id + "\"}");
        for (int q = 0; q < QUALITIES.length(); q++)
            if (v.qualities.indexOf(QUALITIES.charAt(q)) >= 0)
                sources.append(",{\"protocol\":\"http\",\"delivery\":\"progressive\",\"type\":\"video/mp4\",\"quality_string\":\"")
                        .append(ORF_QUALITIES[q]).append("\",\"src\":\"").append(mediaUrl("http://media.orf.at", v, q)).append("\"}");
        String playlist = v.marked("noplayer") ? "{}" : "{\"playlist\":{\"videos\":[{\"title\":\"Vorschau\",\"duration\":30000,\"sources\":[]},{\"title\":"
                + json(v.title) + ",\"duration\":" + v.duration * 1000L + ",\"preview_image_url\":\""
                + pictureUrl("http://api-tvthek.orf.at", v, "large") + "\",\"sources\":[" + sources + "]}]}}";
        return "<html><body><h1>" + html(v.title) + "</h1><div class=\"jsb_ jsb_VideoPlayList\" data-jsb=\""
                + html(playlist) + "\"></div></body></html>";
    }
}
