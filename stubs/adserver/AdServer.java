// Stand-in of the library's ad server: a small HTTP server on this machine (the JDK's com.sun.net.httpserver).
package adserver;

import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1 at a free port; the library finds it through the system property
 * "klevin.server" set to {@link #getUrl()}. It answers:
 * <ul>
 * <li>GET /config?app_id=A: the settings registered for app A (JSON), 403 for an unknown app;</li>
 * <li>POST /ssp/ad: an Sspservice.AdRequest, with an AdResponse holding the ads registered for its position;</li>
 * <li>GET /files/NAME: a file it was given (a creative, template or APK), honouring "Range: bytes=N-" (416 from its end on);</li>
 * <li>GET /track/... and POST /report: recorded, 200.</li>
 * </ul>
 * Every tracking and report request is kept in {@link #records}, as "GET /track/imp?..." or
 * "POST /report {json}".
 */
public class AdServer implements HttpHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** each event's tracking path, with the macros its query carries */
    private static final String[][] TRACKING = {
            {"imp", "type={IMP_EVENT_TYPE}&w={AD_WIDTH}&h={AD_HEIGHT}"},
            {"click", "type={CLICK_EVENT_TYPE}&played={PLAY_DURATION}"},
            {"close", "played={PLAY_DURATION}&remain={AD_VIDEO_REMAIN}"},
            {"play", "type={PLAY_EVENT_TYPE}"},
            {"interact", "type={EVENT_TYPE}&param={EVENT_PARAM}"},
            {"impend", "played={PLAY_DURATION}"},
            {"download", "type={DOWNLOAD_EVENT_TYPE}&scene={DOWNLOAD_SCENE_TYPE}"},
            {"install", "type={INSTALL_EVENT_TYPE}"}};

    public final List<String> records = new CopyOnWriteArrayList<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<Long, List<Sspservice.Ad>> ads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets the app init, with these settings (AdConfig's JSON). */
    public void addApp(String appId, String settingsJson) {
        settings.put(appId, settingsJson);
    }

    /** Serves the bytes at the returned URL. */
    public String addFile(String name, byte[] data) {
        files.put(name, data);
        return getUrl() + "/files/" + name;
    }

    /**
     * Answers requests for the position with this ad (after any added before). An ad without
     * tracking gets a tracking URL for each event, pointing back here.
     */
    public void addAd(long posId, Sspservice.Ad ad) {
        if (ad.tracking == null) {
            String[] urls = new String[TRACKING.length];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = getUrl() + "/track/" + TRACKING[i][0] + "?" + TRACKING[i][1] + "&time={CLIENT_TIME}&net={NETWORK}";
            }
            Sspservice.Tracking tracking = ad.tracking = new Sspservice.Tracking();
            tracking.impTrackUrls = new String[]{urls[0]};
            tracking.clickTrackUrls = new String[]{urls[1]};
            tracking.closeTrackUrls = new String[]{urls[2]};
            tracking.playTrackUrls = new String[]{urls[3]};
            tracking.interactAdTrackUrls = new String[]{urls[4]};
            tracking.impEndTrackUrls = new String[]{urls[5]};
            tracking.downloadTrackUrls = new String[]{urls[6]};
            tracking.installTrackUrls = new String[]{urls[7]};
        }
        List<Sspservice.Ad> list = ads.get(posId);
        if (list == null) {
            ads.put(posId, list = new CopyOnWriteArrayList<>());
        }
        list.add(ad);
    }

    /** An ad of this template showing this creative (Adm.creativeContent's JSON). */
    public static Sspservice.Ad newAd(long template, String creativeContent) {
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.adm = new Sspservice.Adm();
        ad.adm.template = template;
        ad.adm.creativeContent = creativeContent;
        return ad;
    }

    /** The records whose request line starts with the prefix, e.g. "GET /track/imp". */
    public List<String> records(String prefix) {
        List<String> found = new ArrayList<>();
        for (String record : records) {
            if (record.startsWith(prefix)) {
                found.add(record);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/config")) {
                String appId = query != null && query.startsWith("app_id=") ? query.substring(7) : "";
                String json = settings.get(URLDecoder.decode(appId, "UTF-8"));
                send(exchange, json != null ? 200 : 403, json != null ? json.getBytes(UTF8) : new byte[0]);
            } else if (path.equals("/ssp/ad")) {
                send(exchange, 200, MessageNano.toByteArray(answer(MessageNano.mergeFrom(new Sspservice.AdRequest(), body))));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                sendFile(exchange, files.get(path.substring(7)));
            } else if (path.startsWith("/track/") || path.equals("/report")) {
                records.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
                        + (body.length > 0 ? " " + new String(body, UTF8) : ""));
                send(exchange, 200, new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private Sspservice.AdResponse answer(Sspservice.AdRequest request) {
        Sspservice.AdResponse response = new Sspservice.AdResponse();
        List<Sspservice.Ad> list = request.position != null ? ads.get(request.position.posId) : null;
        if (list != null) {
            int count = Math.min(list.size(), Math.max(1, request.position.adCount));
            response.ads = list.subList(0, count).toArray(new Sspservice.Ad[0]);
        }
        return response;
    }

    private static void sendFile(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from > 0 && from < data.length) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
        } else if (from > 0) {
            // a range from the file's end or past it: nothing to send, as HTTP answers it
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0]);
        } else {
            send(exchange, 200, data);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
