/*
 * Exercises DispatchHandler, whose behaviour is chosen by the int id or the Container given to its
 * constructor. Each test calls it through one of the interfaces it is cast to. The tests cover
 * component creation, a race for the shared registrar under a class lock, token parsing from a
 * finished PendingTask, input mapping, message encoding, reflective loading of optional
 * extensions, bitmap decoding, and the accept and release callbacks. The parse helper turns a
 * thrown IOException into its message, so successful and failed parses are compared with the same
 * assertEquals.
 */
package app.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.media3.decoder.flac.FlacExtractor;
import androidx.media3.decoder.flac.FlacLibrary;
import androidx.media3.decoder.midi.MidiExtractor;
import androidx.media3.effect.DefaultVideoFrameProcessor;

import com.google.common.base.Supplier;
import com.google.firebase.datatransport.TransportRegistrar.TransportFactory;
import com.google.firebase.installations.FirebaseInstallationsRegistrar.Installations;

import components.Dependency;
import container.Container;
import decoding.DecodeException;
import events.Event;
import extractor.Extractor;
import factories.Factory;
import items.Item;
import media.BitmapDecodeException;
import media.Component;
import messages.Message;
import platform.Aggregator;
import platform.Marker;
import platform.Singleton;
import session.Session;
import state.Snapshot;
import tasks.PendingTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The library callbacks DispatchHandler carries (ids 1 and 2 are tested with their own jobs). */
@RunWith(RobolectricTestRunner.class)
public class DispatchHandlerTest {
    @Test
    public void createComponentHandsTheContainerToTheFactoryOfItsId() {
        Marker marker = new Marker();
        Container container = new Container().add(Dependency.of(Marker.class), marker);

        // Id 0 yields the main-thread executor singleton. Ids 4 to 6 map in order onto the three
        // destinations, so id - 4 indexes the expected array; for example, id 5 expects 'legacy'.
        assertSame(MainThreadExecutor.INSTANCE, new DispatchHandler(0).createComponent(container));
        String[] destinations = {"cct", "legacy", "default"};
        for (int id = 4; id <= 6; id++) {
            TransportFactory factory = (TransportFactory) new DispatchHandler(id).createComponent(container);
            assertEquals(destinations[id - 4], factory.destination);
            assertSame(container, factory.container);
        }
        assertSame(container, ((Installations) new DispatchHandler(14).createComponent(container)).container);
        // The Container constructor selects the aggregating factory. The result is expected to
        // hold the Marker registered in the container as a one-element set and to take its
        // registrar from Singleton.instance.
        Aggregator publisher = (Aggregator) new DispatchHandler(container).createComponent(container);
        assertEquals(Set.of(marker), publisher.markers);
        assertSame(Singleton.instance, publisher.registrar);
    }

    @Test(timeout = 20000)
    public void userAgentRegistrarIsCreatedOnceWhenTwoThreadsRace() throws Exception {
        Container container = new Container();
        // A first creation fills Singleton.instance. It is then cleared, so both racing threads
        // start with no registrar.
        new DispatchHandler(container).createComponent(container);
        Singleton.instance = null;
        Object[] made = new Object[2];
        Thread[] threads = new Thread[2];
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        // Both threads find no registrar and wait for the class lock the test holds.
        synchronized (Singleton.class) {
            for (int i = 0; i < 2; i++) {
                int n = i;
                threads[i] = new Thread(() -> made[n] = new DispatchHandler(container).createComponent(container));
                threads[i].start();
            }
            for (Thread t : threads) {
                // getLockOwnerId equals this thread's id only once the thread is blocked on a
                // monitor this thread owns. Leaving the loops therefore proves both threads are
                // waiting before the lock is released. The 20 s timeout ends the test if they
                // never block.
                while (mx.getThreadInfo(t.getId()).getLockOwnerId() != Thread.currentThread().getId()) {
                    Thread.yield();
                }
            }
        }
        for (Thread t : threads) {
            t.join();
        }
        // Both results point at the same Singleton.instance. The thread that entered the lock
        // second reused the registrar the first one created instead of making another.
        assertSame(Singleton.instance, ((Aggregator) made[0]).registrar);
        assertSame(Singleton.instance, ((Aggregator) made[1]).registrar);
    }

    @Test
    public void parseTokenReadsTheRegistrationResponse() {
        // With both keys present, registration_id is returned and unregistered is ignored.
        Bundle both = bundle("registration_id", "tok");
        both.putString("unregistered", "app");
        assertEquals("tok", parse(21, both));
        assertEquals("app", parse(21, bundle("unregistered", "app")));
        // An error of 'RST' is reported as INSTANCE_ID_RESET, while other error text passes
        // through unchanged. A null result, or a bundle with none of the keys, fails with
        // SERVICE_NOT_AVAILABLE.
        assertEquals("INSTANCE_ID_RESET", parse(21, bundle("error", "RST")));
        assertEquals("TOO_MANY_REGISTRATIONS", parse(21, bundle("error", "TOO_MANY_REGISTRATIONS")));
        assertEquals("SERVICE_NOT_AVAILABLE", parse(21, null));
        assertEquals("SERVICE_NOT_AVAILABLE", parse(21, bundle("other", "x")));
        // Ids 19 and 20 return the fixed values 403 and -1 for a null response.
        assertEquals(403, parse(19, null));
        assertEquals(-1, parse(20, null));
    }

