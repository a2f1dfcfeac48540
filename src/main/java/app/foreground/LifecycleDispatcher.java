/*
 * Fans each lifecycle event (detach, pause, resume, tick and start) out to every listener in the
 * shared list, in list order. One dispatcher can therefore stand in wherever a single listener is
 * expected. Listeners are added directly through the public list field.
 */
package app.foreground;

import java.util.ArrayList;

import models.StartMode;

public final class LifecycleDispatcher implements LifecycleListener {
    public ArrayList listeners = new ArrayList();

    public final void detach() {
        ArrayList list = this.listeners;
        // Size is read once before the loop, so listeners appended during a dispatch are not
        // called in that pass.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((LifecycleListener) list.get(i)).detach();
        }
    }

    public final void pause() {
        ArrayList list = this.listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((LifecycleListener) list.get(i)).pause();
        }
    }

    public final void resume() {
        ArrayList list = this.listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((LifecycleListener) list.get(i)).resume();
        }
    }

    public final void tick() {
        ArrayList list = this.listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((LifecycleListener) list.get(i)).tick();
        }
    }

    public final void start(StartMode startMode) {
        ArrayList list = this.listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((LifecycleListener) list.get(i)).start(startMode);
        }
    }
}
