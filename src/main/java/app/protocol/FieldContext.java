package app.protocol;

import app.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a message by numeric id, in the order they were put, with a cursor that the codec
 * walks while it encodes them or fills while it decodes a row of a reply.
 */
public class FieldContext implements Message {

    private final Map<Integer, Object> fields = new LinkedHashMap<Integer, Object>();
    private final Message.Request listener;
    private short command;
    private volatile boolean cancelled;
    private Iterator<Map.Entry<Integer, Object>> cursor;
    private Map.Entry<Integer, Object> current;

    public FieldContext(Message.Request listener) {
        this.listener = listener;
    }

    public Message.Request getListener() {
        return listener;
    }

    @Override
    public void put(int field, Object value) {
        fields.put(field, value);
    }

    @Override
    public Object get(int field) {
        return fields.get(field);
    }

    public int size() {
        return fields.size();
    }

    public List<Object> values() {
        return new ArrayList<Object>(fields.values());
    }

    /**
     * Moves the cursor to the next field; after the last one it returns false and starts over.
     */
    public boolean next() {
        if (cursor == null) {
            cursor = fields.entrySet().iterator();
        }
        if (cursor.hasNext()) {
            current = cursor.next();
            return true;
        }
        cursor = null;
        current = null;
        return false;
    }

    public int getFieldId() {
        return current.getKey();
    }

    public Object getFieldValue() {
        return current.getValue();
    }

    @Override
    public short getCommand() {
        return command;
    }

    @Override
    public void setCommand(short command) {
        this.command = command;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
