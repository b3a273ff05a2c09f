package app.util.model;

/**
 * A record of the quote server's portfolio ("7") or alert ("5") list: its fields, separated by
 * ';'.
 */
public class FieldEntry {

    private final String[] fields;

    public FieldEntry(String record) {
        fields = record.split(";", -1);
    }
}
