// Stand-in for the engine's signal (rs.core.event): dispatches a value to its listeners in the order
// they were added; a listener added with addOnce is removed after its first call. A function is kept
// as itself, so removing an equal function (the same Kotlin function reference) removes it.
package rs.core.event;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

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

    public void add(Function1<? super T, Unit> function) {
        add(new FunctionListener<T>(function));
    }

    public void addListener(Function1<? super T, Unit> function) {
        add(function);
    }

    public void addOnce(Function1<? super T, Unit> function) {
        addOnce(new FunctionListener<T>(function));
    }

    public void remove(Function1<? super T, Unit> function) {
        remove(new FunctionListener<T>(function));
    }

    public void removeListener(Function1<? super T, Unit> function) {
        remove(function);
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

    /**
     * A function as a listener, equal to another for an equal function.
     */
    private static final class FunctionListener<T> implements EventListener<T> {
        private final Function1<? super T, Unit> function;

        FunctionListener(Function1<? super T, Unit> function) {
            this.function = function;
        }

        @Override
        public void onEvent(T value) {
            function.invoke(value);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FunctionListener && ((FunctionListener<?>) other).function.equals(function);
        }

        @Override
        public int hashCode() {
            return function.hashCode();
        }
    }
}
