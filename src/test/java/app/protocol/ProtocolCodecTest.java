/*
 * Tests the request codec against a local HTTP server whose handler records each request's path
 * and decrypted body and answers with the current reply string. Each test sets reply before
 * calling send, which fills a Message from key/value pairs and returns the client's sendMessage
 * result. The shared listener stores whatever reaches onResponse or onError in received, and marks
 * errorCalled on errors. The tests cover field naming and encoding, how reply rows are parsed for
 * several request codes, ERR replies, and failed or cancelled exchanges.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Message;
import app.OrderDetails;
import app.OrderStatusList;
import app.QueryRequest;
import app.data.AccountInfo;
import app.protocol.request.TradingRequests;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The codec's own rules, against a local HTTP server that records the request and plays a reply. */
public class ProtocolCodecTest {

    private HttpServer server;
    private String reply;
    private String requestPath;
    private String requestText;
    private final TradingRequests client = new TradingRequests();
    /**
     * Holds the last object passed to either listener method; a test resets it to null when it
     * needs to see that no callback happened.
     */
    private Object received;
    private boolean errorCalled;

    private final Message.Request listener = new Message.Request() {
        @Override
        public void onResponse(Message message, Object response) {
            received = response;
        }

        @Override
        public void onError(Message message, Object error) {
            errorCalled = true;
            received = error;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the client's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads reply when a request arrives, so each test must set reply before it
        // sends. The reply goes out with status 200 and its exact byte length.
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            requestText = decrypt(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every request goes to this server, because the client's URL is set before each test.
        client.setUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Undoes the client's encoding: Base64 first, then Blowfish in ECB mode with PKCS5 padding.
     * Any failure becomes an IOException so the handler lambda can throw it.
     */
    private static String decrypt(String base64) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                    "ENCRYPTION_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "Blowfish"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The fields come as key/value pairs: each even index must be an Integer key, followed by its
     * value.
     */
    private int send(int code, Object... fields) {
        Message message = client.createMessage(listener);
        for (int i = 0; i < fields.length; i += 2) {
            message.put((Integer) fields[i], fields[i + 1]);
        }
        return client.sendMessage((short) code, message);
    }

    @Test
    public void fieldsAreNamedEncodedAndEncrypted() {
        reply = "OK\nSuccess\n";
        // Key 999 has no field name and is dropped. A null value gives an empty value. The space
        // becomes "+", "&" becomes %26, and the character is UTF-8 percent-encoded as %E6%96%B0. A
        // success returns 0.
        assertEquals(0, send(513, 0, "C001", 26, "a&b c", 27, "新", 999, "unnamed", 50, null));
        assertEquals("/changePassword", requestPath);
        assertEquals("client_acc_code=C001&old_pwd=a%26b+c&new_pwd=%E6%96%B0&log_login=", requestText);
        assertTrue(((app.StatusCheck) received).isSuccess());
    }

    @Test
    public void replyShapesFollowTheRegistration() {
        // Two rows of pipe-separated fields. The second row has order id 8, side S and a time in
        // hour 10.
        reply = "OK\n0005|B|50.5|400||||Q|HKEX|7|L|2026-12-16 10:00:00||HSBC\n0700|S|300|100||||CAN|HKEX|8|L|2026-12-16 10:01:00||TENCENT\n";
        send(504);
        OrderStatusList orders = (OrderStatusList) received;
        assertEquals(2, orders.getRowCount());
        orders.moveToRow(1);
        assertEquals("8", orders.getOrderId());
        assertEquals('S', orders.getSide());
        assertEquals(10, orders.getOrderTime().get(java.util.Calendar.HOUR_OF_DAY));

        // Only the first line after OK is read as a row, so "ignored" adds none. Pipes separate
        // spreads and %09 separates their values, so spread 1 is 0.25, 0.5 and 0.005.
        reply = "OK\n0.01%090.25%090.001|0.25%090.5%090.005\nignored\n";
        send(506);
        AccountInfo spreads = (AccountInfo) received;
        assertEquals(1, spreads.getRowCount());
        assertEquals(2, spreads.getSpreadCount());
        assertArrayEquals(new double[] {0.25, 0.5, 0.005}, spreads.getSpread(1), 0);

        // The empty field gives an empty reject reason. The last field holds one %09-separated
        // trade row with quantity 100.
        reply = "OK\n0005|B|50|400|300|100|50|PEX||7|L|2026-12-16 10:00:00|-1|HSBC|400||"
                + "%091%0950%09100%092026-12-16+10%3A00%3A05%0950\n";
        send(505);
        OrderDetails order = (OrderDetails) received;
        assertEquals("", order.getRejectReason());
        assertEquals(1, order.getTrades().getRowCount());
        assertEquals(100, order.getTrades().getQuantity());
        // setData replaces the rows, and row 1's seventh column, 301.5, is read as the average
        // price.
        order.setData(new Object[][] {{"0005", "B", "50", "400", "300", "100", "50"}, {"0700", "S", "300", "100", "0", "100", "301.5"}});
        order.moveToRow(1);
        assertEquals(301.5f, order.getAveragePrice(), 0);

        // Eighteen more empty fields put the expiry in the position that printTo labels Expiry.
        reply = "OK\nC001||2026-12-16+10%3A00%3A00" + "|".repeat(18) + "2027-01-31\n";
        send(500);
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        ((QueryRequest) received).printTo(new java.io.PrintStream(printed, true));
        assertTrue(printed.toString().contains("Expiry     : "
                + new java.util.GregorianCalendar(2027, java.util.Calendar.JANUARY, 31).getTime()));
    }

    @Test
    public void errorRepliesReachOnErrorWithCodeAndRows() {
        reply = "ERR|130|No+position\n";
        // An ERR reply still returns 0 but goes to onError, with code 130, "+" decoded to a space
        // and no rows.
        assertEquals(0, send(509));
        assertTrue(errorCalled);
        QueryRequest position = (QueryRequest) received;
        assertEquals("130", position.getErrorCode());
        assertEquals("No position", position.getErrorMessage());
        assertEquals(0, position.getRowCount());
    }

    @Test
    public void failedExchangesReachOnErrorWithTheException() throws Exception {
        reply = "<html>not the protocol</html>";
        // A reply that does not follow the protocol returns -1 and reaches onError as an
        // IOException.
        assertEquals(-1, send(500));
        assertTrue(received instanceof IOException);

        int port;
        // Binding and then closing the socket gives a port where nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        client.setUrl("http://127.0.0.1:" + port);
        errorCalled = false;
        assertEquals(-1, send(500));
        assertTrue(errorCalled);
        assertTrue(received instanceof ConnectException);

        // A cancelled message must reach neither listener method, so received stays null.
        Message cancelled = client.createMessage(listener);
        cancelled.setCancelled(true);
        received = null;
        client.sendMessage((short) 500, cancelled);
        assertNull(received);
    }
}
