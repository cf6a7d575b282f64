// Stand-in for the engine's untyped event signal (rs.core.event): a signal of any value.
package rs.core.event;

public class EventSignal extends Signal<Object> {
}
