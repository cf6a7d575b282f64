// Stand-in for the engine's event dispatcher (rs.core.event): a signal of any value.
package rs.core.event;

public class EventDispatcher extends Signal<Object> {
}
