// A stand-in for the quote/logon web server (the *.quoteapp.example URLs), for tests and runs on this
// machine: its data (users, quotes, indices, spread table, texts; loaded from data.txt) and sessions,
// and the answers that QuoteServer sends, computed from them and from the request.
package quote;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/** The quote server's state. One instance per {@link QuoteServer#reset()}. */
final class QuoteBook {

    static final String[] LANGUAGES = {"en", "sc", "tc"};
    /** The language keys of the password-reminder JSON, by language. */
    private static final String[] JSON_LANGUAGES = {"ENG", "CHS", "CHT"};
    /** The salt of a login's signature d (AppUtils.buildSignedParams). */
    private static final String SIGNING_SALT = "SIGNING_SALT_PLACEHOLDER";
    /** Hong Kong time, in which a login's t is written. */
    private static final ZoneOffset HK = ZoneOffset.ofHours(8);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter QUOTE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // "23": 100 quotes follow, 201 no (real-time) session for the sid
    static final String OK = "100";
    static final String NO_SESSION = "201";
    // "13" Error_Code of a refused login (Valid=0); the client treats 011 as "needs activation"
    static final String BAD_USER = "001";
    static final String BAD_SIGNATURE = "002";
    static final String BAD_TIME = "003";
    static final String NOT_ACTIVATED = "011";

    private final Map<String, String> server = new HashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String[]> quotes = new LinkedHashMap<>();
    private final List<String[]> indices = new ArrayList<>();
    private final List<BigDecimal[]> spreads = new ArrayList<>();
    private final Map<String, List<String>> texts = new HashMap<>();
    /** SID -> user id of the open sessions. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    static QuoteBook load() {
        QuoteBook book = new QuoteBook();
        String text;
        try (InputStream in = QuoteBook.class.getResourceAsStream("/quote/data.txt")) {
            if (in == null) {
                throw new IllegalStateException("quote/data.txt is not on the class path");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("quote/data.txt could not be read", e);
        }
        Map<String, String> defaults = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] c = line.split("\\|", -1);
            switch (c[0]) {
                case "server": book.server.putAll(pairs(c)); break;
                case "defaults": defaults.putAll(pairs(c)); break;
                case "user": {
                    Map<String, String> user = new HashMap<>(defaults);
                    user.putAll(pairs(c));
                    book.users.put(user.get("id"), user);
                    break;
                }
                case "quote": book.quotes.put(c[1].toUpperCase(), c); break;
                case "index": book.indices.add(c); break;
                case "spread": book.spreads.add(new BigDecimal[] {
                        new BigDecimal(c[1]), new BigDecimal(c[2]), new BigDecimal(c[3])}); break;
                case "text": book.texts.computeIfAbsent(c[1] + "." + c[2], k -> new ArrayList<>()).add(c[3]); break;
                default: throw new IllegalStateException("quote/data.txt: unknown record " + line);
            }
        }
        return book;
    }

    private static Map<String, String> pairs(String[] cells) {
        Map<String, String> map = new HashMap<>();
        for (int i = 1; i < cells.length; i++) {
            int eq = cells[i].indexOf('=');
            String value = cells[i].substring(eq + 1).trim();
            if (value.matches("today[+-]\\d+")) {
                value = today().plusDays(Long.parseLong(value.substring(5).replace("+", ""))).toString();
            }
            map.put(cells[i].substring(0, eq).trim(), value);
        }
        return map;
    }

    private static LocalDate today() {
        return LocalDate.now(HK);
    }

    static int language(String code) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    // ---- logon: config, "13", "14", "51", password reminder

    /** The login's configuration: Version, and IP, the address the request came from. */
    String config(String ip) {
        return "Version=" + server.get("config") + "&IP=" + ip;
    }

