// Stand-in for the engine's event listener (rs.core.event): told each value a signal dispatches.
package rs.core.event;

public interface EventListener<T> {
    void onEvent(T value);
}
