/*
 * Converts one decoder callback argument into a two-entry event map and posts an EventDelivery
 * holding the owner and that map to the owner's handler. The caller therefore returns at once, and
 * delivery happens later on the handler's looper thread. The mode is fixed at construction and
 * decides how obj is cast. The method returns Unit.INSTANCE, as the Kotlin Function1 contract
 * requires.
 */
package app.audio;

import java.util.Map;

import music.EventDelivery;
import music.MusicPcmPlugin;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Wraps a PCM frame (mode 0) or an error message (other modes) in an event map and posts it on the owner's handler. */
public final class EventForwarder implements Function1 {
    public final int mode;
    public final MusicPcmPlugin owner;

    public EventForwarder(final MusicPcmPlugin owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(final Object obj) {
        switch (this.mode) {
            case 0:
                // Casting obj to byte[] throws ClassCastException for any other type. A null
                // passes the cast and is then rejected by the null check two lines down.
                Pair[] framePairs = new Pair[]{new Pair("type", "frame"), new Pair("pcm", (byte[])obj)};
                byte[] pcm = (byte[])obj;
                Intrinsics.checkNotNullParameter(pcm, "pcm");
                final Map frameEvent = MapsKt.mapOf(framePairs);
                final MusicPcmPlugin owner = this.owner;
                // The decoder calls this from its decoding thread, so posting keeps event delivery
                // off that thread.
                owner.handler.post(new EventDelivery(owner, frameEvent));
                return Unit.INSTANCE;

            default:
                // Every mode other than 0 takes this branch, so obj must be a String; a null is
                // rejected by the check below.
                Pair[] errorPairs = new Pair[]{new Pair("type", "error"), new Pair("message", (String)obj)};
                String msg = (String)obj;
                Intrinsics.checkNotNullParameter(msg, "msg");
                final Map errorEvent = MapsKt.mapOf(errorPairs);
                MusicPcmPlugin target = this.owner;
                target.handler.post(new EventDelivery(target, errorEvent));
                return Unit.INSTANCE;
        }
    }
}
