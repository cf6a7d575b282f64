// Stand-in for the engine's event (rs.core.event): a type name and the data it carries.
package rs.core.event;

public class Event {
    public final String type;
    public Object data;

    public Event(String type) {
        this(type, null);
    }

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }
}
