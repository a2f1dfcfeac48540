// Stand-in for Google Play services' OnFailureListener.
package tasks;

public interface ErrorHandler {
    void onDetectFailed(Exception e);
}
