// Stand-in for datatransport's LogEventDropped.Reason.
package P1;

public enum c_2 {
    MESSAGE_TOO_OLD
}
