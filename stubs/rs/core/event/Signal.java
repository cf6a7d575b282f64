// Stand-in for the engine's signal (rs.core.event): dispatches a value to its listeners in the order
// they were added; a listener added with addOnce is removed after its first call.
package rs.core.event;

import java.util.ArrayList;
import java.util.List;

public class Signal<T> {
    private final List<EventListener<? super T>> listeners = new ArrayList<>();
    private final List<EventListener<? super T>> once = new ArrayList<>();

    public void add(EventListener<? super T> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addListener(EventListener<? super T> listener) {
        add(listener);
    }

    public void addOnce(EventListener<? super T> listener) {
        add(listener);
        once.add(listener);
    }

    public void remove(EventListener<? super T> listener) {
        listeners.remove(listener);
        once.remove(listener);
    }

    public void removeListener(EventListener<? super T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        once.clear();
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void dispatch(T value) {
        for (EventListener<? super T> listener : new ArrayList<>(listeners)) {
            if (!listeners.contains(listener)) {
                continue;
            }
            if (once.remove(listener)) {
                listeners.remove(listener);
            }
            listener.onEvent(value);
        }
    }

    public void dispatch() {
        dispatch(null);
    }
}
