package app.util;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the trading session's login over again.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    /**
     * Asks TradingService for a new trading session (515), from which its login continues.
     */
    public static void restart(Context context) {
        Intent intent = new Intent("com.valletro.fcfl.action.TOPTRADER_GETSESSION");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
