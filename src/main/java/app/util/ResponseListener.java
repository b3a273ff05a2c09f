package app.util;

import app.Message;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Takes the replies of trading requests. A good reply reaches onResponse; the exception of a
 * failed exchange reaches onError(Message, Exception), and a reply that carries an error reaches
 * onResponse too, where the caller tests hasError(). Listeners that want both kinds of failure
 * override onError(Message, Object) instead.
 */
public abstract class ResponseListener implements Message.Request {

    private final Set<Message> pending = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Message, Boolean>()));

    @Override
    public abstract void onResponse(Message message, Object response);

    /**
     * The exchange of the message failed; nothing to do unless a subclass handles it.
     */
    public void onError(Message message, Exception e) {
    }

    @Override
    public void onError(Message message, Object error) {
        pending.remove(message);
        if (error instanceof Exception) {
            onError(message, (Exception) error);
        } else {
            onResponse(message, error);
        }
    }

    /**
     * Records a message made for this listener, so that cancel() can drop its reply.
     */
    @Override
    public void track(Message message) {
        pending.add(message);
    }

    /**
     * Drops the replies of the requests made for this listener so far; later requests are
     * answered as usual.
     */
    public void cancel() {
        synchronized (pending) {
            for (Message message : pending) {
                message.setCancelled(true);
            }
            pending.clear();
        }
    }
}
