package app.util.model;

/**
 * An account type of the quote server's list ("55"): a record "group id;type id;name".
 */
public class SymbolEntry extends AccountType {

    public SymbolEntry(String record) {
        String[] fields = record.split(";", -1);
        setGroupId(fields[0].trim());
        setTypeId(fields.length > 1 ? fields[1].trim() : "");
        setName(fields.length > 2 ? fields[2].trim() : "");
    }
}
