package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for the feed server: answers GET /api/feed/v6/reminder-with-user on 127.0.0.1
 * with the notice counts held per client_id, or 401 when there is no authorization header.
 */
public class FeedServer {

    private final Map<String, int[]> counts = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastXUA;
    private volatile String lastAuthorization;
    private volatile String lastUri;
    private HttpServer server;

    public static FeedServer start() throws IOException {
        FeedServer feed = new FeedServer();
        feed.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                feed.handle(exchange);
            }
        });
        feed.server.start();
        return feed;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void setCounts(String clientId, int appNoticeNum, int userNoticeNum) {
        counts.put(clientId, new int[]{appNoticeNum, userNoticeNum});
    }

    public int requestCount() {
        return requests.get();
    }

    public String lastXUA() {
        return lastXUA;
    }

    public String lastAuthorization() {
        return lastAuthorization;
    }

    /** The path and query of the last request, as sent. */
    public String lastUri() {
        return lastUri;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        lastXUA = exchange.getRequestHeaders().getFirst("X-UA");
        lastAuthorization = exchange.getRequestHeaders().getFirst("authorization");
        lastUri = exchange.getRequestURI().toString();
        int code;
        String body;
        if (!"/api/feed/v6/reminder-with-user".equals(exchange.getRequestURI().getPath())) {
            code = 404;
            body = "{\"success\":false}";
        } else if (lastAuthorization == null) {
            code = 401;
            body = "{\"success\":false}";
        } else {
            int[] c = counts.get(clientId(exchange.getRequestURI().getRawQuery()));
            if (c == null) {
                c = new int[]{0, 0};
            }
            code = 200;
            body = "{\"success\":true,\"data\":{\"appNoticeNum\":" + c[0] + ",\"userNoticeNum\":" + c[1] + "}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String clientId(String rawQuery) throws IOException {
        if (rawQuery == null) {
            return "";
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], "UTF-8").equals("client_id")) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            }
        }
        return "";
    }
}