    /** "13": checks the signature d, the time t, the user u and the key k; opens a session. */
    synchronized String login(String u, String k, String t, String d) {
        if (u == null || t == null || d == null || !d.equalsIgnoreCase(signature(u, t))) {
            return refused(BAD_SIGNATURE, "");
        }
        try {
            Instant signed = LocalDateTime.parse(t, STAMP).toInstant(HK);
            if (Math.abs(ChronoUnit.MINUTES.between(signed, Instant.now())) > Long.parseLong(server.get("window"))) {
                return refused(BAD_TIME, "");
            }
        } catch (RuntimeException e) {
            return refused(BAD_TIME, "");
        }
        Map<String, String> user = users.get(u);
        if (user == null || !keyMatches(user, k)) {
            return refused(BAD_USER, "");
        }
        if (!"Y".equals(user.get("active"))) {
            return refused(NOT_ACTIVATED, user.get("email"));
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String sid = hex(bytes);
        sessions.put(sid, u);
        return "Valid=1&MID=" + u + "&SID=" + sid + "&PG=" + user.get("pg")
                + "&LoginChkInt=" + server.get("loginCheck") + "&StrmUpdInt=" + server.get("streamUpdate")
                + "&SoTimeout=" + server.get("soTimeout") + "&TS=" + LocalDateTime.now(HK).format(STAMP)
                + "&Error_Code=&AL=" + user.get("level") + "&Future=" + user.get("future") + "&TenD=" + user.get("tenD");
    }

    private static String refused(String code, String email) {
        return "Valid=0&Error_Code=" + code + "&Email=" + (email == null ? "" : email);
    }

    static String signature(String user, String time) {
        return hex(digest("SHA-1", user + SIGNING_SALT + time)).substring(0, 8);
    }

    /** The key is the MD5 (hex) of the user's password or of the quote password of the trading login. */
    private static boolean keyMatches(Map<String, String> user, String key) {
        return key != null && (key.equalsIgnoreCase(hex(digest("MD5", user.get("password"))))
                || key.equalsIgnoreCase(hex(digest("MD5", user.get("mdfPassword")))));
    }

    /** "14": ends the session. Status 1 when it was open, 0 when there was none. */
    String logout(String sid) {
        return "Status=" + (sid != null && sessions.remove(sid) != null ? 1 : 0);
    }

    /**
     * "51": activates the account and keeps the e-mail address. 1 done, -1 unknown user or wrong
     * key, -2 no usable address (the client's "could not send").
     */
    synchronized String activate(String u, String k, String email) {
        Map<String, String> user = u == null ? null : users.get(u);
        if (user == null || !keyMatches(user, k)) {
            return "-1";
        } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "-2";
        }
        user.put("email", email);
        user.put("active", "Y");
        return "1";
    }

    /** The open session's user of the SID whose level gives real-time quotes, or null. */
    private Map<String, String> realTimeUser(String sid) {
        String id = sid == null ? null : sessions.get(sid);
        Map<String, String> user = id == null ? null : users.get(id);
        return user == null || List.of("0", "1", "4").contains(user.get("level")) ? null : user;
    }

    /** The password reminder (BaseActivity.ReminderTask): its texts by language, from the password's age. */
    String reminder(String u) {
        Map<String, String> user = u == null ? null : users.get(u);
        if (user == null) {
            return null;
        }
        long days = ChronoUnit.DAYS.between(LocalDate.parse(user.get("changed")), today());
        long left = Long.parseLong(server.get("passwordDays")) - days;
        Map<String, String> values = Map.of("days", String.valueOf(days), "left", String.valueOf(left));
        StringBuilder json = new StringBuilder("{");
        String[][] boxes = {{"RemindBox_Describe", left > 0 ? "describe" : "expired"},
                {"RemindBox_Later", "later"}, {"RemindBox_ChangePWD", "change"}};
        for (String[] box : boxes) {
            json.append('"').append(box[0]).append("\":{");
            for (int i = 0; i < LANGUAGES.length; i++) {
                json.append(i == 0 ? "" : ",").append('"').append(JSON_LANGUAGES[i]).append("\":\"")
                        .append(jsonEscape(text(box[1], i, values).get(0))).append('"');
            }
            json.append("},");
        }
        boolean due = left <= Long.parseLong(server.get("remindDays"));
        return json.append("\"Days\":").append(days).append(",\"DaysLeft\":").append(left)
                .append(",\"Remind\":\"").append(due ? 1 : 0).append("\"}").toString();
    }

    // ---- data: server time "59", version "54", spread table, help pages, password rules

    String serverTime() {
        return String.valueOf(Instant.now().getEpochSecond());
    }

    /** "54": the latest version, then the oldest one still supported. */
    String version() {
        return server.get("version") + "|" + server.get("minVersion");
    }

    String spreadTable() {
        StringJoiner bands = new StringJoiner("|");
        for (BigDecimal[] s : spreads) {
            bands.add(s[0].toPlainString() + ";" + s[1].toPlainString() + ";" + s[2].toPlainString());
        }
        return bands.toString();
    }

    String helpPage(int language) {
        List<String> lines = text("help", language, Map.of());
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(new String[] {"en", "zh-Hans", "zh-Hant"}[language])
                .append("\"><head><meta charset=\"utf-8\"><title>").append(htmlEscape(lines.get(0)))
                .append("</title></head>\n<body><h1>").append(htmlEscape(lines.get(0))).append("</h1>\n");
        for (String line : lines.subList(1, lines.size())) {
            html.append("<p>").append(htmlEscape(line)).append("</p>\n");
        }
        return html.append("</body></html>").toString();
    }

    String passwordRules(int language) {
        return String.join("\n", text("password", language, Map.of()));
    }

