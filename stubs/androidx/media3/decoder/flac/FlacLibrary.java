// Stand-in for media3's FLAC extension library gate: the extension is available when each of its
// native libraries loads (the app may set which ones it bundles).
package androidx.media3.decoder.flac;

public final class FlacLibrary {
    private static String[] libraries = {"flacJNI"};

    public static void setLibraries(String... names) {
        libraries = names;
    }

    public static boolean isAvailable() {
        try {
            for (String name : libraries) {
                System.loadLibrary(name);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
