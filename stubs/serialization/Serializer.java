// Stand-in for the holder of the FCM message protobuf encoder.
package serialization;

import com.google.android.gms.internal.auth.M0_2;

public final class Serializer {
    public static final M0_2 encoder = new M0_2();
}
