// A stand-in for the broker's trading server, for tests and runs on this machine: one reply in
// the protocol's text form (see app.protocol.ProtocolBase).
package trading;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A reply: the status line {@code OK} or {@code ERR|code|message}, then one line per row, each
 * cell URL-encoded and the cells joined by {@code |}.
 */
final class Reply {

    private final String errorCode;
    private final String errorMessage;
    private final List<String[]> rows = new ArrayList<>();

    private Reply(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static Reply ok() {
        return new Reply(null, null);
    }

    static Reply error(String code, String message) {
        return new Reply(code, message);
    }

    Reply row(String... cells) {
        rows.add(cells);
        return this;
    }

    /** A cell that holds a nested table: lines of tab-separated values. */
    static String table(List<String[]> lines) {
        StringBuilder text = new StringBuilder();
        for (String[] line : lines) {
            text.append(String.join("\t", line)).append('\n');
        }
        return text.toString();
    }

    byte[] encode() {
        StringBuilder text = new StringBuilder();
        if (errorCode == null) {
            text.append("OK\n");
        } else {
            line(text, new String[] {"ERR", errorCode, errorMessage});
        }
        for (String[] row : rows) {
            line(text, row);
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void line(StringBuilder text, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                text.append('|');
            }
            text.append(URLEncoder.encode(cells[i] == null ? "" : cells[i], StandardCharsets.UTF_8));
        }
        text.append('\n');
    }
}
