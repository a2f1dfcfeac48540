// Stand-in for datatransport's SynchronizationGuard.CriticalSection.
package U1;

public interface b_2 {
    Object b();
}
