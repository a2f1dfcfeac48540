// Stand-in for in_app_purchase_android's pigeon PlatformProductType.
package P4;

public enum B_2 {
    INAPP,
    SUBS
}
