/*
 * Runs each request in one pass: sendMessage looks up the template by code, encodes the message's
 * fields into a buffer, has the template encrypt the text, posts it over HTTP and decodes the
 * reply's lines into a response for the listener. send queues that same pass on one background
 * thread, which is created on first use and dropped by stop. connected follows the latest outcome:
 * it is set by send and by a successful exchange, and cleared by a failure or by stop. Templates
 * must be registered and the URL set before sending, since every call reads this shared state.
 */
package app.protocol;

import app.Message;
import app.QueryRequest;
import app.model.ResponseBase;
import app.text.BundleAware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A client of the trading server over HTTP. Each request type is registered with its
 * {@link RequestTemplate}; a message is sent as an HTTP request to the server's URL followed by
 * {@code /} and the template's name, its body the template's encryption of the encoded fields.
 * <p>
 * The reply's first line is {@code OK}, or {@code ERR|code|message}; the lines after it are the
 * rows of the reply. The template's reply shape: 0 and 2 keep the first row (in 2 a cell
 * holds a nested table as lines of tab-separated values), 1 keeps every row.
 */
public abstract class ProtocolBase implements ConnectionConfig, BundleAware {

    /**
     * Keyed by request code; registering a code again replaces its template, and a code with no
     * template fails in sendMessage with an IOException that goes to onError.
     */
    private final Map<Short, RequestTemplate> templates = new HashMap<Short, RequestTemplate>();
    private String url;
    /**
     * Milliseconds, used as both connect and read timeout, where 0 means wait without limit;
     * exchange casts it to int, so a value above Integer.MAX_VALUE turns negative and the
     * connection setter throws IllegalArgumentException, which sendMessage reports as an error.
     */
    private long timeout = 30000L;
    /**
     * Sent as Accept-Language when set; null sends no such header.
     */
    private String language;
    private SSLContext sslContext;
    /**
     * Maps server error codes to local texts; null keeps the server's message.
     */
    private ResourceBundle bundle;
    /**
     * Created lazily by send and discarded by stop, so a send after stop starts a fresh thread.
     */
    private ExecutorService executor;
    /**
     * Volatile because send, stop and the background thread write it while callers may read it
     * from other threads.
     */
    private volatile boolean connected;

    protected void register(short code, RequestTemplate template) {
        templates.put(code, template);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) throws MalformedURLException {
        // Built only to validate: a malformed URL throws MalformedURLException and leaves the
        // previous URL in place.
        new URL(url);
        this.url = url;
    }

    @Override
    public void setTimeout(long time) {
        this.timeout = time;
    }

    @Override
    public void setLanguage(String lang) {
        this.language = lang;
    }

    @Override
    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public void setResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Message createMessage(Message.Request listener) {
        FieldContext message = new FieldContext(listener);
        // A null listener is allowed; the message is still sent, but its reply reaches no one.
        if (listener != null) {
            // The listener sees the message here, before the caller puts any field.
            listener.track(message);
        }
        return message;
    }

