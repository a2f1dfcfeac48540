package app.foreground;

import models.StartMode;

/** What the foreground task's lifecycle listeners implement; LifecycleDispatcher forwards each call to them. */
public interface LifecycleListener {
    void detach();

    void pause();

    void resume();

    void tick();

    void start(StartMode startMode);
}
