package app.util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide set-up before the first request of the login screen.
 */
public final class Startup {

    private Startup() {
    }

    /**
     * Keeps the cookies of the quote server (its session) between the HTTP requests of the
     * process; runs once.
     */
    public static synchronized void run() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
}
