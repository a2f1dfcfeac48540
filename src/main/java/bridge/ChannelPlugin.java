package bridge;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Owns the room-session method channel. MainActivity installs its handler (setRoomSession,
 * clearRoomSession) and removes it in cleanUpFlutterEngine.
 */
public final class ChannelPlugin {
    public final MethodChannel channel;

    public ChannelPlugin(BinaryMessenger binaryMessenger) {
        Intrinsics.checkNotNullParameter(binaryMessenger, "messenger");
        this.channel = new MethodChannel(binaryMessenger, "obvenia/room_session");
    }
}
