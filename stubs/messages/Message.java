// Stand-in for an FCM client event message: its protobuf fields, field number i + 1 at index i
// (null when unset).
package messages;

public final class Message {
    public final Object[] fields;

    public Message(Object... fields) {
        this.fields = fields;
    }
}
