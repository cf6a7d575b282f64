// Stand-in for the engine's argument-less callback (rs.core.event).
package rs.core.event;

public interface Callback {
    void onEvent();
}
