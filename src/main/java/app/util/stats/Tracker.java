package app.util.stats;

import android.util.Log;

/**
 * Stand-in for usage tracking: it records nothing remote and sends nothing anywhere; when
 * enabled it only notes its start in the log.
 */
public final class Tracker {

    private static Tracker instance;

    private boolean enabled;
    private boolean started;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init() {
        if (enabled && !started) {
            started = true;
            Log.i("Tracker", "usage tracking stand-in started (records nothing)");
        }
    }
}
