// Stand-in for Google Play services' Continuation: turns a finished task into a value.
package tasks;

import java.io.IOException;

public interface TokenParser {
    Object parseToken(PendingTask task) throws IOException;
}
