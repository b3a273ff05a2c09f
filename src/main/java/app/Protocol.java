package app;

/**
 * A client of the trading protocol.
 */
public interface Protocol {

    Message createMessage(Message.Request listener);

    /**
     * Sends the message as the request registered for the code and hands the reply to the
     * message's listener before it returns.
     *
     * @return 0 when a reply was received, else -1.
     */
    int sendMessage(short code, Message message);

    /**
     * Sends the message in the background.
     */
    void send(short code, Message message);

    boolean isConnected();

    void stop();

    /**
     * Translates the requests of one request type.
     */
    interface Listener {
    }
}