    private List<String> text(String name, int language, Map<String, String> values) {
        List<String> lines = new ArrayList<>();
        for (String line : texts.getOrDefault(name + "." + LANGUAGES[language], List.of(""))) {
            for (Map<String, String> map : List.of(values, server)) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    line = line.replace("{" + e.getKey() + "}", e.getValue());
                }
            }
            lines.add(line);
        }
        return lines;
    }

    // ---- quotes: indices cache, "2", "23", "57"

    /** The indices cache: "100#" then code;name;last;change;change % of each index, separated by '|'. */
    String indices(int language) {
        StringJoiner list = new StringJoiner("|", OK + "#", "");
        for (String[] i : indices) {
            BigDecimal prev = new BigDecimal(i[2]);
            BigDecimal last = new BigDecimal(i[3]);
            list.add(i[1] + ";" + i[6 + language] + ";" + last.toPlainString() + ";" + change(last, prev) + ";" + percent(last, prev));
        }
        return list.toString();
    }

    /** "2": a record per requested code, separated by '#'. */
    String delayed(String codes, int language) {
        StringJoiner records = new StringJoiner("#");
        for (String code : codes(codes)) {
            records.add(record(code, language));
        }
        return records.toString();
    }

    /** "23": "100#" and the records separated by '+', then '#' and the time; "201#" without a real-time session. */
    String realTime(String codes, int language, String sid) {
        if (realTimeUser(sid) == null) {
            return NO_SESSION + "#";
        }
        StringJoiner records = new StringJoiner("+", OK + "#", "#" + LocalDateTime.now(HK).format(QUOTE_TIME));
        for (String code : codes(codes)) {
            records.add(record(code, language));
        }
        return records.toString();
    }

    /** code;name;last;change;change %;high;low;previous close;volume, or "-1" for an unknown code. */
    private String record(String code, int language) {
        String[] q = quotes.get(code);
        if (q == null) {
            return "-1";
        }
        BigDecimal prev = new BigDecimal(q[6]);
        BigDecimal last = new BigDecimal(q[10]);
        return q[1] + ";" + q[13 + language] + ";" + q[10] + ";" + change(last, prev) + ";" + percent(last, prev)
                + ";" + q[8] + ";" + q[9] + ";" + q[6] + ";" + q[11];
    }

    /**
     * "57": the symbol details of the market's requested stocks (a session's SID required). Values
     * separated by U+001F, records by U+001D, the row ended by U+001C (EnterprisePortfolioActivity).
     */
    String details(String market, String codes, int language, String sid) {
        if (realTimeUser(sid) == null) {
            return "";
        }
        StringJoiner records = new StringJoiner("\u001D", "", "\u001C");
        for (String code : codes(codes)) {
            String[] q = quotes.get(code);
            if (q == null || !q[2].equalsIgnoreCase(market)) {
                continue;
            }
            BigDecimal prev = new BigDecimal(q[6]);
            BigDecimal last = new BigDecimal(q[10]);
            BigDecimal volume = new BigDecimal(q[11]);
            String average = volume.signum() == 0 ? "" : new BigDecimal(q[12]).divide(volume, 3, RoundingMode.HALF_UP).toPlainString();
            String symbol = q[1] + "." + q[2];
            int sign = last.compareTo(prev);
            records.add(String.join("\u001F", symbol, symbol, q[13 + language], q[2], q[3], q[4], q[5], "", "", "", "",
                    today().toString(), "", "", q[2], q[10], sign > 0 ? "+" : sign < 0 ? "-" : "", q[5], "", "", "",
                    q[7], q[11], q[12], q[6], q[8], q[9], average, q[10], last.add(tick(last, q[2])).toPlainString()));
        }
        return records.toString();
    }

    /** The price step above the price: the spread table's for HK, a cent for other markets. */
    private BigDecimal tick(BigDecimal price, String market) {
        if ("HK".equalsIgnoreCase(market)) {
            for (BigDecimal[] s : spreads) {
                if (price.compareTo(s[0]) >= 0 && price.compareTo(s[1]) < 0) {
                    return s[2];
                }
            }
        }
        return new BigDecimal("0.01");
    }

    /** The requested codes, upper-case, leading zeros of numbers dropped ("00700" is 700). */
    private static List<String> codes(String list) {
        List<String> codes = new ArrayList<>();
        for (String code : (list == null ? "" : list).split(",")) {
            code = code.trim().toUpperCase();
            if (!code.isEmpty()) {
                codes.add(code.matches("0+[1-9]\\d*") ? code.replaceFirst("^0+", "") : code);
            }
        }
        return codes;
    }

    private static String change(BigDecimal last, BigDecimal prev) {
        return last.subtract(prev).toPlainString();
    }

    private static String percent(BigDecimal last, BigDecimal prev) {
        return prev.signum() == 0 ? "0.00"
                : last.subtract(prev).multiply(BigDecimal.valueOf(100)).divide(prev, 2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- text helpers

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static String htmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
