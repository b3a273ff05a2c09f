package app.util.model;

/**
 * An entry of the quote server's enterprise menu ("17"): a record "title;url".
 */
public class CodeEntry extends EnterpriseMenuItem {

    public CodeEntry(String record) {
        int separator = record.indexOf(';');
        setTitle(separator == -1 ? record : record.substring(0, separator));
        setUrl(separator == -1 ? null : record.substring(separator + 1));
    }
}