    @Override
    public synchronized void send(final short code, final Message message) {
        // A single worker thread, so background sends run one at a time in the order they were
        // queued.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Marks the client connected before any exchange; the background sendMessage then sets or
        // clears the flag from its outcome.
        connected = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The return code is dropped; the outcome reaches only the message's listener.
                sendMessage(code, message);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void stop() {
        connected = false;
        if (executor != null) {
            // Discards the sends still queued and interrupts the worker; the listener of a
            // discarded message is never called.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public int sendMessage(short code, Message message) {
        // Requires a message made by createMessage; any other Message type throws
        // ClassCastException here, outside the try, straight to the caller.
        FieldContext request = (FieldContext) message;
        Message.Request listener = request.getListener();
        RequestTemplate template = templates.get(code);
        Object reply;
        try {
            // A missing template takes the same error path as a network failure.
            if (template == null) {
                throw new IOException("No request registered for " + code);
            }
            // Fields are encoded in the order they were put, then encrypted by the template, and
            // the result goes out as UTF-8.
            byte[] body = template.encrypt(encodeFields(template, code, request)).getBytes(StandardCharsets.UTF_8);
            reply = decodeReply(template, code, exchange(template, body));
            connected = true;
        } catch (Exception e) {
            connected = false;
            reply = e;
        }
        // A message cancelled while in flight gets no callback, yet the return code still reports
        // the outcome.
        if (!request.isCancelled() && listener != null) {
            // An ERR reply decodes into a response whose hasError is true and goes to onError as a
            // QueryRequest, not as an Exception.
            if (reply instanceof QueryRequest && !((QueryRequest) reply).hasError()) {
                listener.onResponse(message, reply);
            } else {
                listener.onError(message, reply);
            }
        }
        // An ERR reply still returns 0 because a reply did arrive; only an exception gives -1.
        return reply instanceof Exception ? -1 : 0;
    }

    private String encodeFields(RequestTemplate template, short code, FieldContext request) {
        // Starts at 1024 bytes and doubles on each overflow, encoding again from the first field:
        // a 3000-byte body overflows at 1024 and 2048 and fits in 4096.
        for (int capacity = 1024; ; capacity *= 2) {
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            try {
                while (request.next()) {
                    template.encodeField(this, code, buffer, request);
                }
                // Takes only the bytes written; the last next() call has already reset the cursor
                // for any later pass.
                return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            } catch (BufferOverflowException e) {
                // next() clears the cursor when it returns false, which is what makes the retry
                // begin at the first field.
                while (request.next()) {
                    // rewinds the cursor for the larger buffer
                }
            }
        }
    }

    private byte[] exchange(RequestTemplate template, byte[] body) throws IOException {
        // With no URL set, the text begins with null and fails with MalformedURLException, which
        // sendMessage catches.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + template.getUrl()).openConnection();
        // A custom SSL context applies only to HTTPS connections; plain HTTP ignores it.
        if (sslContext != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setConnectTimeout((int) timeout);
        connection.setReadTimeout((int) timeout);
        connection.setRequestMethod(template.getMethod());
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        if (language != null) {
            connection.setRequestProperty("Accept-Language", language);
        }
        connection.setDoOutput(true);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 fails the request, with the code and reason in the
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads to the end of the stream in 4 KB chunks, so the whole reply is held in memory
            // before decoding.
            for (int n; (n = in.read(chunk)) != -1; ) {
                data.write(chunk, 0, n);
            }
            in.close();
            return data.toByteArray();
        } finally {
            // Releases the connection whether the exchange returned or threw.
            connection.disconnect();
        }
    }

    private QueryRequest decodeReply(RequestTemplate template, short code, byte[] reply) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(reply);
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each row gets a fresh context, because decodeField stores cells under indexes 0, 1, 2 in
        // order and values() returns them in that order.
        FieldContext row = new FieldContext(null);
        while (buffer.hasRemaining()) {
            // Any separator other than '|' ends the row: '\n' at a line end or -1 at the end of
            // the buffer. The reply "OK\nA|B\n" gives rows [OK] and [A, B].
            if (template.decodeField(this, code, buffer, row) != '|') {
                rows.add(row.values().toArray());
                row = new FieldContext(null);
            }
        }
        // The first row's first cell must be OK or ERR; an empty reply or any other start is
        // treated as a failed exchange.
        if (rows.isEmpty() || !("OK".equals(rows.get(0)[0]) || "ERR".equals(rows.get(0)[0]))) {
            throw new IOException("Not a reply of the protocol");
        }
        // The status row is taken off so that only data rows reach the response.
        Object[] status = rows.remove(0);
        // Shapes 0 and 2 keep only the first data row, and shape 1, a table, keeps them all: for
        // shape 0 with rows [a] and [b], only [a] stays.
        if (template.getReplyShape() != 1 && rows.size() > 1) {
            rows.subList(1, rows.size()).clear();
        }
        // The template chooses the response object for the code; null is an error, not an empty
        // reply.
        QueryRequest response = template.createResponse(code);
        if (response == null) {
            throw new IOException("No response type for " + code);
        }
        response.setData(rows.toArray(new Object[0][]));
        // Error details are set only on ResponseBase responses.
        if ("ERR".equals(status[0]) && response instanceof ResponseBase) {
            // A bare "ERR" line gives an empty code, and hasError is still true because the code
            // is non-null.
            String errorCode = status.length > 1 ? (String) status[1] : "";
            ResponseBase base = (ResponseBase) response;
            base.setError(errorCode, status.length > 2 ? (String) status[2] : "");
            try {
                // Without a bundle the localized text is null, so getLocalizedMessage falls back
                // to the server's message; a code missing from the bundle throws
                // MissingResourceException, caught below.
                base.setLocalizedMessage(bundle != null ? bundle.getString(errorCode) : null);
            } catch (MissingResourceException e) {
                // the server's text stands
            }
        }
        return response;
    }
}
