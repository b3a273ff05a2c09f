// A stand-in for the quote/logon web server (https://logon.quoteapp.example, http://www.quoteapp.example,
// http://mpdata.quoteapp.example, http://charts.quoteapp.example and the URLs that app.util.SessionKeys
// builds), for tests and runs on this machine: plain HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443
// with the trading stand-in's certificate (the JVM hosts file stubs/hosts points those names here),
// answers computed by QuoteBook from data.txt and the request.
package quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The quote/logon server stand-in. {@link #start()} runs one per JVM; {@link #reset()} loads its
 * data again and ends every session.
 */
public final class QuoteServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;
    public static final int SECURE_PORT = 443;

    // host + path of each request
    private static final String LOGON = "logon.quoteapp.example/product/QWMobile/";
    private static final String DATA = "www.quoteapp.example/apps/data/iphone/";
    private static final String QUOTE = "mpdata.quoteapp.example/servlet/getMobileQuote";
    private static final Pattern HELP = Pattern.compile("www\\.quoteapp\\.example/apps/help/(password_)?(en|sc|tc)\\.(html|txt)");

    private static QuoteServer instance;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ExecutorService executor;
    private volatile QuoteBook book = QuoteBook.load();

    private QuoteServer() throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        secureServer = HttpsServer.create(new InetSocketAddress(HOST, SECURE_PORT), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(trading.TradingServer.sslContext()));
        executor = Executors.newFixedThreadPool(4);
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.setExecutor(executor);
            each.createContext("/", this::serve);
            each.start();
        }
    }

    /** Starts the server once per JVM, or returns the one running. */
    public static synchronized QuoteServer start() {
        if (instance == null) {
            try {
                instance = new QuoteServer();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("The quote server stand-in did not start on " + HOST + ":" + PORT + " and " + SECURE_PORT, e);
            }
        }
        return instance;
    }

    /** Loads data.txt again: sessions, activations and e-mail addresses start over. */
    public void reset() {
        book = QuoteBook.load();
    }

    public void stop() {
        synchronized (QuoteServer.class) {
            server.stop(0);
            secureServer.stop(0);
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Quote server stand-in for *.quoteapp.example (listening on " + HOST + ":" + PORT + " and " + SECURE_PORT + ")");
        new CountDownLatch(1).await();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":(80|443)$", "");
            String target = host + exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            decode(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                // a "post" URL of SessionKeys: the query in the body
                try (InputStream in = exchange.getRequestBody()) {
                    decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
                }
            }
            String type = target.endsWith(".html") ? "text/html" : target.endsWith("reminder.ashx") ? "application/json" : "text/plain";
            String body = answer(target, params, exchange.getRemoteAddress().getAddress().getHostAddress());
            if (body == null) {
                send(exchange, 404, "text/plain", "Not found\n");
            } else {
                if ("57".equals(params.get("type"))) {
                    // "57" alone is read as UTF-8 and then decoded once more from UTF-8 (AppUtils.toUtf8)
                    body = new String(body.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                }
                send(exchange, 200, type, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Server error\n");
        } finally {
            exchange.close();
        }
    }

    /** The answer to the request (host + path), or null for a page that does not exist. */
    private String answer(String target, Map<String, String> p, String ip) {
        QuoteBook b = book;
        int language = QuoteBook.language(p.get("lang"));
        switch (target) {
            case LOGON + "config.ashx": return b.config(ip);
            case LOGON + "login/login.ashx": return b.login(p.get("u"), p.get("k"), p.get("t"), p.get("d"));
            case LOGON + "login/logout.ashx": return b.logout(p.get("s"));
            case LOGON + "login/activate.ashx": return b.activate(p.get("u"), p.get("k"), p.get("e"));
            case LOGON + "login/reminder.ashx": return b.reminder(p.get("u"));
            case DATA + "GetServerTime.ashx": return b.serverTime();
            case DATA + "GetAndroidVersion.ashx": return b.version();
            case DATA + "GetSpreadTable.ashx": return b.spreadTable();
            case DATA + "GetDelayIndex.ashx": return b.indices(language);
            case DATA + "GetDelayQuoteCDF.ashx": return b.delayed(p.get("code"), language);
            case QUOTE:
                return "57".equals(p.get("type")) ? b.details(p.getOrDefault("market", "HK"), p.get("code"), language, p.get("sid"))
                        : b.realTime(p.get("code"), language, p.get("sid"));
            default:
                Matcher help = HELP.matcher(target);
                if (!help.matches() || (help.group(1) == null) != help.group(3).equals("html")) {
                    return null;
                }
                int page = QuoteBook.language(help.group(2));
                return help.group(1) == null ? b.helpPage(page) : b.passwordRules(page);
        }
    }

    private static void decode(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
