package app.protocol;

import app.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One request type of the protocol: the name that is appended to the server's URL, the HTTP
 * method, the shape of its reply (0 one record, 1 a table, 2 a record with a nested table) and
 * the codec of its fields.
 * <p>
 * A request's fields travel as {@code name=value} pairs joined by {@code &}, URL-encoded, and the
 * whole text is encrypted by {@link #encrypt}. A reply is lines of URL-encoded cells separated by
 * {@code |}.
 */
public abstract class RequestTemplate implements ProtocolCodec {

    private final String url;
    private final String method;
    private final int replyShape;
    private String cipher;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    protected RequestTemplate(String url, String method, int replyShape) {
        this.url = url;
        this.method = method;
        this.replyShape = replyShape;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public int getReplyShape() {
        return replyShape;
    }

    public void setCipher(String type) {
        this.cipher = type;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Encrypts the data with the cipher set ({@code BlowFishECB}: Blowfish, ECB, PKCS#5 padding,
     * with the property {@code encryptionKey} as the key) and returns it in Base64. Without a
     * cipher the data is returned unchanged.
     */
    public String encrypt(String data) {
        if (!"BlowFishECB".equalsIgnoreCase(cipher)) {
            return data;
        }
        try {
            byte[] secret = String.valueOf(properties.get("encryptionKey")).getBytes(StandardCharsets.UTF_8);
            Cipher blowfish = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            blowfish.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "Blowfish"));
            return Base64.getEncoder().encodeToString(blowfish.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getProtocolName() {
        return "HTTP";
    }

    @Override
    public int getFieldLength(short token, Message req) {
        return ((FieldContext) req).size();
    }

    /**
     * Writes the field under the context's cursor as {@code name=value}, after an {@code &} when
     * the buffer already holds a field. A field without a name is left out.
     */
    @Override
    public byte encodeField(ConnectionConfig config, short token, ByteBuffer buffer, FieldContext fieldContext) {
        String name = getFieldName(token, fieldContext.getFieldId());
        if (name != null) {
            Object value = fieldContext.getFieldValue();
            String text = value == null ? "" : value instanceof char[] ? new String((char[]) value) : value.toString();
            if (buffer.position() > 0) {
                buffer.put((byte) '&');
            }
            buffer.put((encode(name) + "=" + encode(text)).getBytes(StandardCharsets.UTF_8));
        }
        return (byte) fieldContext.getFieldId();
    }

    /**
     * Reads the next cell of a reply into the context, under the next free index.
     *
     * @return The separator after the cell: {@code |} when the row goes on, {@code \n} at its
     * end, or -1 at the end of the reply.
     */
    @Override
    public byte decodeField(ConnectionConfig config, short token, ByteBuffer buffer, FieldContext fieldContext) {
        int start = buffer.position();
        byte separator = -1;
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            if (b == '|' || b == '\n') {
                separator = b;
                break;
            }
        }
        int end = separator == -1 ? buffer.position() : buffer.position() - 1;
        byte[] cell = new byte[end - start];
        buffer.duplicate().position(start).get(cell);
        try {
            String text = new String(cell, StandardCharsets.US_ASCII).trim();
            fieldContext.put(fieldContext.size(), URLDecoder.decode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return separator;
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
