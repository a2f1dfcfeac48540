// Stand-in for datatransport's WorkInitializer: its event store (b) and its WorkScheduler (c).
package S1;

public class l_2 {
    /** WorkScheduler.schedule(transportContext, attemptNumber, force). */
    public interface Scheduler {
        void a(M1.i_2 context, int attemptNumber, boolean force);
    }

    public final Object b;
    public final Scheduler c;

    public l_2(Object b, Scheduler c) {
        this.b = b;
        this.c = c;
    }
}
