// Stand-in for a library session: its state, with the items it was opened with, exists only once
// ensureReady has run.
package session;

import java.util.ArrayList;
import java.util.List;

public final class Session {
    public static final class State {
        public final List items;

        State(List items) {
            this.items = items;
        }
    }

    private final List opened;
    public State state;

    public Session(List items) {
        this.opened = items;
    }

    public void ensureReady() {
        if (state == null) {
            state = new State(new ArrayList(opened));
        }
    }
}
