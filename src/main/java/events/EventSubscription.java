package events;

/**
 * A listener's registration on the application's EventBus; cancel() stops its deliveries.
 */
public class EventSubscription {

    private final EventBus bus;
    private final EventBus.Listener listener;

    EventSubscription(EventBus bus, EventBus.Listener listener) {
        this.bus = bus;
        this.listener = listener;
    }

    public void cancel() {
        bus.remove(listener);
    }
}
