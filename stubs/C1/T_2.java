// Stand-in for the Flutter KeyEventChannel.EventResponseHandler (onFrameworkResponse).
package C1;

public interface T_2 {
    void e(boolean isEventHandled);
}
