// Stand-in for the engine's untyped listener (rs.core.event): an event listener told any value.
package rs.core.event;

public interface Listener extends EventListener<Object> {
}
