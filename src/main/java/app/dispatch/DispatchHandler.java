/*
 * Bundles many small callbacks into one class, where classId, fixed at construction, picks what
 * each interface method does. apply, getConstructor, createComponent and parseToken branch on that
 * id, and an id with no case of its own takes the final branch. So two instances built with
 * different ids answer the same call differently. Case 7 of apply creates a second instance with
 * id 13 to map items. accept, get, onMethodCall, onRelease and onDetectFailed ignore classId.
 */
package app.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import media.BitmapDecodeException;
import media.Component;
import media.VideoFrameProcessor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.auth.M0_2;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import app.audio.FaceTracker;

import components.ComponentFactory;
import components.Dependency;
import components.Registry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import session.Session;

import org.webrtc.EglThread;

import state.Snapshot;

import imaging.BitmapDecoder;

import serialization.Serializer;

import extractor.Extractor;

import kotlin.jvm.internal.Intrinsics;

import tasks.TokenParser;
import tasks.PendingTask;
import tasks.ErrorHandler;

import com.google.common.base.Supplier;
import com.google.common.base.Function;

import callbacks.Consumer;

import factories.Factory;

import decoding.DecodeException;

import container.Container;

import messages.Message;

import platform.Marker;
import platform.Singleton;
import platform.Aggregator;

import events.Event;

import items.Item;


public final class DispatchHandler implements ComponentFactory, TokenParser, MethodCallHandler, Supplier, Function, Consumer, ErrorHandler, Factory, EglThread.ReleaseMonitor {
    // Selects which behaviour this instance provides.
    public final int classId;

    /**
     * Built from a container, the handler always gets id 21, which has no case of its own in any
     * branch here. The container itself is not kept.
     */
    public DispatchHandler(Container container) {
        this.classId = 21;
    }

    public DispatchHandler(int classId) {
        this.classId = classId;
    }

    /**
     * Both decoder failures become DecodeException. The message gives the array length and the
     * requested length separately because the two can differ.
     */
    public static Bitmap decodeBitmap(int length, byte[] data) throws DecodeException {
        try {
            return BitmapDecoder.decode(length, data);
        } catch (BitmapDecodeException e) {
            throw new DecodeException("Could not decode image data with BitmapFactory. (data.length = " + data.length + ", input length = " + length + ")", e);
        } catch (IOException e2) {
            throw new DecodeException(e2);
        }
    }

    /**
     * Only dereferences the snapshot's value, so its one effect is a NullPointerException when the
     * snapshot or its value is null.
     */
    @Override // callbacks.Consumer
    public void accept(Object obj) {
        ((Snapshot) obj).value.getClass();
    }