    @Test
    public void applyMapsTheInputOfEachId() {
        // Each id picks its own mapping. Id 3 wraps the event's value in a list, 7 lists the
        // session's component names, 11 gives the simple class name of the wrapped implementation,
        // and 15 and 16 take the first and second values of the item.
        assertEquals(List.of("p"), new DispatchHandler(3).apply(new Event("p")));
        Session session = new Session(List.of(new Component("a"), new Component("b")));
        assertEquals(List.of("a", "b"), new DispatchHandler(7).apply(session));
        Extractor wrapper = new Extractor() {
            @Override
            public Object getImplementation() {
                return new FlacExtractor(0);
            }
        };
        assertEquals("FlacExtractor", new DispatchHandler(11).apply(wrapper));
        Item pair = new Item("x", "y");
        assertEquals("x", new DispatchHandler(15).apply(pair));
        assertEquals("y", new DispatchHandler(16).apply(pair));
    }

    @Test
    public void applyEncodesAMessageAndKeepsTheBytesWrittenBeforeAnEncoderFailure() {
        DispatchHandler encoder = new DispatchHandler(new Container());
        // When every field can be encoded, the returned array holds the full encoding of both
        // fields.
        byte[] whole = (byte[]) encoder.apply(new Message(150, "hi"));
        assertArrayEquals(new byte[] {0x08, (byte) 0x96, 0x01, 0x12, 0x02, 'h', 'i'}, whole);
        // A plain Object in the second field cannot be encoded. The result keeps only the bytes
        // already written for the field before it, the 'lost' field after it never appears, and
        // the failure is not thrown to the caller.
        byte[] cut = (byte[]) encoder.apply(new Message(1, new Object(), "lost"));
        assertArrayEquals(new byte[] {0x08, 0x01}, cut);
    }

    @Test
    public void extensionsAreLoadedByReflection() throws Exception {
        // Id 23 returns no constructor until FlacLibrary.setLibraries() is called with no names.
        // The finally block sets the list back to 'flacJNI' so later tests do not see the empty
        // list.
        Factory flac = new DispatchHandler(23);
        assertNull(flac.getConstructor());
        FlacLibrary.setLibraries();
        try {
            // The returned constructor takes an int of flags, shown by 7 arriving in
            // FlacExtractor.flags.
            assertEquals(7, ((FlacExtractor) flac.getConstructor().newInstance(7)).flags);
        } finally {
            FlacLibrary.setLibraries("flacJNI");
        }
        // Id 0 resolves both the MIDI extractor constructor and a video frame processor factory
        // reflectively.
        assertTrue(new DispatchHandler(0).getConstructor().newInstance() instanceof MidiExtractor);
        assertTrue(new DispatchHandler(0).get() instanceof DefaultVideoFrameProcessor.Factory);
    }

    @Test
    public void aMissingExtensionClassReachesTheCaller() throws Exception {
        // DispatchHandler defined by a loader that has no androidx.media3 classes.
        ClassLoader parent = DispatchHandler.class.getClassLoader();
        // The loader defines a fresh copy of DispatchHandler from its class file, so that copy's
        // references resolve through this loader, which refuses every androidx.media3 class.
        // Delegating to the parent for DispatchHandler would return the already-linked class, and
        // the lookups would then succeed.
        ClassLoader withoutMedia3 = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("androidx.media3.")) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.equals(DispatchHandler.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try (InputStream in = parent.getResourceAsStream("app/dispatch/DispatchHandler.class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Object handler = withoutMedia3.loadClass(DispatchHandler.class.getName()).getConstructor(int.class).newInstance(0);
        // getConstructor lets the ClassNotFoundException propagate. The Supplier's get, which
        // declares no checked exceptions, wraps it in an IllegalStateException instead.
        assertThrows(ClassNotFoundException.class, ((Factory) handler)::getConstructor);
        IllegalStateException e = assertThrows(IllegalStateException.class, ((Supplier) handler)::get);
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }

    @Test
    public void decodeBitmapWrapsTheDecoderFailures() {
        // This setting is turned off so that the four arbitrary bytes fail to decode instead of
        // being accepted as an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The first argument appears in the message as input length next to data.length. Asking
        // for 9 bytes from a 4-byte array fails with EOFException as the cause instead.
        DecodeException notImage = assertThrows(DecodeException.class, () -> DispatchHandler.decodeBitmap(3, new byte[] {1, 2, 3, 4}));
        assertTrue(notImage.getCause() instanceof BitmapDecodeException);
        assertTrue(notImage.getMessage().endsWith("(data.length = 4, input length = 3)"));
        DecodeException shortData = assertThrows(DecodeException.class, () -> DispatchHandler.decodeBitmap(9, new byte[4]));
        assertTrue(shortData.getCause() instanceof EOFException);
    }

    @Test
    public void acceptRequiresASnapshotValueAndEveryEglReleaseGoesAhead() {
        // accept takes a Snapshot with a non-null value but throws NullPointerException when the
        // value is null. onRelease returns true even for a null argument.
        DispatchHandler handler = new DispatchHandler(0);
        handler.accept(new Snapshot("v"));
        assertThrows(NullPointerException.class, () -> handler.accept(new Snapshot(null)));
        assertTrue(handler.onRelease(null));
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** The parsed value, or the message of the IOException parseToken throws. */
    private static Object parse(int id, Bundle response) {
        // parseToken reads a finished task, so the bundle, possibly null, is set as the task's
        // result before the call.
        PendingTask task = new PendingTask();
        task.setResult(response);
        try {
            return new DispatchHandler(id).parseToken(task);
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
