/*
 * Calls AppUtils' static helpers directly under Robolectric and checks their exact outputs on
 * fixed inputs, one test per kind of helper: number and amount formatting, text parsing, price
 * rounding, dates, hashes with the signed query string, HTTP error replies, and list merging. Two
 * tests change shared static state and put it back. The signing test shifts
 * AppUtils.serverTimeOffset and restores it to 0 in a finally block. The formatting test switches
 * the app language with setAppLocale and ends on language 0. The HTTP test starts a JDK HttpServer
 * on a free loopback port and stops it in finally.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.TextView;

import app.util.bean.StockBean;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppUtils' public helpers that the screens do not reach yet, grouped by kind. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Most expected strings also show the rounding rule, so a change from truncating to rounding,
     * or the reverse, fails here.
     */
    @Test
    public void numbersAndAmountsAreFormatted() {
        // The context is passed to the amount and unit helpers, and setAppLocale changes its
        // language for formatLargeNumber below.
        Context c = RuntimeEnvironment.getApplication();
        // The pattern is a DecimalFormat-style pattern, so 1234.5 gets a grouping comma and is
        // padded to two decimals.
        assertEquals("1,234.50", AppUtils.formatNumber(1234.5, "#,##0.00"));
        // The input is a string and the extra digit is cut, not rounded: 1.239 gives 1.23 rather
        // than 1.24.
        assertEquals("1.23", AppUtils.formatNumberRoundDown("1.239", "0.00"));
        // Above a thousand no decimals remain and the half rounds up, 1234.5 becoming 1,235; at
        // 12.3456 three decimals are kept with rounding, giving 12.346.
        assertEquals("1,235", AppUtils.formatDefault(1234.5));
        assertEquals("12.346", AppUtils.formatDefault(12.3456));
        // 12.5 comes back with an explicit plus sign and one decimal.
        assertEquals("+12.5", AppUtils.formatNumberAutoDigits(12.5, true, 1, false, -2, false, 0, 0, ""));
        // The last argument fixes the decimals, so -1.5 is padded to -1.50.
        assertEquals("-1.50", AppUtils.formatSigned(-1.5, true, 2));
        // 0.001 lies inside the range -0.005 to 0.005 given by the seventh and eighth arguments,
        // and the call returns the last argument "-" instead of a number.
        assertEquals("-", AppUtils.formatNumberAutoDigits(0.001, false, 1, false, 2, true, -0.005, 0.005, "-"));
        // two decimals from 100 up to 1000, as getDecimalPlacesByMagnitude gives
        assertEquals("999.50", AppUtils.formatByMagnitude("999.5"));
        // Below 100, three decimals are kept by cutting: 12.3456 gives 12.345, unlike
        // formatDefault's 12.346 above.
        assertEquals("12.345", AppUtils.formatByMagnitude("12.3456"));
        // From 1000 up one decimal is kept, again cut (-1234.56 to -1234.5), with the sign kept
        // and no grouping comma.
        assertEquals("-1234.5", AppUtils.formatByMagnitude("-1234.56"));
        // A zero value formats to the empty string, so a zero cell shows blank.
        assertEquals("", AppUtils.formatNonZero("0.0"));
        // Volumes abbreviate with B for thousand millions and M for millions, one decimal here;
        // 999 stays as it is.
        assertEquals("3.5B", AppUtils.abbreviateVolume("3500000000"));
        assertEquals("2.5M", AppUtils.abbreviateVolume("2500000"));
        assertEquals("999", AppUtils.abbreviateVolume("999"));
        // From a million up the amount is shown in M with three cut decimals: 1234567 gives 1.234,
        // not 1.235.
        assertEquals("1.234M", AppUtils.formatAmountWithUnit(0, "1234567", c));
        // Below a million two decimals are kept by cutting (150.456 to 150.45), and a negative
        // amount gives an empty string.
        assertEquals("150.45", AppUtils.formatAmountWithUnit(0, "150.456", c));
        assertEquals("", AppUtils.formatAmountWithUnit(0, "-5", c));
        // With first argument 0, 2,500,000 is shown as 2.5M; with 2, the value is written as a
        // count of 100M units, so 250,000,000 is 2.5×100M.
        assertEquals("2.5M", AppUtils.formatLocalizedNumber(0, 2500000, "0.0", c));
        assertEquals("2.5×100M", AppUtils.formatLocalizedNumber(2, 250000000, "0.0", c));
        // formatLargeNumber takes its language from the context's locale, so the locale is set
        // before each group of calls.
        AppUtils.setAppLocale(c, 0);
        // 1500 gives 1.5K; with the second argument true, 2500 also gets a leading plus.
        assertEquals("1.5K", AppUtils.formatLargeNumber(1500, false, 1, c));
        assertEquals("+2.5K", AppUtils.formatLargeNumber(2500, true, 1, c));
        AppUtils.setAppLocale(c, 2);
        // Under language 2 the unit is ten thousand, so 15000 is 1.5×10K.
        assertEquals("1.5×10K", AppUtils.formatLargeNumber(15000, false, 1, c));
        AppUtils.setAppLocale(c, 0);
        // The text is measured with a fresh TextView's paint: "HSI" fits in 10000 pixels but not
        // in 1.
        assertTrue(AppUtils.textFitsWidth(new TextView(c), "HSI", 10000));
        assertFalse(AppUtils.textFitsWidth(new TextView(c), "HSI", 1));
    }

    @Test
    public void textIsParsed() {
        // M and B suffixes multiply by a million and a thousand million, commas are dropped, and
        // unparseable text gives 0.
        assertEquals(1500000f, AppUtils.parseAbbreviatedNumber("1.5M"), 0);
        assertEquals(2e9f, AppUtils.parseAbbreviatedNumber("2B"), 0);
        assertEquals(1234f, AppUtils.parseAbbreviatedNumber("1,234"), 0);
        assertEquals(0f, AppUtils.parseAbbreviatedNumber("n/a"), 0);
        // Sign, commas and percent sign are stripped; unlike parseAbbreviatedNumber, unparseable
        // text gives NaN rather than 0.
        assertEquals(1234.5f, AppUtils.parseFormattedFloat("+1,234.5%"), 0);
        assertTrue(AppUtils.parseFormattedFloat("n/a").isNaN());
        // A decimal string is not an integer, so it falls back to 0; parseDoubleOr falls back to
        // its second argument.
        assertEquals(0, AppUtils.parseIntOrZero("12.5"));
        assertEquals(7, AppUtils.parseDoubleOr("n/a", 7), 0);
        // The result is reversed from natural order: 1 when the first value is smaller, -1 when it
        // is larger, and 0 if either does not parse.
        assertEquals(1, AppUtils.compareFloats("1", "2"));
        assertEquals(-1, AppUtils.compareFloats("2", "1.5"));
        assertEquals(0, AppUtils.compareFloats("n/a", "1"));
        // The three entities &lt;, &gt; and &amp; are turned back into their characters.
        assertEquals("a <b> & c", AppUtils.unescapeHtml("a &lt;b&gt; &amp; c"));
        // The input holds the BIG5 bytes as one ISO-8859-1 char per byte; toBig5 reads those bytes
        // again as BIG5 and gives back the two original characters.
        assertEquals("騰訊", AppUtils.toBig5(new String("騰訊".getBytes(Charset.forName("BIG5")), StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void pricesRoundToTheNextTickStep() {
        // Off the 0.02 grid, 10.03 goes down to 10.02 or up to 10.04. On the grid, 10.04 still
        // moves a whole step, to 10.02 or 10.06, so the result never equals an input that is
        // already a multiple.
        assertEquals(10.02, AppUtils.roundToStep(10.03, 0.02, false), 0);
        assertEquals(10.04, AppUtils.roundToStep(10.03, 0.02, true), 0);
        assertEquals(10.02, AppUtils.roundToStep(10.04, 0.02, false), 0);
        assertEquals(10.06, AppUtils.roundToStep(10.04, 0.02, true), 0);
        // A step of 0 returns the value unchanged instead of dividing by zero.
        assertEquals(5, AppUtils.roundToStep(5, 0, true), 0);
    }

    @Test
    public void datesAreFormattedParsedAndCounted() {
        // GregorianCalendar months count from 0, and the output is yyyy-MM-dd.
        assertEquals("2024-01-31", AppUtils.formatDate(new GregorianCalendar(2024, Calendar.JANUARY, 31)));
        // Input that does not match the source pattern is returned as it came.
        assertEquals("31/01/2024", AppUtils.reformatDate("20240131", "yyyyMMdd", "dd/MM/yyyy"));
        assertEquals("bad", AppUtils.reformatDate("bad", "yyyyMMdd", "dd/MM/yyyy"));
        // parseCalendar reads dd/MM/yyyy: 29/02/2024 is day 31 + 29 = 60, and an ISO-style date
        // gives null.
        assertEquals(60, AppUtils.parseCalendar("29/02/2024").get(Calendar.DAY_OF_YEAR));
        assertNull(AppUtils.parseCalendar("2024-02-29"));
        // The later date comes first: from 31 Dec 2023 to 1 Jan 2025 is 1 + 366 days of leap 2024
        // = 367. From 28 Feb to 1 Mar 2024 counts the 29th, giving 2, and the reversed order gives
        // 0, not -2.
        assertEquals(367, AppUtils.countDaysBetween(new GregorianCalendar(2025, 0, 1), new GregorianCalendar(2023, 11, 31)));
        assertEquals(2, AppUtils.countDaysBetween(new GregorianCalendar(2024, 2, 1), new GregorianCalendar(2024, 1, 28)));
        assertEquals(0, AppUtils.countDaysBetween(new GregorianCalendar(2024, 1, 28), new GregorianCalendar(2024, 2, 1)));
    }

    @Test
    public void hashesAndTheSignedParameters() {
        // These are the standard MD5 and SHA-1 digests of "abc", in uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.md5Hex("abc"));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", AppUtils.sha1Hex("abc"));
        assertNull(AppUtils.toHexString(null));

        // signed with the server's clock (a day behind here), in Hong Kong time
        AppUtils.serverTimeOffset = -24L * 3600 * 1000;
        // The try and finally put the static offset back even if an assertion fails, so other
        // tests see the plain clock.
        try {
            // The query string is user id, a 14-digit timestamp, and an 8-character uppercase hex
            // digest.
            Matcher signed = Pattern.compile("&u=100001&t=(\\d{14})&d=[0-9A-F]{8}").matcher(AppUtils.buildSignedParams("100001"));
            assertTrue(signed.matches());
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The first eight timestamp digits equal yesterday's date in GMT+8, so the timestamp
            // is the device clock plus serverTimeOffset, written in that zone.
            assertEquals(day.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)), signed.group(1).substring(0, 8));
            // The prefix is 9 + 3 + 14 + 3 = 29 characters, so index 33 leaves the last four hex
            // characters of d. These differ between the two user ids, so the digest covers the
            // user.
            assertNotEquals(AppUtils.buildSignedParams("100001").substring(33), AppUtils.buildSignedParams("100002").substring(33));
        } finally {
            AppUtils.serverTimeOffset = 0;
        }
    }

    @Test
    public void anErrorReplyWithoutABodyIsAnIOException() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            AppUtils.fetchUrl(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            fail("no IOException");
        } catch (IOException e) {
            // fetchUrl turns the error status into an IOException whose message begins with the
            // status.
            assertTrue(e.getMessage().startsWith("HTTP 500"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void listHelpers() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < 25; i++) {
            ids.add(i);
        }
        // With 25 ids the first helper returns items 0 to 19 and the second the remaining five.
        assertEquals(ids.subList(0, 20), AppUtils.takeFirstTwenty(ids));
        assertEquals(Arrays.asList(20, 21, 22, 23, 24), AppUtils.getItemsAfterFirst20(ids));
        ArrayList<Integer> few = new ArrayList<Integer>(ids.subList(0, 20));
        // With exactly twenty items the same list instance comes back, not a copy, and the "after"
        // helper returns null rather than an empty list.
        assertSame(few, AppUtils.takeFirstTwenty(few));
        assertNull(AppUtils.getItemsAfterFirst20(few));

        List<StockBean> merged = new ArrayList<StockBean>();
        StockBean one = bean("1", "2024-03-01");
        StockBean three = bean("3", null);
        // The result follows the order of the id list, 1, 2, 3, not the bean list. The id with no
        // bean (2) gets a new bean carrying only that id, and matched beans are put in as the same
        // instances.
        AppUtils.mergeByIds(merged, Arrays.asList(1, 2, 3), Arrays.asList(three, one));
        assertSame(one, merged.get(0));
        assertEquals("2", merged.get(1).getStockId());
        assertSame(three, merged.get(2));
        // Beans with a null date are skipped, and the later of the two dates wins.
        assertEquals("2024-03-01", AppUtils.findLatestDate(Arrays.asList(bean("5", "2024-01-02"), three, one)));
    }

    /**
     * getDate is overridden in an anonymous subclass, so the test sets a date with only the id
     * setter.
     */
    private static StockBean bean(String id, final String date) {
        StockBean bean = new StockBean() {
            @Override
            public String getDate() {
                return date;
            }
        };
        bean.setStockId(id);
        return bean;
    }
}
