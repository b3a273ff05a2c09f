package app.model;

import app.QueryRequest;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The reply of a request: rows of values with a current row, and the reply's error.
 */
public abstract class ResponseBase implements QueryRequest {

    private Object[][] rows = new Object[0][];
    private int currentRow;
    private String errorCode;
    private String errorMessage;
    private String localizedMessage;

    protected ResponseBase() {
        this(0);
    }

    /**
     * @param columnCount The number of columns that the reply is expected to hold; the rows are
     *        kept as the reply gives them.
     */
    protected ResponseBase(int columnCount) {
    }

    public void setRows(Object[][] rows) {
        this.rows = rows != null ? rows : new Object[0][];
        this.currentRow = 0;
    }

    @Override
    public void setData(Object[][] data) {
        setRows(data);
    }

    public void setError(String code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public void setLocalizedMessage(String text) {
        this.localizedMessage = text;
    }

    @Override
    public boolean hasError() {
        return errorCode != null;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return Whether the server ended the session because the account logged in elsewhere.
     */
    public boolean isDuplicateLogin() {
        return "SEE520".equals(errorCode);
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage != null ? localizedMessage : errorMessage;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public void moveToRow(int row) {
        currentRow = row;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    /**
     * @return The value at the row and column, or null where the reply holds none.
     */
    public Object getValue(int row, int column) {
        if (row < 0 || row >= rows.length || rows[row] == null || column < 0 || column >= rows[row].length) {
            return null;
        }
        return rows[row][column];
    }

    private String getText(int row, int column) {
        Object value = getValue(row, column);
        return value == null ? "" : value.toString().trim();
    }

    /** An absent or empty value reads as 0; any other value that is not a number throws. */
    public int getInt(int row, int column) {
        String text = getText(row, column);
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    public long getLong(int row, int column) {
        String text = getText(row, column);
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    public float getFloat(int row, int column) {
        String text = getText(row, column);
        return text.isEmpty() ? 0 : Float.parseFloat(text);
    }

    public double getDouble(int row, int column) {
        String text = getText(row, column);
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    /**
     * Converts a value: to a {@link Calendar} with the date format given, to a {@link Character}
     * at the index given (0 when none), or to the nested table ({@code Object[][]}) that the
     * value holds.
     *
     * @return The converted value, or null when the value is absent or does not convert.
     */
    public Object convertValue(int row, int column, Class<?> type, Object format) {
        Object value = getValue(row, column);
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Calendar.class) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat((String) format);
                dateFormat.setLenient(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateFormat.parse(text.trim()));
                return calendar;
            } catch (ParseException e) {
                return null;
            }
        } else if (type == Character.class) {
            int index = format instanceof Integer ? (Integer) format : 0;
            return index < text.length() ? Character.valueOf(text.charAt(index)) : null;
        } else if (type == Object[][].class) {
            return parseTable(text);
        }
        return null;
    }

    /**
     * Reads a table written as lines of cells separated by tabs.
     */
    static Object[][] parseTable(String text) {
        List<Object[]> table = new ArrayList<Object[]>();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                table.add(line.split("\t", -1));
            }
        }
        return table.toArray(new Object[0][]);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            if (hasError()) {
                writer.println("Error        : " + errorCode + " " + errorMessage);
            }
            for (Object[] row : rows) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; row != null && i < row.length; i++) {
                    line.append(i == 0 ? "" : " | ").append(row[i]);
                }
                writer.println(line);
            }
        }
    }
}
