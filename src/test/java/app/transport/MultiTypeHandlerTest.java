/*
 * Drives MultiTypeHandler, whose behaviour is chosen by an int kind or by the objects passed to
 * its constructor. Each test exercises one role: an event store, an HTTP upload backend, listener
 * and metrics callbacks, subtitle and cue consumers, a sample-number converter, task completion, a
 * key event reply and a billing result. now is a one-element array read by the store's clock
 * lambda, so a test moves time by assigning now[0]. store() builds a fresh store over events.db
 * with a 10 000 age limit and seeds three transport contexts.
 */
package app.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tasks.PendingTask;

/** The library callbacks MultiTypeHandler carries, each called as its library would. */
@RunWith(RobolectricTestRunner.class)
public class MultiTypeHandlerTest {
    private final long[] now = {100_000};

    private T1.h_2 store() {
        // The clock lambda reads now[0] on every call, so later assignments to it take effect.
        T1.h_2 store = new T1.h_2(RuntimeEnvironment.getApplication(), "events.db", () -> now[0], new T1.h_2.Config(10_000));
        // Seeds contexts with ids 1 to 3. Events are later inserted only for 1 and 2.
        store.a().execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 0), (2, 'fb', 1), (3, 'idle', 2)");
        return store;
    }

    @Test
    public void eventStoreDropsOldEventsReportsAndClearsTheDrops() {
        T1.h_2 store = store();
        SQLiteDatabase db = store.a();
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES"
                + " (1, 'a', 80000), (1, 'a', 89999), (2, 'b', 89000), (1, 'a', 90000)");
        // With now at 100 000 and the 10 000 limit, the cutoff is 90 000. The events at 80 000, 89
        // 999 and 89 000 are older and removed, while the one at exactly 90 000 stays: 3 dropped,
        // 1 left.
        assertEquals(3, new MultiTypeHandler(8, store).b());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "events"));

        now[0] = 200_000;
        P1.a_2 metrics = (P1.a_2) new MultiTypeHandler(7, store).b();
        // The window runs from 100 000, the clock value when the store was made, to the new now of
        // 200 000.
        assertArrayEquals(new long[] {100_000, 200_000}, metrics.window);
        Map<Object, Object> drops = new HashMap<>();
        for (Object source : metrics.logSources) {
            drops.put(((Map.Entry<?, ?>) source).getKey(), ((Map.Entry<?, ?>) source).getValue());
        }
        // Keyed by transport name, the drops count two MESSAGE_TOO_OLD for a and one for b,
        // matching the three removals above.
        assertEquals(Map.of("a", Map.of(P1.c_2.MESSAGE_TOO_OLD, 2L), "b", Map.of(P1.c_2.MESSAGE_TOO_OLD, 1L)), drops);

        // Kind 9 over the wrapped store returns null, empties log_event_dropped and records 200
        // 000 as the last metrics upload.
        assertNull(new MultiTypeHandler(9, new S1.k_2(store)).b());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        assertEquals(200_000, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));
    }

    @Test
    public void otherKindsScheduleEachContextWithEvents() {
        T1.h_2 store = store();
        store.a().execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1, 'a', 1), (1, 'a', 2), (2, 'b', 3)");
        List<String> scheduled = new ArrayList<>();
        // Each expected string joins the seeded name and number of a context with attempt 1 and
        // force false; for example, cct, 0, 1 and false give cct01false. Context 3 has no events
        // and is never scheduled. Sorting removes any dependence on row order.
        new MultiTypeHandler(0, new S1.l_2(store, (context, attempt, force) -> scheduled.add(context.a + context.b + attempt + force))).b();
        scheduled.sort(null);
        assertEquals(List.of("cct01false", "fb11false"), scheduled);
    }

    @Test
    public void uploadPostsGzipJsonAndReadsTheReply() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 binds any free loopback port. The handler gunzips every request and records the
        // api key header, null when absent, together with the JSON, then picks a reply by path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
            seen.add(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key") + " " + new String(body, UTF_8));
            String path = exchange.getRequestURI().getPath();
            byte[] reply = "{\"nextRequestWaitMillis\":\"3600\"}".getBytes(UTF_8);
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/new");
                exchange.sendResponseHeaders(307, -1);
            } else if (path.equals("/busy")) {
                exchange.sendResponseHeaders(503, -1);
            } else if (path.equals("/gzip")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                    out.write(reply);
                }
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        l3.d_2 config = new l3.d_2();
        // Registers an encoder that writes the value's a field under logRequest, which fixes the
        // JSON the server expects to see.
        config.q.put(L1.i_2.class, (value, context) -> context.add("logRequest", ((L1.i_2) value).a));
        MultiTypeHandler backend = new MultiTypeHandler(0, new K1.c_2(new l3.d_2.DataEncoder(config), 5_000));
        L1.i_2 body = new L1.i_2(List.of("e1", 2));
        try {
            K1.b_2 response = backend.sendRequest(new a2.k_2(new URL(base + "/gzip"), body, "key"));
            assertEquals(200, response.a);
            // nextRequestWaitMillis arrives as the string "3600" but is read as the number 3600,
            // from a gzip-encoded reply here and from a plain one on the next line.
            assertEquals(3600, response.c);
            assertEquals(3600, backend.sendRequest(new a2.k_2(new URL(base + "/plain"), body, null)).c);
            response = backend.sendRequest(new a2.k_2(new URL(base + "/moved"), body, null));
            assertEquals(307, response.a);
            // The redirect is not followed: the 307 status and its Location are returned, and seen
            // gets one entry for that request.
            assertEquals(new URL("http://127.0.0.1/new"), response.b);
            response = backend.sendRequest(new a2.k_2(new URL(base + "/busy"), body, null));
            // A 503 reply gives a wait of 0 even though no body was sent.
            assertEquals(List.of(503, 0L), List.of(response.a, response.c));
            String json = "{\"logRequest\":[\"e1\",2]}";
            // Four requests carried identical JSON, and only the first one had a key.
            assertEquals(List.of("key " + json, "null " + json, "null " + json, "null " + json), seen);

            L1.i_2 unencodable = new L1.i_2(List.of(new Object()));
            // An encoding failure comes back as status 400 instead of being thrown.
            assertEquals(400, backend.sendRequest(new a2.k_2(new URL(base + "/plain"), unencodable, null)).a);
        } finally {
            server.stop(0);
        }
        // Closing the socket frees its port, leaving nothing listening there, so the connection
        // fails and is reported as status 500.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(500, backend.sendRequest(new a2.k_2(new URL("http://127.0.0.1:" + closedPort + "/"), body, null)).a);
    }

    @Test
    public void listenerEventsAndSubtitleCuesReachTheirTargets() throws IOException {
        List<Object> told = new ArrayList<>();
        X.J_2 listener = new X.J_2() {
            @Override public void B(X.B_2 value) { told.add(value); }
            @Override public void h(X.e_2 value) { told.add(value); }
            @Override public void g(Z.c_2 value) { told.add(value); }
            @Override public void C(X.D_2 value) { told.add(value); }
            @Override public void p(List<?> value) { told.add(value); }
        };
        e0.B_2.Player player = new e0.B_2.Player();
        player.K = new X.B_2();
        List<Object> values = List.of(new X.B_2(), new X.e_2(), new Z.c_2(), player.K, new X.D_2(), List.of(1));
        // Kinds 16 to 21 each forward one payload to a different listener method. Only kind 19
        // differs: it receives new e0.B_2(player) and is expected to report player.K.
        Object[] payloads = {values.get(0), values.get(1), values.get(2), new e0.B_2(player), values.get(4), values.get(5)};
        for (int kind = 16; kind <= 21; kind++) {
            new MultiTypeHandler(kind, payloads[kind - 16]).a(listener);
        }
        assertEquals(values, told);

        f0.i_2 metrics = new f0.i_2();
        e0.h_2 counters = new e0.h_2();
        counters.g = 2;
        counters.e = 30;
        // Called twice with g=2 and e=30, the counters add up to x=4 and y=60. The last call,
        // built with A_2(2), sets v to 2, and the error passed to kind 23 is kept in n.
        new MultiTypeHandler(22, counters).a(metrics);
        new MultiTypeHandler(22, counters).a(metrics);
        X.G_2 error = new X.G_2();
        new MultiTypeHandler(23, error).a(metrics);
        new MultiTypeHandler(new f0.a_2(), new q0.v_2(), new q0.A_2(2), new IOException(), false).a(metrics);
        assertEquals(List.of(4, 60, 2), List.of(metrics.x, metrics.y, metrics.v));
        assertSame(error, metrics.n);

        V0.h_2 extractor = new V0.h_2();
        extractor.j = 1_000;
        MultiTypeHandler subtitles = new MultiTypeHandler(11, extractor);
        // Cues timed before extractor.j are skipped: 999 is earlier than 1 000 and is not output,
        // while 1 000 is. Once j is changed, the cue at 0 is output too. All three are still
        // recorded in c.
        subtitles.accept(new V0.a_2(List.of("before"), 999, 100));
        subtitles.accept(new V0.a_2(List.of("at"), 1_000, 100));
        extractor.j = -9223372036854775807L;
        subtitles.accept(new V0.a_2(List.of("unset"), 0, 100));
        assertEquals(3, extractor.c.size());
        assertEquals(List.of(extractor.c.get(1), extractor.c.get(2)), extractor.output);
        // The first output's bytes equal P3.a_2.j applied to the same cue list and the same 100.
        assertArrayEquals(P3.a_2.j(List.of("at"), 100), extractor.output.get(0).b);

        I2.z consumer = new I2.z();
        V0.a_2 cues = new V0.a_2(List.of(), 0, 0);
        new MultiTypeHandler(12, consumer).accept(cues);
        assertEquals(List.of(cues), consumer.received);
        S0.u_2 input = new S0.u_2();
        // Both calls return the very object they were given.
        assertSame(input, new MultiTypeHandler(0, new S0.n_2()).apply(input));
        e0.l_2 component = new e0.l_2();
        assertSame(component, new MultiTypeHandler(0, component).get());
    }

    @Test
    public void flacSampleNumberIsKeptWithinTheStream() {
        MultiTypeHandler converter = new MultiTypeHandler(0, new y0.p(44_100, 441_000));
        // 500 000 times 44 100 divided by one million gives 22 050. A negative input clamps to 0,
        // and an input past the end clamps to 440 999, one less than the 441 000 total.
        assertEquals(22_050, converter.e(500_000));
        assertEquals(0, converter.e(-1));
        assertEquals(440_999, converter.e(10_000_000));
    }

    @Test
    public void finishedTaskGoesToItsPigeonResult() {
        List<Object> got = new ArrayList<>();
        K4.k_2 result = new K4.k_2() {
            @Override public void c() { got.add("done"); }
            @Override public void b(Exception exception) { got.add(exception); }
            @Override public void d(Object value) { got.add(value); }
        };
        PendingTask ok = new PendingTask();
        ok.setResult("token");
        PendingTask failed = new PendingTask();
        Exception boom = new Exception("boom");
        failed.setException(boom);
        // The same two tasks produce different calls per kind. Kind 3 reports only completion or
        // the exception, while kind 4 passes on the value or the exception.
        for (int kind : new int[] {3, 4}) {
            new MultiTypeHandler(kind, result).i(ok);
            new MultiTypeHandler(kind, result).i(failed);
        }
        assertEquals(List.of("done", boom, "token", boom), got);
    }

    @Test
    public void keyEventReplyTellsWhetherItWasHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        MultiTypeHandler reply = new MultiTypeHandler(0, new n0.u_2((C1.T_2) handled::add));
        // Only a JSON boolean true counts as handled. The string "maybe" and a null reply both
        // report false.
        reply.k(new JSONObject("{\"handled\":true}"));
        reply.k(new JSONObject("{\"handled\":\"maybe\"}"));
        reply.k(null);
        assertEquals(List.of(true, false, false), handled);
    }

    @Test
    public void alternativeBillingChoiceIsSentToDart() throws Exception {
        List<Object> sent = new ArrayList<>();
        BinaryMessenger messenger = new BinaryMessenger();
        messenger.dart = new BinaryMessenger.DartSide() {
            @Override public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
                sent.add(channel);
                sent.add(call.arguments);
                result.success(List.of());
            }

            @Override public void onEvent(String channel, Object event) { sent.add(event); }
        };
        ArrayList<C1.x_2> products = new ArrayList<>(List.of(new C1.x_2("gold", "subs", "offer"),
                new C1.x_2("coins", "inapp", null), new C1.x_2("gem", "other", null)));
        // The empty original transaction id arrives on the Dart side as null.
        JSONObject json = new JSONObject("{\"originalExternalTransactionId\":\"\",\"externalTransactionToken\":\"tok\"}");
        new MultiTypeHandler(0, new P4.f_2(messenger)).handlePurchaseResult(new B.a_2(json, products));

        // Only the channel name and the arguments are recorded; the event callback is never
        // reached.
        assertEquals(2, sent.size());
        assertEquals("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling", sent.get(0));
        P4.M_2 details = (P4.M_2) ((List<?>) sent.get(1)).get(0);
        assertNull(details.a);
        assertEquals("tok", details.b);
        List<String> shown = new ArrayList<>();
        for (P4.N_2 product : details.c) {
            shown.add(product.a + " " + product.b + " " + product.c);
        }
        // Each product shows its first two values, with null where none was given, then a type.
        // subs becomes SUBS, and every other type, including "other", becomes INAPP.
        assertEquals(List.of("gold offer SUBS", "coins null INAPP", "gem null INAPP"), shown);
    }
}
