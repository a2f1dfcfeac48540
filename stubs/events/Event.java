// Stand-in for a library event carrying a payload.
package events;

public final class Event {
    public final Object payload;

    public Event(Object payload) {
        this.payload = payload;
    }
}
