// Stand-in for flutter_foreground_task's service intent (not served): the action the foreground
// service was started with (the plugin's api_start / api_restart / api_update, or a system one).
package intents;

public class ServiceIntent {
    public final String action;

    public ServiceIntent(String action) {
        this.action = action;
    }
}
