package app.util;

import android.text.TextUtils;

import com.valletro.dzh.MWinner;

import app.util.model.TradeSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The URLs of the quote/logon server's requests. The application's URLs come from the login's
 * configuration (LoginInitTask); before it has run, the same defaults apply.
 */
public final class SessionKeys {

    private static final String LOGON = "https://logon.quoteapp.example/product/QWMobile/";
    private static final String DATA = "http://www.quoteapp.example/apps/data/iphone/";
    private static final String QUOTE = "http://mpdata.quoteapp.example/servlet/getMobileQuote";

    private SessionKeys() {
    }

    /** The login's configuration: key-value pairs "Version" and "IP". */
    public static String getConfigUrl() {
        return LOGON + "config.ashx";
    }

    /** Session "13": logs the user id in with the password's MD5, signed with the server time. */
    public static String buildLoginUrl(MWinner app, String userId, String passwordHash) {
        return or(app.getLoginUrl(), LOGON + "login/login.ashx") + "?k=" + encode(passwordHash)
                + AppUtils.buildSignedParams(userId);
    }

    /** Logout "14" of the session. */
    public static String buildLogoutUrl(String sessionId) {
        return LOGON + "login/logout.ashx?s=" + encode(sessionId);
    }

    /** Account activation "51": sends the activation mail to the address. */
    public static String buildActivationUrl(String userId, String passwordHash, String email, int language) {
        return LOGON + "login/activate.ashx?u=" + encode(userId) + "&k=" + encode(passwordHash) + "&e="
                + encode(email) + "&lang=" + LookupTables.languageCodes[language];
    }

    /** The password reminder of the user (BaseActivity.ReminderTask): JSON of the reminder's texts by language. */
    public static String getReminderUrl(String userId) {
        return LOGON + "login/reminder.ashx?u=" + encode(userId);
    }

    /** Server time "59": the seconds since 1970. */
    public static String getServerTimeUrl() {
        return DATA + "GetServerTime.ashx";
    }

    /** Version "54": the version of the app that the server offers, first of '|'-separated fields. */
    public static String getVersionUrl() {
        return DATA + "GetAndroidVersion.ashx";
    }

    /** The spread table when the trading server gave none: bands "lower;upper;tick" separated by '|'. */
    public static String getSpreadTableUrl() {
        return DATA + "GetSpreadTable.ashx";
    }

    public static String getHelpUrl(int language) {
        return DecimalFormats.helpUrls[language];
    }

    /** The indices cache: "status#" then the indices, separated by '|'. */
    public static String buildIndicesUrl(MWinner app, int language) {
        return or(app.getIndexQuoteUrl(), DATA + "GetDelayIndex.ashx") + "?lang=" + LookupTables.languageCodes[language];
    }

    /** Delayed quotes "2" of the stocks: the quotes, separated by '#'. */
    public static String buildDelayedRequest(MWinner app, List<Integer> codes, int language) {
        return or(app.getDelayQuoteUrl(), DATA + "GetDelayQuoteCDF.ashx") + "?code=" + TextUtils.join(",", codes) + "&lang="
                + LookupTables.languageCodes[language];
    }

    /**
     * Real-time quotes "23" of the stocks (at most 20): "status#" then the quotes separated by
     * '+', then "#" and the time of the quotes.
     *
     * @param post Whether the parameters go in the body of a POST request.
     */
    public static String buildRealTimeRequest(MWinner app, List<Integer> codes, int language, boolean post) {
        TradeSession session = app.getTradeSession();
        return (post ? "post" : "") + or(app.getHkQuoteUrl(), QUOTE) + "?code=" + TextUtils.join(",", codes) + "&lang="
                + LookupTables.languageCodes[language] + "&sid=" + encode(session == null ? null : session.getSessionId());
    }

    /** Symbol details "57" of the primary (HK) or secondary (US) market's stocks. */
    public static String buildSymbolRequest(TradeSession session, int language, List<Integer> codes, boolean primary) {
        return QUOTE + "?type=57&market=" + (primary ? "HK" : "US") + "&code=" + TextUtils.join(",", codes) + "&lang="
                + LookupTables.languageCodes[language] + "&sid=" + encode(session.getSessionId());
    }

    /** The code list "6": read from the app's tables, not from the server. */
    public static List<Integer> loadCodeList(MWinner app) {
        List<Integer> codes = new ArrayList<Integer>();
        for (int code : LookupTables.codeList) {
            codes.add(code);
        }
        return codes;
    }

    private static String or(String configured, String fallback) {
        return configured == null || configured.length() == 0 ? fallback : configured;
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
