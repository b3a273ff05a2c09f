package app.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the server's login challenge without sending the password itself.
 */
public final class PasswordEncrypter {

    /** The only scheme: HMAC-SHA256 of the password, keyed by salt + challenge, lower-case hex. */
    public static final int HMAC_SHA256 = 2;

    private PasswordEncrypter() {
    }

    public static String encrypt(String password, String salt, String challenge, int mode) {
        if (mode != HMAC_SHA256) {
            throw new IllegalArgumentException("Unknown password scheme " + mode);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String key = (salt == null ? "" : salt) + (challenge == null ? "" : challenge);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            return AppUtils.toHexString(digest).toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
