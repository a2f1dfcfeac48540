package app.audio;

import android.os.Handler;

import java.util.Map;

import K4.d_2;
import N2.k_2;
import Y4.c_2;
import Z4.u_2;
import kotlin.Unit;
import l5.l_2;
import m5.h_2;

/** Wraps a PCM frame (mode 0) or an error message (other modes) in an event map and posts it on the owner's handler. */
public final class EventForwarder implements l_2 {
    public final int mode;
    public final k_2 owner;

    public EventForwarder(final k_2 owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Mode 0 expects a byte[] and other modes a String; any other type throws ClassCastException.
     * The event is posted, so this returns before it is delivered, and events from one thread
     * reach the handler in call order.
     */
    @Override
    public final Object a(final Object obj) {
        switch (this.mode) {
            case 0:
                c_2[] framePairs = new c_2[]{new c_2("type", "frame"), new c_2("pcm", (byte[])obj)};
                byte[] pcm = (byte[])obj;
                h_2.e(pcm, "pcm");
                final Map frameEvent = u_2.d(framePairs);
                final k_2 owner = this.owner;
                ((Handler)owner.s).post(new d_2(18, owner, frameEvent));
                return Unit.INSTANCE;

            default:
                c_2[] errorPairs = new c_2[]{new c_2("type", "error"), new c_2("message", (String)obj)};
                String msg = (String)obj;
                h_2.e(msg, "msg");
                final Map errorEvent = u_2.d(errorPairs);
                k_2 target = this.owner;
                ((Handler)target.s).post(new d_2(18, target, errorEvent));
                return Unit.INSTANCE;
        }
    }
}
