/*
 * Keeps its listeners in a copy-on-write list, so publish walks a snapshot: subscribing or
 * cancelling during a delivery only affects later events. A listener that throws is logged, and
 * the rest still receive the event.
 */
package events;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Hands each published event to every subscribed listener, on the publishing thread.
 */
public class EventBus {

    public interface Listener {
        void onEvent(Object event) throws Exception;
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventSubscription subscribe(Listener listener) {
        listeners.add(listener);
        return new EventSubscription(this, listener);
    }

    public void publish(Object event) {
        for (Listener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                Timber.e(e, "EventBus listener failed");
            }
        }
    }

    /**
     * Called by EventSubscription.cancel; only the first matching entry is removed.
     */
    void remove(Listener listener) {
        listeners.remove(listener);
    }
}
