package app.util;

import com.valletro.fcfl.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formats and the fixed tables of the trading screens.
 */
public final class DecimalFormats {

    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    public static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("#,##0.###", SYMBOLS);
    /** Prices to three decimals, as the exchange quotes them: 12.5 is "12.500". */
    public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.000", SYMBOLS);
    public static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("#,##0", SYMBOLS);
    public static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("#,##0.00", SYMBOLS);

    /** The portfolio's cash labels, in the order of the values of the cash reply (507). */
    public static final int[] CASH_INFO_LABELS = {
            R.string.enterprise_portfolio_account_no,
            R.string.enterprise_portfolio_cash_balance,
            R.string.enterprise_portfolio_credit_amount,
            R.string.enterprise_portfolio_buying_power,
            R.string.enterprise_portfolio_market_value,
            R.string.enterprise_portfolio_debit_amount,
            R.string.enterprise_portfolio_spend_limit
    };

    // Order statuses (504): an order still in the queue, wholly or partly unexecuted, may be
    // modified and cancelled; one not yet in the queue (new, waiting for approval, processing)
    // may only be cancelled. No status allows a modification without a cancellation.
    public static final String[] modifyCancelStatuses = {"Q", "PEX"};
    public static final String[] cancelStatuses = {"NEW", "WA", "PRO"};
    public static final String[] modifyStatuses = {};

    /** The rules of a new password, by language, shown in the change password dialog. */
    public static final String[] passwordRuleUrls = {
            "http://www.quoteapp.example/apps/help/password_en.txt",
            "http://www.quoteapp.example/apps/help/password_sc.txt",
            "http://www.quoteapp.example/apps/help/password_tc.txt"
    };

    /** The help page of the login screen (LandingActivity), by language. */
    public static final String[] helpUrls = {
            "http://www.quoteapp.example/apps/help/en.html",
            "http://www.quoteapp.example/apps/help/sc.html",
            "http://www.quoteapp.example/apps/help/tc.html"
    };

    // Alerts of the login screen: 0 rooted device, 1 no network, 2 time-out, 3 Android too old.
    public static final int[] alertTitles = {
            R.string.error, R.string.network_error_title, R.string.network_error_title, R.string.error
    };
    public static final int[] alertMessages = {
            R.string.enterprise_root_alert_message, R.string.network_error_no_connection,
            R.string.network_error_time_out, R.string.enterprise_unsupported_os_message
    };

    private DecimalFormats() {
    }
}
