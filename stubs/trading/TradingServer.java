// A stand-in for the broker's trading server (https://trade.broker.example:8443), for tests and
// runs on this machine: HTTPS on 127.0.0.1:8443 with a certificate it makes for itself, the
// protocol of app.protocol (Blowfish-encrypted fields in, lines of URL-encoded cells out), and
// the work done by Ledger on in-memory state seeded from seed.txt.
package trading;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The trading server stand-in. {@link #start()} runs one per JVM; {@link #reset()} seeds its
 * state again.
 */
public final class TradingServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8443;
    public static final String URL = "https://trade.broker.example:" + PORT;

    /** The key the client encrypts every request with (TradingRequests). */
    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final Path TLS_DIR = Paths.get("target", "stub-tls");
    private static final Path KEY_STORE = TLS_DIR.resolve("server.p12");
    private static final Path TRUST_STORE = TLS_DIR.resolve("trust.p12");
    private static final String STORE_PASSWORD = "changeit";
    private static final String SAN = "SAN=dns:trade.broker.example,dns:logon.quoteapp.example,dns:www.quoteapp.example,"
            + "dns:mpdata.quoteapp.example,dns:charts.quoteapp.example,dns:localhost";

    /**
     * The system property under which this JVM keeps the running server's reset and stop: each
     * class loader (each Robolectric sandbox, and the plain tests' loader) has its own copy of this
     * class, and they all share the one server on the port.
     */
    private static final String RUNNING = TradingServer.class.getName() + ".running";

    private static TradingServer instance;

    private final HttpsServer server;
    private final ExecutorService executor;
    private volatile Ledger ledger;
    /** Reset and stop of the server that listens, which may be another class loader's. */
    private final Runnable[] controls;

    private TradingServer() throws IOException, GeneralSecurityException {
        ledger = Ledger.load();
        server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        controls = new Runnable[] {() -> ledger = Ledger.load(), () -> {
            server.stop(0);
            executor.shutdownNow();
        }};
    }

    private TradingServer(Runnable[] controls) {
        server = null;
        executor = null;
        this.controls = controls;
    }

    /** Starts the server once per JVM, or returns the one running. */
    public static TradingServer start() {
        Properties shared = System.getProperties();
        synchronized (shared) {
            Object running = shared.get(RUNNING);
            if (instance == null || instance.controls != running) {
                try {
                    instance = running instanceof Runnable[] ? new TradingServer((Runnable[]) running) : new TradingServer();
                } catch (IOException | GeneralSecurityException e) {
                    throw new IllegalStateException("The trading server stand-in did not start", e);
                }
                shared.put(RUNNING, instance.controls);
            }
            return instance;
        }
    }

    /** Seeds the state again from seed.txt: sessions, orders, cash and applications start over. */
    public void reset() {
        controls[0].run();
    }

    public void stop() {
        Properties shared = System.getProperties();
        synchronized (shared) {
            controls[1].run();
            shared.remove(RUNNING);
            if (instance == this) {
                instance = null;
            }
        }
    }

    public String getUrl() {
        return URL;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Trading server stand-in at " + URL + " (listening on " + HOST + ":" + PORT + ")");
        new CountDownLatch(1).await();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (!Ledger.NAMES.contains(name)) {
                send(exchange, 404, "Not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> fields;
            try (InputStream in = exchange.getRequestBody()) {
                fields = decodeFields(in.readAllBytes());
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                send(exchange, 400, "Bad request\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, ledger.handle(name, fields).encode());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "Server error\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Base64, then Blowfish/ECB/PKCS5Padding, then {@code name=value&...} URL-encoded. */
    static Map<String, String> decodeFields(byte[] body) throws GeneralSecurityException {
        Cipher blowfish = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        blowfish.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        byte[] data = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
        String text = new String(blowfish.doFinal(data), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * The server's TLS context, from target/stub-tls/server.p12. Made first, with the trust store
     * target/stub-tls/trust.p12 that holds its certificate, when they are not there.
     */
    public static synchronized SSLContext sslContext() throws IOException, GeneralSecurityException {
        makeCertificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE.toFile())) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void makeCertificate() throws IOException {
        if (Files.exists(KEY_STORE) && Files.exists(TRUST_STORE)) {
            return;
        }
        // made in a folder of its own and moved in place, trust store first, so that another JVM
        // never reads a half-written store
        Files.createDirectories(TLS_DIR);
        Path work = Files.createTempDirectory(TLS_DIR, "make-");
        Path keyStore = Files.exists(KEY_STORE) ? KEY_STORE : work.resolve("server.p12");
        if (!Files.exists(KEY_STORE)) {
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=trade.broker.example", "-ext", SAN, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        Path certificate = work.resolve("server.cer");
        keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-rfc", "-file", certificate.toString());
        Path trustStore = work.resolve("trust.p12");
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        Files.move(trustStore, TRUST_STORE, StandardCopyOption.REPLACE_EXISTING);
        if (keyStore != KEY_STORE) {
            Files.move(keyStore, KEY_STORE, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(certificate, TLS_DIR.resolve("server.cer"), StandardCopyOption.REPLACE_EXISTING);
        Files.delete(work);
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
