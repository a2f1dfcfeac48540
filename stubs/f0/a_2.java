// Stand-in for media3's AnalyticsListener.EventTime.
package f0;

public class a_2 {
}
