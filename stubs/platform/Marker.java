// Stand-in for Firebase's LibraryVersion: one library's version entry, registered in the container
// for the user-agent publisher.
package platform;

public final class Marker {
}
