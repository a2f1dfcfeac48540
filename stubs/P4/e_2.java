// Stand-in for a pigeon reply handler (kind 2, the only one the code builds): Dart's reply to a
// callback message goes to the callback as Unit on success, or as an exception for an error reply
// ([code, message, details]) or no reply.
package P4;

import java.util.List;

import kotlin.Unit;

public class e_2 implements F4.c_2 {
    private final C5.c_2 callback;
    private final String channelName;

    public e_2(C5.c_2 callback, String channelName, int kind) {
        this.callback = callback;
        this.channelName = channelName;
    }

    @Override
    public void k(Object reply) {
        if (!(reply instanceof List)) {
            callback.invoke(new IllegalStateException("No reply from Dart on " + channelName));
        } else if (((List<?>) reply).size() > 1) {
            List<?> error = (List<?>) reply;
            callback.invoke(new IllegalStateException(error.get(0) + ": " + error.get(1)));
        } else {
            callback.invoke(Unit.INSTANCE);
        }
    }
}