    /**
     * Examples: id 15 returns an Item's first, 16 its second, and 11 the simple class name of the
     * extractor's implementation.
     */
    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        switch (this.classId) {
            case 3:
                return ImmutableList.of(((Event) obj).payload);
            case 7:
                Session session = (Session) obj;
                session.ensureReady();
                // Lists.transform gives a lazy view that calls the id-13 handler on each item.
                // copyOf reads that view once into an immutable list of each item's value, taken
                // after ensureReady.
                return ImmutableList.copyOf(Lists.transform(session.state.items, new DispatchHandler(13)));
            case 11:
                return ((Extractor) obj).getImplementation().getClass().getSimpleName();
            case 13:
                return ((Component) obj).value;
            case 15:
                return ((Item) obj).first;
            case 16:
                return ((Item) obj).second;
            default:
                // Any id without a case encodes a Message. The getClass calls throw on a null
                // message or encoder. An IOException is dropped, so the result is whatever bytes
                // reached the stream, possibly none.
                Message message = (Message) obj;
                message.getClass();
                M0_2 encoder = Serializer.encoder;
                encoder.getClass();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    encoder.r(message, byteArrayOutputStream);
                } catch (IOException unused) {
                }
                return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Returns a constructor looked up by class name. Id 23 calls FlacLibrary.isAvailable by
     * reflection and returns FlacExtractor's one-int constructor only when that call returns TRUE;
     * otherwise it returns null. Any other id returns MidiExtractor's no-arg constructor. A
     * missing class or method throws the declared checked exceptions, and asSubclass throws
     * ClassCastException if the class does not extend Extractor.
     */
    public Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        switch (this.classId) {
            case 23:
                if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable", null).invoke(null, null))) {
                    return Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(Extractor.class).getConstructor(Integer.TYPE);
                }
                return null;
            default:
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor(null);
        }
    }

    /**
     * Id 0 gives the main-thread executor. Ids 4, 5 and 6 go to TransportRegistrar, and 14 to
     * FirebaseInstallationsRegistrar. Any other id builds an Aggregator over the container's set
     * of Marker dependencies plus a shared Singleton.
     */
    @Override // components.ComponentFactory
    public Object createComponent(Container container) {
        int i = this.classId;
        if (i != 0) {
            if (i == 4) {
                return TransportRegistrar.c(container);
            }
            if (i == 5) {
                return TransportRegistrar.b(container);
            }
            if (i == 6) {
                return TransportRegistrar.a(container);
            }
            if (i != 14) {
                Set markers = container.setOf(Dependency.of(Marker.class));
                Singleton instance = Singleton.instance;
                if (instance == null) {
                    // Checking again under the class lock stops two threads that both saw null
                    // from each creating and storing their own instance.
                    synchronized (Singleton.class) {
                        instance = Singleton.instance;
                        if (instance == null) {
                            instance = new Singleton(0);
                            Singleton.instance = instance;
                        }
                    }
                }
                return new Aggregator(markers, instance);
            }
            return FirebaseInstallationsRegistrar.a(container);
        }
        Registry registry = ExecutorsRegistrar.a;
        return MainThreadExecutor.INSTANCE;
    }

    /**
     * Builds the factory by reflection through the Builder's public no-arg constructor and its
     * build method. Any failure, including the NullPointerException from getClass on a null result
     * or a failed cast, is rethrown as IllegalStateException.
     */
    @Override // com.google.common.base.Supplier
    public Object get() {
        try {
            Class<?> cls = Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
            Object builder = cls.getConstructor(null).newInstance(null);
            Object factory = cls.getMethod("build", null).invoke(builder, null);
            factory.getClass();
            return (VideoFrameProcessor) factory;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        try {
            String method = call.method;
            if (Intrinsics.areEqual(method, "setRoomSession")) {
                String clientId = (String) call.argument("clientId");
                String fingerprint = (String) call.argument("fingerprint");
                String apiBaseUrl = (String) call.argument("apiBaseUrl");
                result.success(Boolean.TRUE);
                return;
            }
            if (Intrinsics.areEqual(method, "clearRoomSession")) {
                result.success(Boolean.TRUE);
                return;
            }
            result.notImplemented();
        } catch (Throwable th) {
            String message = th.getMessage();
            result.error("FORCE_LEAVE_ERR", message, null);
        }
    }

    @Override // org.webrtc.EglThread.ReleaseMonitor
    public boolean onRelease(EglThread eglThread) {
        // As the SDK's default release monitor: every release may go ahead.
        return true;
    }

    @Override // tasks.TokenParser
    public Object parseToken(PendingTask token) throws IOException {
        switch (this.classId) {
            case 19:
                return 403;
            case 20:
                return -1;
            default:
                Bundle bundle = (Bundle) token.getResult(IOException.class);
                if (bundle == null) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
                String registrationId = bundle.getString("registration_id");
                if (registrationId != null) {
                    return registrationId;
                }
                String unregistered = bundle.getString("unregistered");
                if (unregistered != null) {
                    return unregistered;
                }
                String error = bundle.getString("error");
                if ("RST".equals(error)) {
                    throw new IOException("INSTANCE_ID_RESET");
                }
                if (error != null) {
                    throw new IOException(error);
                }
                Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
                throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }

    @Override // tasks.ErrorHandler
    public void onDetectFailed(Exception e) {
        Log.w("FaceTracker", "detect failed", e);
        FaceTracker.processing.set(false);
    }
}
