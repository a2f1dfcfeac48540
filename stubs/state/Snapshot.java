// Stand-in for a library state holder whose value DispatchHandler's Consumer requires to be set.
package state;

public final class Snapshot {
    public final Object value;

    public Snapshot(Object value) {
        this.value = value;
    }
}
