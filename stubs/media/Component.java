// Stand-in for a library value holder whose value DispatchHandler(13) hands out.
package media;

public final class Component {
    public final Object value;

    public Component(Object value) {
        this.value = value;
    }
}
