/*
 * Parses one semicolon-separated record into five final text fields when it is built, and formats
 * them into a display line in toString.
 */
package app.util.model;

/**
 * An entry of the indices cache (the indices bar): a record "code;name;last;change;change %".
 */
public class QuoteInfo {

    private final String code;
    private final String name;
    private final String last;
    private final String change;
    private final String changePercent;

    public QuoteInfo(String record) {
        // The limit -1 keeps trailing empty fields. A record with fewer than five fields still
        // works because field() supplies "". A null record throws a NullPointerException.
        String[] fields = record.split(";", -1);
        code = fields[0].trim();
        name = field(fields, 1);
        last = field(fields, 2);
        change = field(fields, 3);
        changePercent = field(fields, 4);
    }

    public String getCode() {
        return code;
    }

    /**
     * @return The line that the indices bar shows, e.g. "HSI 18000.50 +120.30 (+0.67%)".
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name.length() > 0 ? name : code);
        text.append(' ').append(last);
        if (change.length() > 0) {
            // A change of "-0.50" gets no extra sign, while "120.30" becomes "+120.30". The
            // percent reuses the same sign, and it is shown only when the change is non-empty.
            String sign = change.startsWith("-") ? "" : "+";
            text.append(' ').append(sign).append(change);
            if (changePercent.length() > 0) {
                text.append(" (").append(sign).append(changePercent).append("%)");
            }
        }
        return text.toString();
    }

    private static String field(String[] fields, int index) {
        // Missing fields become "" rather than null, so the length checks in toString never meet a
        // null.
        return index < fields.length ? fields[index].trim() : "";
    }
}
