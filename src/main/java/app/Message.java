package app;

/**
 * A request of the trading protocol: its fields by numeric id, its request type and the listener
 * that takes its reply.
 */
public interface Message {

    void put(int field, Object value);

    Object get(int field);

    short getCommand();

    void setCommand(short command);

    boolean isCancelled();

    void setCancelled(boolean cancelled);

    /**
     * Takes the reply of a message. A reply without error reaches {@link #onResponse}; a reply
     * with an error, or the exception of a failed exchange, reaches {@link #onError}.
     */
    interface Request {

        void onResponse(Message message, Object response);

        void onError(Message message, Object error);

        /**
         * Takes each message made for this listener, as the protocol creates it.
         */
        default void track(Message message) {
        }
    }
}
