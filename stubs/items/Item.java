// Stand-in for a library's pair-like holder.
package items;

public final class Item {
    public final Object first;
    public final Object second;

    public Item(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
