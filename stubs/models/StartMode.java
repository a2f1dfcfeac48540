// Stand-in for flutter_foreground_task's task starter (not served): who started the task, the
// system (a restart, a boot) or the developer through the plugin's API. Dart gets the ordinal.
package models;

public enum StartMode {
    SYSTEM,
    DEVELOPER
}
