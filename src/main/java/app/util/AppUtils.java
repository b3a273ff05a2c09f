/*
 * Static helpers used across the app's screens: starting activities (most through SwitchActivity
 * with a "bundle" extra), building alert dialogs, switching locale and theme, formatting numbers
 * and dates, re-decoding text, hashing, and fetching over HTTP. Most numeric display paths run
 * through formatNumberAutoDigits and then formatNumberCore, which pick decimal places by
 * magnitude: 3 below 100, 2 below 1000, 0 above. fetchUrlWithEncoding does every HTTP fetch here,
 * and requestSpreadTable builds on it. buildSignedParams depends on serverTimeOffset through
 * getServerTime. The date patterns are public mutable statics that are read at each call, so
 * changing one affects every later call.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.dzh.MWinner;
import com.valletro.dzh.SwitchActivity;
import com.valletro.fcfl.R;

import app.data.AccountInfo;
import app.QueryRequest;
import app.model.ResponseFactory;
import app.text.StringSplitter;
import app.text.Tokenizer;
import app.util.bean.StockBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class AppUtils {
    /**
     * Milliseconds that getServerTime adds to the device clock. It starts at 0, so until something
     * assigns it, getServerTime returns plain device time.
     */
    public static long serverTimeOffset;
    private static SSLContext sslContext;

    /**
     * These pattern fields are not final, so any assignment changes the output of formatDate and
     * buildSignedParams for all later callers.
     */
    public static String dateFormat = "yyyy-MM-dd";
    public static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Gives the 14-digit timestamp used as the t parameter in buildSignedParams, and the same
     * digits are hashed into the d parameter.
     */
    public static String compactDateTimeFormat = "yyyyMMddHHmmss";
    static {
        try {
            // Passing null for both key and trust managers makes init use the installed defaults,
            // seeded with a fresh SecureRandom. If this fails, the trace is printed and the field
            // stays null.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(
                    null,
                    null,
                    new SecureRandom()
            );
        } catch (Exception ex) {
            ex.printStackTrace();
            sslContext = null;
        }
    }

    public static String slashDateFormat = "yyyy/MM/dd";
    /**
     * Re-decodes text whose bytes were read as ISO-8859-1: each char becomes one byte, then the
     * bytes are decoded as UTF-8. For example, the two chars "Ã©" (bytes C3 A9) become "é". Null
     * or blank input is returned unchanged, and any exception gives null.
     */
    public static String toUtf8(String input) {
        if (input == null || input.trim().equals("")) {
            return input;
        }
        String result = null;
        try {
            byte[] byData = input.getBytes("ISO-8859-1");
            result = new String(byData, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public static void startActivityForResultWithCode(Activity parent, Class<?> cls, boolean disableTransition, Bundle bData, int requestCode) {
        Intent intent = new Intent(parent, cls);
        if (bData != null) {
            // The extra key "bundle" is the one every launcher in this class uses, so target
            // activities read their arguments from that single key.
            intent.putExtra("bundle", bData);
        }
        parent.startActivityForResult(intent, requestCode);
        // overridePendingTransition(0, 0) runs only when disableTransition is false, and it
        // removes the enter and exit animations.
        if (!disableTransition) {
            parent.overridePendingTransition(0, 0);
        }
    }

    public static String formatDate(Calendar calendar) {
        return formatCalendar(calendar, dateFormat);
    }

    public static void startActivityForResultDefault(Activity parent, Class<?> cls, boolean disableTransition, Bundle bData) {
        // The request code is fixed at 100, so the parent's onActivityResult must check for 100 to
        // recognise the result.
        startActivityForResultWithCode(parent, cls, disableTransition, bData, 100);
    }

    public static String formatCalendar(Calendar calendar, String format) {
        Date date = calendar.getTime();
        // A new SimpleDateFormat is built on each call because instances are not thread-safe and
        // must not be shared between threads. It uses the default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }

    public static void startActivityForResultNoBundle(Activity parent, Class<?> cls, boolean disableTransition) {
        startActivityForResultDefault(parent, cls, disableTransition, null);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the EditText's window, so the view must be attached for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static boolean equalsText(String a, String b) {
        // Throws NullPointerException when a is null. A null b just gives false.
        return a.toString().equals(b);
    }

    public static void emptyHandler(String key, String value) {
    }

    public static void startSwitchDialog(Activity parent, int dialogCode, boolean disableTransition) {
        Intent intent = new Intent(parent, SwitchActivity.class);
        // CLEAR_TOP finishes any activities above an existing SwitchActivity, so it comes forward
        // rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bData = new Bundle();
        // main_menu 0 together with dialog_id asks SwitchActivity for a dialog rather than a menu
        // page. startSwitchDialogWithMessage adds only a "message" string.
        bData.putInt("main_menu", 0);
        bData.putInt("dialog_id", dialogCode);
        intent.putExtra("bundle", bData);

        parent.startActivity(intent);
        if (!disableTransition) {
            parent.overridePendingTransition(0, 0);
        }
    }

    public static void startSwitchDialogWithMessage(Activity parent, int dialogCode, boolean disableTransition, String message) {
        Intent intent = new Intent(parent, SwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bData = new Bundle();
        bData.putInt("main_menu", 0);
        bData.putInt("dialog_id", dialogCode);
        bData.putString("message", message);
        intent.putExtra("bundle", bData);

        parent.startActivity(intent);
        if (!disableTransition) {
            parent.overridePendingTransition(0, 0);
        }
    }

    public static void startSwitchMainMenu(Activity parent, int mainMenu, boolean disableTransition, Bundle bData) {
        Intent intent = new Intent(parent, SwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A caller-supplied Bundle is not copied. main_menu and from_main_menu are written
        // straight into the caller's object.
        if (bData == null) {
            bData = new Bundle();
        }
        bData.putInt("main_menu", mainMenu);
        bData.putBoolean("from_main_menu", true);
        intent.putExtra("bundle", bData);

        parent.startActivity(intent);
        if (!disableTransition) {
            parent.overridePendingTransition(0, 0);
        }
    }

    /**
     * Counts calendar days from earlier to later, ignoring time of day. It takes the difference in
     * DAY_OF_YEAR, then adds the full length of each year from earlier's year up to the year
     * before later's. Example: earlier is day 365 of a 365-day year and later is day 2 of the next
     * year, giving 2 − 365 + 365 = 2. Returns 0 when earlier is after later.
     */
    public static int countDaysBetween(Calendar later, Calendar earlier) {
        int days;
        int laterYear;

        if (earlier.after(later)) {
            return 0;
        }

        days = later.get(Calendar.DAY_OF_YEAR) - earlier.get(Calendar.DAY_OF_YEAR);
        laterYear = later.get(Calendar.YEAR);
        if (earlier.get(Calendar.YEAR) != laterYear) {
            // Works on a clone so the caller's Calendar is not advanced. getActualMaximum counts a
            // leap year as 366.
            Calendar yearIterator = (Calendar) earlier.clone();
            do {
                days += yearIterator.getActualMaximum(Calendar.DAY_OF_YEAR);
                yearIterator.add(Calendar.YEAR, 1);
            } while (yearIterator.get(Calendar.YEAR) != laterYear);
        }
        return days;
    }

    public static void setAppLocale(Context context, int localeCode) {
        Locale targetLocale;
        // Code 1 selects Simplified and 2 Traditional Chinese. Any other value falls back to
        // English, which matches the codes getLocaleLanguageCode returns.
        switch (localeCode) {
            case 2:
                targetLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case 1:
                targetLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                targetLocale = Locale.ENGLISH;
        }

        // Sets both the JVM default (read by getLocaleLanguageCode) and the Resources
        // configuration (read by getString and formatLargeNumber), so the two stay in step.
        Locale.setDefault(targetLocale);
        Configuration localeConfig = new Configuration();
        localeConfig.locale = targetLocale;
        Resources resources = context.getResources();
        resources.updateConfiguration(localeConfig, resources.getDisplayMetrics());
    }

    public static int getLocaleLanguageCode() {
        int code = 0;
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return code;
        }

        // Any zh locale whose country is not CN, including one with no country, maps to 2.
        if (locale.getLanguage().equalsIgnoreCase("zh")) {
            if (locale.getCountry().equalsIgnoreCase("cn")) {
                code = 1;
            } else {
                code = 2;
            }
        }

        return code;
    }

    /**
     * Runs the checks in order and returns the string resource of the first failure: empty new
     * password, empty confirmation, non-ASCII new password, then mismatch. Returns −1 when all
     * pass. Only the new password is tested for ASCII, because a non-ASCII confirmation then fails
     * the equality test. Null arguments throw.
     */
    public static int getPasswordError(String newPassword, String confirmPassword) {
        if (newPassword.equals("")) {
            return R.string.enterprise_enter_new_password;
        } else if (confirmPassword.equals("")) {
            return R.string.enterprise_enter_confirm_new_password;
        } else if (!newPassword.matches("\\A\\p{ASCII}*\\z")) {
            return R.string.enterprise_invalid_input;
        } else if (!newPassword.equals(confirmPassword)) {
            return R.string.enterprise_password_not_match;
        } else {
            return -1;
        }
    }

    /**
     * Does a case-insensitive substring match against Build.MANUFACTURER, so "lge" matches "LGE"
     * and "sony" matches any manufacturer string containing it.
     */
    public static boolean isManufacturer(String manufacturer) {
        String deviceManufacturer = Build.MANUFACTURER.toLowerCase();
        if (deviceManufacturer == null) {
            return false;
        }
        String mfg = manufacturer.toLowerCase();
        if (deviceManufacturer.toLowerCase().contains(mfg)) {
            return true;
        }
        return false;
    }

    public static int getDeviceBrandCode() {
        // 0 for Unknown, 1 for Sony, 2 for LG, 3 for Samsung, 4 for HTC
        if (isManufacturer("htc")) {
            return 4;
        } else if (isManufacturer("lge")) {
            return 2;
        } else if (isManufacturer("samsung")) {
            return 3;
        } else if (isManufacturer("sony") || isManufacturer("ericsson")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the list itself when it has 20 items or fewer. Otherwise it returns a subList view
     * of indexes 0–19 that stays backed by stockId, so structurally changing stockId afterwards
     * invalidates the view.
     */
    public static List<Integer> takeFirstTwenty(ArrayList<Integer> stockId) {
        List<Integer> stockIdCheck = null;

        int WARRANT_FUNCTION_LIMIT = 20;
        if (stockId.size() <= WARRANT_FUNCTION_LIMIT) {
            stockIdCheck = stockId;
        } else {
            stockIdCheck = stockId.subList(0, WARRANT_FUNCTION_LIMIT);
        }

        return stockIdCheck;
    }

    /**
     * The counterpart of takeFirstTwenty: for 25 ids it returns a view of the last 5, and it
     * returns null when there are 20 or fewer.
     */
    public static List<Integer> getItemsAfterFirst20(ArrayList<Integer> stockId) {
        List<Integer> stockIdCheck = null;

        int WARRANT_FUNCTION_LIMIT = 20;
        if (stockId.size() > WARRANT_FUNCTION_LIMIT) {
            stockIdCheck = stockId.subList(WARRANT_FUNCTION_LIMIT, stockId.size());
        }

        return stockIdCheck;
    }

    /**
     * Builds a cancelable dialog but does not show it; the caller must call show(). The other
     * dialog builders below follow the same pattern and differ only in title, icon and button
     * count.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message, int icon, String text, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(text, positiveButtonListener);
        dialog = builder.create();

        return dialog;
    }

    public static AlertDialog createTwoButtonAlertDialog(Context context, String title, String message, int icon, String positiveButtonName, DialogInterface.OnClickListener positiveButtonListener, String negativeButtonName, DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setIcon(icon);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(positiveButtonName, positiveButtonListener);
        builder.setNegativeButton(negativeButtonName, negativeButtonListener);
        dialog = builder.create();

        return dialog;
    }

    public static AlertDialog createMessageDialog(Context context, String message, String text, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(text, positiveButtonListener);
        dialog = builder.create();

        return dialog;
    }

    public static AlertDialog createTwoButtonMessageDialog(Context context, String message, String positiveButtonName, DialogInterface.OnClickListener positiveButtonListener, String negativeButtonName, DialogInterface.OnClickListener negativeButtonListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(positiveButtonName, positiveButtonListener);
        builder.setNegativeButton(negativeButtonName, negativeButtonListener);
        dialog = builder.create();

        return dialog;
    }

    public static AlertDialog createAlertIconDialog(Context context, String title, String message, String text, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        // Uses the platform's built-in alert icon instead of a caller-supplied resource id.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(text, positiveButtonListener);
        dialog = builder.create();

        return dialog;
    }

    public static boolean textFitsWidth(TextView v, String s, int width) {
        // Measures the string in pixels with the view's own Paint, so the current text size and
        // typeface count. The result is compared inclusively against width.
        Paint paint = v.getPaint();
        return paint.measureText(s) <= width;
    }

    public static String formatNumber(double number, String format) {
        String rtn;
        DecimalFormat df = new DecimalFormat(format);
        // Adds 1e-8 before formatting because DecimalFormat defaults to HALF_EVEN. For example,
        // 0.125 with "0.00" would give 0.12, but 0.12500001 gives 0.13. Negative values move
        // toward zero instead: −0.125 gives −0.12.
        rtn = df.format(number + 0.00000001);

        return rtn;
    }

    public static String formatNumberString(String number, String format) {
        // Unparsable or null text formats as 0.
        return formatNumber(parseDoubleOrZero(number), format);
    }

    public static String formatNumberRoundDown(String number, String format) {
        DecimalFormat df = new DecimalFormat(format);
        // DOWN truncates toward zero, so 1.99 with "0" gives "1". The 1e-8 nudge lifts values
        // whose binary form sits just under the written decimal.
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(parseDoubleOrZero(number) + 0.00000001);
    }

    /**
     * Moves number to a neighbouring multiple of step. A non-multiple is cut toward zero and then
     * optionally raised by one step. An exact multiple moves a full step either way. Example with
     * step 0.05: 10.23 gives 10.20 down and 10.25 up, while 10.25 gives 10.20 down and 10.30 up.
     */
    public static double roundToStep(double number, double step, boolean isUp) {
        BigDecimal bNumber;
        BigDecimal bStep;
        BigDecimal mod;
        int compareToZero;
        double remainder;
        double returnValue = number;

        compareToZero = Double.compare(0, step);
        // A zero, NaN or infinite step, or a NaN or infinite number, returns number unchanged.
        if (compareToZero != 0 && !Double.isNaN(step) && !Double.isInfinite(step)) {
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.05
                // stays exactly 0.05 and the remainder carries no binary error.
                bNumber = BigDecimal.valueOf(number);
                bStep = BigDecimal.valueOf(step);
                // BigDecimal remainder takes the sign of the dividend, so for −10.23 the base is
                // −10.20, "down" returns −10.20, and "up" returns −10.15.
                mod = bNumber.remainder(bStep);
                remainder = mod.doubleValue();
                if (remainder != 0) {
                    bNumber = bNumber.subtract(mod);
                    if (!isUp) {
                        returnValue = bNumber.doubleValue();
                    } else {
                        bNumber = bNumber.add(bStep);
                        returnValue = bNumber.doubleValue();
                    }
                } else {
                    if (!isUp) {
                        bNumber = bNumber.subtract(bStep);
                        returnValue = bNumber.doubleValue();
                    } else {
                        bNumber = bNumber.add(bStep);
                        returnValue = bNumber.doubleValue();
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Writes two uppercase hex chars per byte, high nibble first. The masks drop sign extension,
     * so byte −1 becomes "FF". Null input gives null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F)));
        }

        return sb.toString();
    }

    public static int getDecimalPlaces(double price) {
        // Returns 2 decimal places when the absolute value is at least 100, otherwise 3.
        return (price >= 100 || price <= -100) ? 2 : 3;
    }

    public static int getDecimalPlacesByMagnitude(double price) {
        // Adds a third tier of 0 decimals at an absolute value of 1000 or more. formatDefault and
        // formatNumberAutoDigits use this table.
        return (price >= 1000 || price <= -1000) ? 0 : ((price >= 100 || price <= -100) ? 2 : 3);
    }

    /**
     * Suffixes are matched case-sensitively and only at the end, so "1.5M" gives 1500000. Commas
     * are stripped only from unsuffixed text, so "1,200K" fails to parse. Any failure, including
     * null, gives 0. The float result holds about 7 significant digits.
     */
    public static float parseAbbreviatedNumber(String stringNumber) {
        float numberValue = 0;

        try {
            if (stringNumber.endsWith("M")) {
                numberValue = Float.parseFloat(stringNumber.replace("M", "")) * 1000000;
            } else if (stringNumber.endsWith("B")) {
                numberValue = Float.parseFloat(stringNumber.replace("B", "")) * 1000000000;
            } else if (stringNumber.endsWith("K")) {
                numberValue = Float.parseFloat(stringNumber.replace("K", "")) * 1000;
            } else {
                numberValue = Float.parseFloat(stringNumber.replaceAll(",", ""));
            }
        } catch (Exception e) {
        }

        return numberValue;
    }

    public static Float parseFormattedFloat(String stringNumber) {
        // Strips commas, percent signs, plus signs and outer whitespace, so "+1,234.5%" gives
        // 1234.5. Unparsable text gives NaN. A null argument throws before reaching the try block.
        String cleaned = stringNumber.replaceAll(",", "").replaceAll("%", "").replace("+", "").trim();
        try {
            return Float.parseFloat(cleaned);
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    public static String formatLargeNumber(double number, boolean showPlus, int roundPoint, Context c) {
        String tempStringNumber;
        double tempNumber;

        // English units (billion, million, thousand) apply only when the configured locale equals
        // Locale.ENGLISH, as setAppLocale sets it. Any other locale uses the Chinese units yi
        // (1e8), qianwan (1e7), baiwan (1e6), wan (1e4) and qian (1e3).
        if (!c.getResources().getConfiguration().locale.equals(Locale.ENGLISH)) {
            // Each tier divides and takes the first quotient of at least 1. Example: 123456789
            // with roundPoint 2 gives 1.23456789, so the result is "1.23" plus the yi string.
            // Negative numbers never reach a unit and fall through to plain formatting.
            tempNumber = number / 100000000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.yi);
                return tempStringNumber;
            }

            tempNumber = number / 10000000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.qianwan);
                return tempStringNumber;
            }

            tempNumber = number / 1000000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.baiwan);
                return tempStringNumber;
            }

            tempNumber = number / 10000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.wan);
                return tempStringNumber;
            }

            tempNumber = number / 1000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.qian);
                return tempStringNumber;
            }
        } else {
            tempNumber = number / 1000000000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.billion);
                return tempStringNumber;
            }

            tempNumber = number / 1000000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.million);
                return tempStringNumber;
            }

            tempNumber = number / 1000;
            if (tempNumber >= 1) {
                tempStringNumber = formatSigned(tempNumber, showPlus, roundPoint)
                        + c.getString(R.string.thousand);
                return tempStringNumber;
            }
        }

        tempStringNumber = formatSigned(number, showPlus, roundPoint);
        return tempStringNumber;
    }

    /**
     * Compares dates as strings, so the result is chronological only for fixed-width, year-first
     * formats such as yyyy-MM-dd. Null dates are skipped, and an empty list gives "".
     */
    public static String findLatestDate(List<StockBean> list) {
        String latestDate = "";

        Iterator<StockBean> it = list.iterator();
        while (it.hasNext()) {
            StockBean stockFilingBean = it.next();
            String newsDate = stockFilingBean.getDate();
            if (newsDate == null) {
                continue;
            }

            if (newsDate.compareTo(latestDate) > 0) {
                latestDate = newsDate;
            }
        }

        return latestDate;
    }

    /**
     * Uses lenient parsing under the default SimpleDateFormat settings. On a ParseException the
     * input string is returned unchanged.
     */
    public static String reformatDate(String str, String inputDateFormat, String outputDateFormat) {
        SimpleDateFormat newsDateFormat = new SimpleDateFormat(inputDateFormat);
        SimpleDateFormat outputSdf = new SimpleDateFormat(outputDateFormat);

        try {
            Date oldDate = newsDateFormat.parse(str);
            str = outputSdf.format(oldDate);
        } catch (ParseException e) {
        }

        return str;
    }

    public static String unescapeHtml(String str) {
        if (str != null) {
            str = str.replaceAll("&gt;", ">");
            str = str.replaceAll("&lt;", "<");
            // &amp; is replaced last, so an escaped entity like "&amp;lt;" becomes "&lt;" rather
            // than "<".
            str = str.replaceAll("&amp;", "&");
        }
        return str;
    }

    /**
     * Scans LookupTables.codeGroups row by row and stops at the first match. groupOrIndex 0
     * returns the row index, and any other value returns the column. An absent code also returns
     * 0, which looks the same as a match at index 0.
     */
    public static int findCodeGroupIndex(int code, int groupOrIndex) {
        int index = 0;

        array1Loop:
        for (int i = 0; i < LookupTables.codeGroups.length; i++) {
            for (int j = 0; j < LookupTables.codeGroups[i].length; j++) {
                if (code == LookupTables.codeGroups[i][j]) {
                    if (groupOrIndex == 0) {
                        index = i;
                    } else {
                        index = j;
                    }
                    break array1Loop;
                }
            }
        }

        return index;
    }

    /**
     * Returns the first matching position in LookupTables.codeList. An absent code gives 0, the
     * same as a match at the first slot.
     */
    public static int indexOfCodeInList(int code) {
        int index = 0;

        for (int i = 0; i < LookupTables.codeList.length; i++) {
            if (code == LookupTables.codeList[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Uses the same first-match rule against LookupTables.codeTable, with absent codes mapped to
     * 0.
     */
    public static int indexOfCodeInTable(int code) {
        int index = 0;

        for (int i = 0; i < LookupTables.codeTable.length; i++) {
            if (code == LookupTables.codeTable[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns 1 when b is greater than the view's number, −1 when it is smaller, and 0 when they
     * are equal or either side fails to parse. This order is the reverse of a compareTo(view, b).
     */
    public static int compareViewValue(TextView viewA, String b) {
        try {
            float a = Float.parseFloat(viewA.getText().toString());
            float c = Float.parseFloat(b);
            if (c > a) {
                return 1;
            } else if (c < a) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same sign rule as compareViewValue: 1 means b is greater than a. Any parse failure gives 0.
     */
    public static int compareFloats(String a, String b) {
        try {
            float fa = Float.parseFloat(a);
            float fb = Float.parseFloat(b);
            if (fb > fa) {
                return 1;
            } else if (fb < fa) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Returns true as soon as any network, active or not, is in the CONNECTED state.
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String fetchUrl(MWinner app, String url) throws IOException {
        // Decodes the response as UTF-8.
        return fetchUrlWithEncoding(app, url, false);
    }

    public static String md5Hex(String message) {
        byte[] hash = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android. The result is
            // 32 uppercase hex chars, or null if the digest cannot be created.
            md5.update(message.getBytes());
            hash = md5.digest();
        } catch (Exception e) {
            hash = null;
        }
        return toHexString(hash);
    }

    public static String sha1Hex(String message) {
        byte[] hash = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Uses the same charset rule as md5Hex and produces 40 uppercase hex chars.
            // buildSignedParams takes the first 8 of them.
            sha1.update(message.getBytes());
            hash = sha1.digest();
        } catch (Exception e) {
            hash = null;
        }
        return toHexString(hash);
    }

    public static String urlEncode(String value, String encoding) throws UnsupportedEncodingException {
        // Form-style encoding, so a space becomes "+". The encoding name must be supported or
        // UnsupportedEncodingException is thrown.
        return URLEncoder.encode(value, encoding);
    }

    public static String urlDecode(String value, String encoding) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, encoding);
    }

    // Returns "wifi" on a Wi-Fi connection, else the network's extra info (e.g. APN name)
    public static String getNetworkExtraInfo(Context c) {

        // The default "wifi" is kept only when the active network's type name is wifi. No active
        // network, or any exception, gives "". A null extra info gives "".
        String strNetType = "wifi";
        String strNetExtraInfo = "";
        try {
            ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null) {
                if (!info.getTypeName().toLowerCase().equals("wifi")) {
                    strNetType = info.getExtraInfo();
                    if (strNetType == null) {
                        strNetType = "";
                    }
                }
                strNetExtraInfo = strNetType;
            }
        } catch (Exception ex) {
        }
        return strNetExtraInfo;
    }

    /**
     * Fetches the spread table URL and stores it as one row: each "|"-separated token becomes a
     * cell, with ';' turned into a tab. For example, "a;b|c" gives the row ["a\tb", "c"]. Any
     * failure, including the cast of the factory's type-506 response to AccountInfo, returns null.
     */
    public static AccountInfo requestSpreadTable(MWinner app) {
        try {
            QueryRequest response = ResponseFactory.getInstance().createResponse((short) 506);
            String text = fetchUrl(app, SessionKeys.getSpreadTableUrl());
            Tokenizer tokenizer = StringSplitter.split(text, "|");
            // The zero-length row is replaced at once by one sized to the token count, so no cell
            // is left unset.
            Object[][] rows = new Object[1][0];
            rows[0] = new Object[tokenizer.countTokens()];
            for (int j = 0; tokenizer.hasMoreTokens(); j++) {
                String token = tokenizer.nextToken();
                rows[0][j] = token.replace(";", "\t");
            }

            response.setData(rows);
            return (AccountInfo) response;
        } catch (Exception e) {
            return null;
        }
    }


    public static String fetchUrlWithEncoding(MWinner app, String url, boolean iso) throws IOException {
        String result;
        URL urlObj;
        HttpURLConnection connection;
        StringBuilder buffer;
        BufferedReader reader;
        String line;
        String postBody = null;
        boolean isPost = false;

        // A "post" prefix marks a POST request; the query part becomes the request body
        if (url.startsWith("post")) {
            isPost = true;
            url = url.replaceFirst("post", "");
            postBody = url.substring(url.indexOf("?"));
            url = url.substring(0, url.indexOf("?"));
            if (!TextUtils.isEmpty(postBody)) {
                // Removes every '?' from the body, not only the leading one.
                postBody = postBody.replaceAll("\\?", "");
            }
        }

        buffer = new StringBuilder();
        urlObj = new URL(url);

        connection = (HttpURLConnection) urlObj.openConnection();

        String method = isPost ? "POST" : "GET";
        connection.setRequestMethod(method);
        // Only the connect timeout is set. Reads use the connection's default timeout.
        connection.setConnectTimeout(8000);
        // gzip is requested here and unwrapped below when the server confirms it in
        // Content-Encoding.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        String ua = System.getProperty("http.agent");
        // Sends the platform's standard http.agent string, so requests identify as the device's
        // default client.
        connection.setRequestProperty("User-agent", ua);

        try {
        if (isPost) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);

            // The body is written in the default charset. Closing the writer completes the request
            // before getResponseCode is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            writer.write(postBody);
            writer.flush();
            writer.close();
        } else {
            connection.connect();
        }

            int responseCode = connection.getResponseCode();
            InputStream is;
            // A non-200 response that still has an error stream is read and returned as text. Only
            // a non-200 with no body throws.
            if (responseCode != 200 && connection.getErrorStream() == null) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                is = new GZIPInputStream(responseCode == 200 ? connection.getInputStream() : connection.getErrorStream());
            } else {
                is = responseCode == 200 ? connection.getInputStream() : connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(is, iso ? "ISO-8859-1" : "UTF-8"));
            // getURL reflects any redirect followed while fetching the response, so comparing
            // hosts rejects a redirect to another host. A same-host redirect passes.
            if (!urlObj.getHost().equals(connection.getURL().getHost())) {
                throw new IOException("Connection redirected.");
            }

            while ((line = reader.readLine()) != null) {
                // Joins lines with '\n'. The trailing newline is trimmed off the result below.
                buffer.append(line).append('\n');
            }

            try {
                List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                String domain = urlObj.getProtocol() + "://" + urlObj.getHost() + (urlObj.getPort() != -1 ? (":" + urlObj.getPort()) : "");
                if (cookies != null) {
                    for (String item : cookies) {
                        CookieManager.getInstance().setCookie(domain, item);
                    }

                    CookieSyncManager.getInstance().sync();
                }
            } catch (Exception e) {
            }

            result = buffer.toString().trim();
        } finally {
            // Runs on success and on every thrown IOException, releasing the connection on all
            // paths.
            connection.disconnect();
        }

        return result;
    }

    /**
     * Any non-integer text, such as "12.5", and null give 0.
     */
    public static int parseIntOrZero(String stringNumber) {
        int number = 0;

        try {
            number = Integer.parseInt(stringNumber);
        } catch (Exception e) {
        }

        return number;
    }

    public static double parseDoubleOrZero(String stringNumber) {
        double number = 0;

        try {
            // Accepts anything Double.parseDouble accepts, including "1.0E7". Null or bad text
            // gives 0.
            number = Double.parseDouble(stringNumber);
        } catch (Exception e) {
        }

        return number;
    }

    public static double parseDoubleOrNaN(String stringNumber) {
        return parseDoubleOr(stringNumber, Double.NaN);
    }

    /**
     * Returns the supplied default on any failure. parseDoubleOrNaN uses NaN so that callers can
     * tell "0" apart from unparsable text.
     */
    public static double parseDoubleOr(String stringNumber, double defaultValue) {
        double number = defaultValue;

        try {
            number = Double.parseDouble(stringNumber);
        } catch (Exception e) {
        }

        return number;
    }

    public static String formatDouble(String stringNumber) {
        // Unlike the OrZero parsers, this throws NumberFormatException on non-numeric text and
        // NullPointerException on null.
        return formatWith(DecimalFormats.DEFAULT_FORMAT, stringNumber);
    }

    public static String formatWith(DecimalFormat decimalFormat, String stringNumber) {
        return decimalFormat.format(Double.parseDouble(stringNumber));
    }

    public static String formatDefault(double price) {
        // Turns grouping on and picks digits by magnitude: 1234.5 gives "1,235", and 12.3456 gives
        // "12.346".
        return formatNumberAutoDigits(price, false, 1, true, getDecimalPlacesByMagnitude(price), false, 0, 0, "");
    }

    public static String formatNumberWithOptions(double price, int minIntegerDigits, boolean showComma, int decimalPlaces) {
        return formatNumberAutoDigits(price, false, minIntegerDigits, showComma, decimalPlaces, false, 0, 0, "");
    }

    public static String formatSigned(double price, boolean showPlus, int decimalPlaces) {
        return formatNumberAutoDigits(price, showPlus, 1, false, decimalPlaces, false, 0, 0, "");
    }

    public static String formatWithDecimals(double price, int decimalPlaces) {
        return formatNumberAutoDigits(price, false, 1, false, decimalPlaces, false, 0, 0, "");
    }

    // decimalPlaces -1: digits by magnitude; -2: up to the magnitude's digits, none required
    public static String formatNumberAutoDigits(double price, boolean showPlus, int minIntegerDigits, boolean showComma, int decimalPlaces, boolean checkRange, double rangeX, double rangeY, String strWithinRange) {
        int n;
        int maxDigits;
        if (decimalPlaces < 0) {
            maxDigits = getDecimalPlacesByMagnitude(price);
        } else {
            maxDigits = decimalPlaces;
        }

        if (decimalPlaces == -2) {
            n = 0;
        } else if (decimalPlaces == -1) {
            n = maxDigits;
        } else {
            n = decimalPlaces;
        }

        return formatNumberCore(price, showPlus, minIntegerDigits, showComma, n, maxDigits, checkRange, rangeX, rangeY, strWithinRange);
    }

    public static String formatNumberCore(double price, boolean showPlus, int minIntegerDigits, boolean showComma, int minFractionDigits, int maxFractionDigits, boolean checkRange, double rangeX, double rangeY, String strWithinRange) {
        // Uses Locale.US so the decimal point and grouping comma do not change with the app or
        // device locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(showComma);
        nf.setMinimumIntegerDigits(minIntegerDigits);
        nf.setMinimumFractionDigits(minFractionDigits);
        nf.setMaximumFractionDigits(maxFractionDigits);

        // Narrowing to float keeps only about 7 significant digits, so 123456789.0 becomes
        // 123456792.
        price = (float) price;

        // Math.round rounds halves up before NumberFormat's HALF_EVEN sees the value. Example:
        // 0.125 with 2 digits becomes 12.5, rounds to 13, and gives 0.13. Negative halves go
        // toward positive infinity, so −0.125 gives −0.12.
        price = Math.round(price * Math.pow(10, maxFractionDigits)) / Math.pow(10, maxFractionDigits);

        // The range check runs on the rounded value, and the bounds may be given in either order.
        // The plus sign is added only for values above zero.
        if (checkRange && price >= Math.min(rangeX, rangeY) && price <= Math.max(rangeX, rangeY)) {
            return strWithinRange;
        }
        return (showPlus && price > 0 ? "+" : "") + nf.format(price);
    }

    public static String formatNonZero(String stringNumber) {
        // Empty text, "0", and any value that parses to zero (such as "0.00") give "". Unparsable
        // text parses to NaN, reaches formatByMagnitude, and throws there.
        if (TextUtils.isEmpty(stringNumber) || "0".equals(stringNumber) || Double.compare(parseDoubleOrNaN(stringNumber), 0) == 0) {
            return "";
        }
        return formatByMagnitude(stringNumber);
    }

    /**
     * Truncates according to magnitude. At 1000 or more it keeps one decimal, so 1234.56 gives
     * "1234.5". From 100 to 999 it keeps two. Below that it keeps three, so 12.34567 gives
     * "12.345". Empty text gives "".
     */
    public static String formatByMagnitude(String stringNumber) {
        if (stringNumber.isEmpty()) return "";

        double parsedNumber = Double.parseDouble(stringNumber);
        String rtn;
        if (parsedNumber >= 1000 || parsedNumber <= -1000) {
            rtn = formatNumberRoundDown("" + parsedNumber, "#.0");
        } else if ((parsedNumber >= 100 && parsedNumber < 1000) || (parsedNumber <= -100 && parsedNumber > -1000)) {
            rtn = formatNumberRoundDown("" + parsedNumber, "0.00");
        } else if (parsedNumber < 100 || parsedNumber > -100) {
            rtn = formatNumberRoundDown("" + parsedNumber, "0.000");
        } else {
            rtn = stringNumber;
        }
        return rtn;
    }

    /**
     * languageCode 0 uses billion, million and thousand. Any other code uses yi, baiwan, wan and
     * qian, without the qianwan tier that formatLargeNumber has. Example: 0, 2500000 and "0.00"
     * give "2.50" plus the million string.
     */
    public static String formatLocalizedNumber(int languageCode, double value, String outputFormat, Context c) {
        if (languageCode == 0) {
            double temp = value / 1000000000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.billion);
            }

            temp = value / 1000000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.million);
            }

            temp = value / 1000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.thousand);
            }
        } else {
            double temp = value / 100000000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.yi);
            }

            temp = value / 1000000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.baiwan);
            }

            temp = value / 10000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.wan);
            }

            temp = value / 1000;
            if (temp >= 1) {
                return formatNumberString("" + temp, outputFormat) + c.getString(R.string.qian);
            }
        }

        return formatNumberString("" + value, outputFormat);
    }

    /**
     * Uses the same ISO-8859-1 byte round trip as toUtf8, decoding as GB2312. Blank input is
     * returned as is, and failure gives null.
     */
    public static String toGb2312(String input) {
        if (input == null || input.trim().equals("")) {
            return input;
        }
        String result = null;
        try {
            byte[] byData = input.getBytes("ISO-8859-1");
            result = new String(byData, "GB2312");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the same round trip, decoding the bytes as BIG5.
     */
    public static String toBig5(String input) {
        if (input == null || input.trim().equals("")) {
            return input;
        }
        String result = null;
        try {
            byte[] byData = input.getBytes("ISO-8859-1");
            result = new String(byData, "BIG5");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * When the sizes match, input is appended as is and assumed to be in ids order. Otherwise
     * output gets one bean per id, in ids order: the first input bean whose getStockId parses to
     * that id, or a new StockBean carrying only the id. A non-numeric stock id throws
     * NumberFormatException.
     */
    public static void mergeByIds(List<StockBean> output, List<Integer> ids, List<?> input) {
        if (input == null || input.size() <= 0) {
            return;
        }

        if (ids.size() == input.size()) {
            output.addAll((List<StockBean>) input);
        } else {
            for (int i = 0; i < ids.size(); i++) {
                StockBean nextItem = null;
                int stockId = ids.get(i);
                for (int j = 0; j < input.size(); j++) {
                    if (stockId == Integer.parseInt(((StockBean) input.get(j)).getStockId())) {
                        nextItem = (StockBean) input.get(j);
                        break;
                    }
                }

                if (nextItem == null) {
                    nextItem = new StockBean();
                    nextItem.setStockId("" + stockId);
                }
                output.add(nextItem);
            }
        }
    }

    public static String abbreviateVolume(String capitalStr) {
        double capital = parseDoubleOrZero(capitalStr);
        double billion = capital / 1000000000;
        // The tests are strictly greater than 1, so exactly 1000000 falls through to "1000K".
        // 2500000 gives "2.5M". Values of 1000 or less, including unparsable text, return the
        // original string.
        if (billion > 1) {
            return formatNumber(billion, "0.###") + "B";
        }

        double million = capital / 1000000;
        if (million > 1) {
            return formatNumber(million, "0.###") + "M";
        }

        double thousand = capital / 1000;
        if (thousand > 1) {
            return formatNumber(thousand, "0.#") + "K";
        }

        return capitalStr;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address in enumeration order, which may be IPv6. A
            // SocketException, or no such address, gives null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }

        return null;
    }

    public static String buildLayoutKey(Application app, int language, boolean separatorInPortrait, boolean portraitSuffix, boolean separatorInLandscape) {
        // app must be an MWinner or the cast throws. language indexes LookupTables.layoutNames
        // directly, so it must be within that array.
        MWinner application = (MWinner) app;

        String key = LookupTables.layoutNames[language];
        if (application.isRealTime()) {
            key += "_rt";
            // In real-time mode both separators are forced on. Example: portrait with
            // portraitSuffix gives name + "_rt_port".
            separatorInPortrait = separatorInLandscape = true;
        }

        if (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (separatorInPortrait) {
                key += "_";
            }
            if (portraitSuffix) {
                key += "port";
            }
        } else {
            if (separatorInLandscape) {
                key += "_";
            }
            // In landscape "land" is always appended. In portrait, "port" is appended only when
            // portraitSuffix is true.
            key += "land";
        }

        return key;
    }

    public static void applyTheme(Activity context, int themeCode) {
        switch (themeCode) {
            case 0:
            case 1:
                // setTheme must be called before the activity inflates its views to take effect.
                // Codes other than 0 and 1 leave the theme unchanged.
                context.setTheme(themeCode == 0 ? R.style.Theme_Default : R.style.Theme_Dark);
                break;
        }
    }

    public static void noOpHook(Context context, String pageName) {

    }

    public static void startActivityClass(Activity parent, Class<?> cls, boolean disableTransition) {
        startActivityWithBundle(parent, cls, disableTransition, null);
    }

    public static void startActivityWithBundle(Activity parent, Class<?> cls, boolean disableTransition, Bundle bData) {
        Intent intent = new Intent(parent, cls);
        if (bData != null) {
            intent.putExtra("bundle", bData);
        }

        parent.startActivity(intent);
        if (!disableTransition) {
            parent.overridePendingTransition(0, 0);
        }
    }

    public static void startSwitchActivity(Activity parent, int mainMenu, boolean disableTransition) {
        startSwitchMainMenu(parent, mainMenu, disableTransition, null);
    }

    public static void startSwitchHomeMenu(Activity parent) {
        Intent intent = new Intent(parent, SwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bData = new Bundle();
        // main_menu 100 asks SwitchActivity for the home menu. The transition is always suppressed
        // here, whatever the caller's setting.
        bData.putInt("main_menu", 100);
        intent.putExtra("bundle", bData);
        parent.startActivity(intent);
        parent.overridePendingTransition(0, 0);
    }

    public static void broadcastLatestCode(Context context, String code) {
        // This is an implicit broadcast, so only receivers registered for this action receive the
        // code, under the "symbol" extra.
        Intent intent = new Intent("com.valletro.fcfl.action.PASS_LATEST_CODE");
        intent.putExtra("symbol", code);
        context.sendBroadcast(intent);
    }

    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    // Signature: first 8 hex digits of SHA-1 over user name, salt and GMT+8 timestamp
    @SuppressLint("SimpleDateFormat")
    public static String buildSignedParams(String username) {
        String paramU = "&u=" + username;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(compactDateTimeFormat);
        // The time is taken from getServerTime and always formatted in GMT+8, so the timestamp
        // does not depend on the device's zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String paramT = "&t=" + simpleDateFormat.format(new Date(getServerTime()));
        // substring(3) drops "&t=" and leaves the 14-digit timestamp, so the hash covers username,
        // then the fixed salt, then that timestamp. The hex from sha1Hex is already uppercase.
        String paramD = "&d=" + sha1Hex(username + "SIGNING_SALT_PLACEHOLDER" + paramT.substring(3)).substring(0, 8).toUpperCase();

        return paramU + paramT + paramD;
    }

    public static Calendar parseCalendar(String stringDate) {
        String inputDateFormat = "dd/MM/yyyy";
        // Expects day/month/year with slashes, parsed leniently. A parse failure prints the trace
        // and returns null, so callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat(inputDateFormat);
        Date dateDate = null;
        try {
            dateDate = sdf.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(dateDate);

        return dateCal;
    }

    public static String formatAmountWithUnit(int languageCode, String value, Context c) {
        if (value.isEmpty()) return "";

        double amount = Double.parseDouble(value);
        // Negated so that NaN, as well as negatives, returns "". Non-numeric text throws at
        // parseDouble above.
        if (!(amount >= 0)) return "";

        double temp = amount / 1000000000;
        // Truncates to at most 3 decimals per unit. Example: "1234567" gives 1.234567, so the
        // result is "1.234" plus the million string. Amounts from 100 to 999 keep up to 2 decimals
        // without a unit, and smaller ones keep up to 3 with a leading zero.
        if (temp >= 1) {
            return formatNumberRoundDown("" + temp, "#.###") + c.getString(R.string.billion);
        }

        temp = amount / 1000000;
        if (temp >= 1) {
            return formatNumberRoundDown("" + temp, "#.###") + c.getString(R.string.million);
        }

        temp = amount / 1000;
        if (temp >= 1) {
            return formatNumberRoundDown("" + temp, "#.###") + c.getString(R.string.thousand);
        }

        temp = amount / 100;
        if (temp >= 1) {
            return formatNumberRoundDown("" + amount, "#.##");
        }

        return formatNumberRoundDown("" + amount, "0.###");
    }

    // The attributes of a trading login: "name=value" pairs separated by ';'
    public static Map<String, String> parseAttributes(String data) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (String pair : data.split(";")) {
            int equals = pair.indexOf('=');
            // Pieces without '=' or starting with '=' are skipped. A value may itself contain '='
            // because the split is at the first one. Names and values are trimmed, and a later
            // duplicate name overwrites an earlier one. Example: "a=1; b = x=y ;c" gives {a=1,
            // b=x=y}.
            if (equals > 0) {
                attributes.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return attributes;
    }
}
