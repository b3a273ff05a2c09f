package app.util.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the quote server's key-value replies: pairs "key=value", separated by '&' or line
 * breaks (the value runs to the separator and may contain '=').
 */
public class KeyValueParser {

    private final Map<String, String> values = new HashMap<String, String>();

    public KeyValueParser(String text) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("[&\r\n]+")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1));
            }
        }
    }

    /**
     * @return The key's value, or null when the reply does not have the key.
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
