// Stand-in for the engine's delta event (rs.core.event): an event that carries what changed.
package rs.core.event;

public class DeltaEvent extends Event {
    public Object delta;

    public DeltaEvent(String type, Object delta) {
        super(type);
        this.delta = delta;
    }
}
