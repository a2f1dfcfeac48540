// Stand-in for the Flutter embedding's BasicMessageChannel.Reply: receives Dart's reply to a message.
package F4;

public interface c_2 {
    void k(Object reply);
}
