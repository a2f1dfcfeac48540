/*
 * Runs one of many unrelated callback behaviours, chosen by the kind value fixed at construction.
 * Each method casts payload, and sometimes its argument, to the type that behaviour needs, so a
 * kind and payload that do not match fail with a ClassCastException on the first call. The
 * behaviours include listener updates, cue collection, SQLite upkeep of event and dropped-event
 * tables, a gzip JSON POST, a time-to-index conversion, a message sent on a Flutter channel and
 * three Flutter method-call dispatchers. No state is shared between calls beyond the two
 * constructor values.
 */
package app.transport

import B2.g_2
import tasks.PendingTask

import C1.T_2
import C1.x_2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.google.common.base.Function
import com.google.common.base.Supplier

import I2.z

import K.V_2

import L1.m_2

import P4.M_2
import P4.N_2
import P4.f_2

import S0.n_2
import S0.u_2

import S1.l_2

import X.B_2
import X.D_2
import X.G_2
import X.J_2

import a0.h_2
import a0.v_2

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.util.Log

import f0.i_2

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import music.MusicPcmPlugin

import org.json.JSONException
import org.json.JSONObject

import app.audio.AudioRouteForcer
import app.audio.CameraFilterHandler

import q0.A_2

import u2.i2

/**
 * Shared callback object; [kind] selects which behaviour each callback method runs
 * and [payload] holds the object that behaviour works on.
 */
class MultiTypeHandler(
    val kind: Int,
    val payload: Any,
) : y0.e_2, F4.c_2, B2.e_2, Function<Any, Any>, U1.b_2, a0.c_2, Supplier<Any>, h_2, MethodChannel.MethodCallHandler, g_2 {

    /**
     * Only payload and kind are kept, and source is not stored.
     */
    constructor(source: f0.a_2, payload: Any, kind: Int) : this(kind, payload)

    /**
     * Always sets kind 24 with loadData as payload, and the other arguments are not kept. a()
     * therefore takes its else branch and copies loadData.a into the listener's v.
     */
    constructor(
        source: f0.a_2,
        loadInfo: q0.v_2,
        loadData: A_2,
        error: IOException,
        canceled: Boolean,
    ) : this(24, loadData)

    /**
     * Kinds 16 to 21 hand the payload to one method of a J_2 listener; kind 19 passes the nested
     * q.K instead of the payload itself. Kinds 22, 23 and every other kind write fields of an i_2
     * listener.
     */
    override fun a(listener: Any) {
        when (kind) {
            16 -> {
                val value = payload as B_2
                (listener as J_2).B(value)
            }
            17 -> {
                val value = payload as X.e_2
                (listener as J_2).h(value)
            }
            18 -> {
                val value = payload as Z.c_2
                (listener as J_2).g(value)
            }
            19 -> {
                val value = payload as e0.B_2
                (listener as J_2).B(value.q.K)
            }
            20 -> {
                val value = payload as D_2
                (listener as J_2).C(value)
            }
            21 -> {
                val value = payload as List<*>
                (listener as J_2).p(value)
            }
            22 -> {
                val counters = payload as e0.h_2
                val target = listener as i_2
                // The counters add to x and y rather than replacing them, so repeated calls
                // accumulate: x=5 with g=3 gives 8.
                target.x += counters.g
                target.y += counters.e
            }
            23 -> {
                val value = payload as G_2
                (listener as i_2).n = value
            }
            else -> {
                // Any kind outside 16 to 23 lands here, including the 24 set by the five-argument
                // constructor.
                val loadData = payload as A_2
                val target = listener as i_2
                target.v = loadData.a
            }
        }
    }

    override fun accept(item: Any) {
        when (kind) {
            11 -> {
                val handler = payload as V0.h_2
                val cues = item as V0.a_2
                // The entry keeps the cue's b together with a value combined from the cue's a and
                // c.
                val entry = V0.g_2(cues.b, P3.a_2.j(cues.a, cues.c))
                // Every entry is appended to handler.c, whether or not it is forwarded below.
                handler.c.add(entry)
                val limit = handler.j
                // When j holds this sentinel, every entry is forwarded. Otherwise only entries at
                // or past the limit are forwarded: with j=1000, b=999 is only stored, while b=1000
                // is also passed to handler.a.
                if (limit == -9223372036854775807L || cues.b >= limit) {
                    handler.a(entry)
                }
            }
            else -> {
                // Kinds other than 11 pass the item straight to the z payload, unchanged apart
                // from the cast.
                val target = payload as z
                target.a(item as V0.a_2)
            }
        }
    }

    /**
     * Returns the input itself once it has been cast to u_2, so an input of another type throws
     * here.
     */
    override fun apply(input: Any): Any {
        val source = payload as n_2
        val value = input as u_2
        return value
    }

    /**
     * Kinds 7, 8 and 9 each run inside one database transaction. setTransactionSuccessful is
     * reached only after every statement succeeds, and endTransaction always runs in finally, so
     * an exception rolls the work back. Any other kind re-queues stored contexts.
     */
    override fun b(): Any? {
        val target = payload
        when (kind) {
            7 -> {
                val store = target as T1.h_2
                // The builder's fields are set to null, an empty list, null and an empty string
                // before the query result is applied.
                val builder = P1.a_2.Builder()
                builder.r = null
                builder.s = ArrayList<Any?>()
                builder.t = null
                builder.q = ""
                // droppedBySource starts empty and goes, together with the store and the builder,
                // into the R1.a_2 object passed with the cursor to T1.h_2.h. Whatever that returns
                // is cast to P1.a_2 and becomes the result.
                val droppedBySource = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val metrics: P1.a_2
                try {
                    metrics = T1.h_2.h(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf()),
                        R1.a_2(store, droppedBySource, builder, 3),
                    ) as P1.a_2
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            8 -> {
                val store = target as T1.h_2
                // For example, r.h() returning 100000 with t.d = 86400 gives a cutoff of 13600,
                // and only rows with timestamp_ms below 13600 are counted and deleted.
                val cutoff = store.r.h() - store.t.d
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                val deleted: Int
                try {
                    // The count query and the delete share this array, so both use the same cutoff
                    // inside the same transaction.
                    val args = arrayOf(cutoff.toString())
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args,
                    )
                    try {
                        // There is one store.e call per transport_name group, with that group's
                        // row count and the MESSAGE_TOO_OLD reason, so the counts are recorded
                        // before those rows are removed.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.e(count, P1.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        // The cursor is closed even if store.e throws, and always before the
                        // delete runs.
                        cursor.close()
                    }
                    // delete returns the number of rows removed, and that number is the method's
                    // result, 0 when nothing is older than the cutoff.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            9 -> {
                // Kind 9 reaches the store through the payload's i field, not through the payload
                // directly.
                val store = (target as S1.k_2).i as T1.h_2
                val database: SQLiteDatabase = store.a()
                database.beginTransaction()
                try {
                    // Both statements share one transaction, so the dropped counts are cleared
                    // only if the new upload time is written as well. That time is appended to the
                    // SQL text as a number.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.r.h()).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Loads contexts from the uploader's store through QueryFunction(15) and passes
                // each one to uploader.c.a with the arguments 1 and false. The result is always
                // null.
                val uploader = target as l_2
                val source = uploader.b
                val store = source as T1.h_2
                val query = QueryFunction(15)
                val contexts = store.c(query)
                val iterable = contexts as Iterable<M1.i_2>
                val iterator = iterable.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    uploader.c.a(item, 1, false)
                }
                return null
            }
        }
    }

    /**
     * The payload must be a Kotlin function of one argument, and its return value is discarded.
     */
    override fun c(value: Any) {
        (payload as (Any) -> Any?).invoke(value)
    }

    @Throws(IOException::class)
    fun sendRequest(request: a2.k_2): K1.b_2 {
        val backend = payload as K1.c_2
        val url = request.r as URL
        val tag = i2.c("CctTransportBackend")
        // The check skips formatting the message when INFO logging is off.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from backend.g.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.g
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed here. A 301, 302 or 307 comes back to the caller with its
        // Location instead.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // Content-Encoding gzip describes the GZIPOutputStream used below. Accept-Encoding lets
        // the server compress its reply, which the response branch decodes.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when request.t is not null.
        val apiKey = request.t as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream before the connection stream, so the
            // gzip trailer is written before the response is requested.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    val encoder = backend.a
                    val body = request.s as L1.i_2
                    // OutputStreamWriter is given no charset, so the JSON text is encoded with the
                    // platform default.
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    val config = encoder.q as l3.d_2
                    val jsonWriter = l3.e_2(bufferedWriter, config.q, config.r, config.s, config.t)
                    jsonWriter.f(body)
                    jsonWriter.h()
                    jsonWriter.b.flush()
                }
            }
        } catch (e: ConnectException) {
            return errorResponse(e, 500)
        } catch (e: UnknownHostException) {
            return errorResponse(e, 500)
        } catch (e: j3.b_2) {
            i2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return K1.b_2(400, null, 0)
        } catch (e: IOException) {
            i2.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return K1.b_2(400, null, 0)
        }

        // getResponseCode waits for the server's headers and is reached only after the whole body
        // has been written.
        val responseCode = httpURLConnection.getResponseCode()
        val statusTag = i2.c("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        i2.a("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
        i2.a("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
        // For a redirect, the Location header becomes the URL in the result and the third value is
        // 0.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val headerField = httpURLConnection.getHeaderField("Location")
            return K1.b_2(responseCode, URL(headerField), 0)
        } else if (responseCode != 200) {
            // Any other status that is not 200 is returned as it is, with no URL and 0.
            return K1.b_2(responseCode, null, 0)
        } else {
            val inputStream = httpURLConnection.inputStream

            // The reply is gunzipped only when its Content-Encoding is exactly "gzip". Both
            // streams are closed by use, even if parsing throws.
            inputStream.use {
                val decodedStream: InputStream =
                    if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                decodedStream.use {
                    // The third value is the a field of what m_2.a reads from the body. Returning
                    // inside use still closes both streams first.
                    return K1.b_2(
                        responseCode,
                        null,
                        m_2.a(BufferedReader(InputStreamReader(decodedStream))).a,
                    )
                }
            }
        }
    }

    /**
     * Both callers pass 500, which matches the logged text.
     */
    private fun errorResponse(e: IOException, code: Int): K1.b_2 {
        i2.b("CctTransportBackend", "Couldn't open connection, returning with 500", e)
        return K1.b_2(code, null, 0)
    }

    override fun e(timeUs: Long): Long {
        val metadata = payload as y0.p
        // Multiplying before dividing keeps precision: timeUs 2500000 with e=44100 gives 110250,
        // which then goes to v_2.j together with the bounds 0 and j-1.
        return v_2.j(timeUs * metadata.e / 1000000, 0, metadata.j - 1)
    }

    /**
     * Converts purchase details into an M_2 and sends it, as a one-element list, on the named
     * Flutter channel. The reply goes to a P4.e_2 that wraps a C5.c_2 callback.
     */
    fun handlePurchaseResult(details: B.a_2) {
        val callbackApi = payload as f_2
        val jsonObject = details.r as JSONObject
        // optString returns an empty string for a missing key, so a missing original id becomes
        // null, while a missing token stays empty.
        val originalTransactionId: String? = jsonObject.optString("originalExternalTransactionId").ifEmpty { null }
        val transactionToken = jsonObject.optString("externalTransactionToken")
        val products = details.s as ArrayList<x_2>
        // The list is sized to the number of products, since exactly one N_2 is added per product.
        val platformProducts = ArrayList<N_2>(products.size)
        for (product in products) {
            val id = product.a
            val offerToken = product.c
            val type = product.b
            // Any type other than "subs", including unknown values, is treated as INAPP.
            val productType = when (type) {
                "inapp" -> P4.B_2.INAPP
                "subs" -> P4.B_2.SUBS
                else -> P4.B_2.INAPP
            }
            platformProducts.add(N_2(id, offerToken, productType))
        }
        val userChoiceDetails = M_2(originalTransactionId, transactionToken, platformProducts)
        val onReply = V_2(3)
        val callback = C5.c_2(3, onReply)
        val messenger = callbackApi.a
        val codec = f_2.b.a() as F4.n_2
        val channel = x3.z(
            messenger,
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            codec,
            null,
        )
        val message = listOf(userChoiceDetails)
        val reply = P4.e_2(
            callback,
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            2,
        )
        channel.P(message, reply)
    }

    override fun get(): Any {
        return payload as e0.l_2
    }

    override fun i(task: PendingTask) {
        val listener = payload as K4.k_2
        when (kind) {
            // On success, kind 3 calls c() with no value, while other kinds pass task.result to d.
            // On failure, every kind passes the exception to b.
            3 -> if (task.isSuccessful) listener.c() else listener.b(task.exception)
            else -> if (task.isSuccessful) listener.d(task.result) else listener.b(task.exception)
        }
    }

    override fun k(reply: Any?) {
        val channel = payload as n0.u_2
        var handled = false
        // handled stays false when the reply is null or its JSON lacks a boolean "handled". In
        // both cases false is still reported. A reply that is not a JSONObject throws a
        // ClassCastException, which this catch does not handle.
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (channel.r as T_2).e(handled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kind 26 serves audio routing, kind 27 camera filters and any other kind PCM music
        // playback. Each call gets exactly one direct reply or is handed on. A method name that is
        // unknown or null gets notImplemented, and any Throwable becomes a NATIVE_ERROR error
        // carrying its message.
        when (kind) {
            26 -> {
                val audioForcer = payload as AudioRouteForcer
                try {
                    val method = call.method
                    if (method != null) {
                        when (method) {
                            "isSpeakerphoneOn" -> {
                                // The AudioManager is looked up by the "audio" service name on
                                // each call.
                                val on = (audioForcer.context.getSystemService("audio") as AudioManager).isSpeakerphoneOn
                                result.success(on)
                                return
                            }
                            "forceSpeakerphone" -> {
                                val forced = audioForcer.forceSpeakerphone(true)
                                result.success(forced)
                                return
                            }
                            "restoreVoiceCallVolume" -> {
                                val restored = audioForcer.restoreVoiceCallVolume()
                                result.success(restored)
                                return
                            }
                            "setCallEarpieceMode" -> {
                                // A missing or non-Boolean argument counts as false, and the reply
                                // is TRUE either way.
                                val enabled = call.arguments as? Boolean
                                audioForcer.oneToOneCall = (enabled == true)
                                result.success(java.lang.Boolean.TRUE)
                                return
                            }
                            "releaseSpeakerphone" -> {
                                val released = audioForcer.forceSpeakerphone(false)
                                result.success(released)
                                return
                            }
                            "boostVoiceCallVolume" -> {
                                val boosted = audioForcer.boostVoiceCallVolume()
                                result.success(boosted)
                                return
                            }
                            "isBluetoothAudioConnected" -> {
                                val connected = audioForcer.isBluetoothAudioConnected()
                                result.success(connected)
                                return
                            }
                            "detachNativeAec" -> {
                                audioForcer.detachNativeAec()
                                result.success(java.lang.Boolean.TRUE)
                                return
                            }
                            "attachNativeAec" -> {
                                val attached = audioForcer.attachNativeAec()
                                result.success(attached)
                                return
                            }
                        }
                    }
                    // Reached only when the method name is null or matches none of the cases
                    // above.
                    result.notImplemented()
                } catch (th: Throwable) {
                    Log.e("AudioRouteForcer", "method ${call.method} failed", th)
                    result.error("NATIVE_ERROR", th.message, null)
                }
                return
            }
            27 -> {
                val cameraPlugin = payload as CameraFilterHandler
                val methodName = call.method
                try {
                    when (methodName) {
                        "setFilter" -> {
                            val filterId = call.argument<String>("filterId")
                            // setFilter and attach pass result on to the camera handler, which
                            // must reply itself. No reply is sent from here for these two.
                            cameraPlugin.setFilter(filterId, result)
                            return
                        }
                        "detach" -> {
                            cameraPlugin.detachProcessor()
                            result.success(java.lang.Boolean.TRUE)
                            return
                        }
                        "attach" -> {
                            val trackId = call.argument<String>("trackId")
                            cameraPlugin.attachProcessor(trackId, result)
                            return
                        }
                        else -> {
                            // A null method name also lands here, since it matches none of the
                            // strings.
                            result.notImplemented()
                            return
                        }
                    }
                } catch (e: Throwable) {
                    Log.e("CameraFilterPlugin", "method $methodName failed", e)
                    result.error("NATIVE_ERROR", e.message, null)
                    return
                }
            }
            else -> {
                val plugin = payload as MusicPcmPlugin
                try {
                    val method = call.method
                    if (method != null) {
                        when (method) {
                            "resume" -> {
                                // resume and pause only flip aborted on the current decoder. With
                                // no decoder they do nothing but still reply TRUE.
                                plugin.decoder?.aborted = false
                                result.success(java.lang.Boolean.TRUE)
                                return
                            }
                            "stop" -> {
                                // The player's thread reference is cleared and plugin.decoder is
                                // set to null, so a later resume or pause finds no decoder. A
                                // repeated stop still replies TRUE.
                                plugin.decoder?.let { player ->
                                    player.running = false
                                    // running is cleared before the interrupt.
                                    player.thread?.interrupt()
                                    player.thread = null
                                }
                                plugin.decoder = null
                                result.success(java.lang.Boolean.TRUE)
                                return
                            }
                            "pause" -> {
                                plugin.decoder?.aborted = true
                                result.success(java.lang.Boolean.TRUE)
                                return
                            }
                            "start" -> {
                                val filePath = call.argument<String>("filePath")
                                // startPositionMs may arrive as any Number and is converted to
                                // Long, defaulting to 0 when absent. filePath is passed on even
                                // when it is null.
                                val startPositionMs = call.argument<Number>("startPositionMs")
                                plugin.start(filePath, startPositionMs?.toLong() ?: 0L, result)
                                return
                            }
                        }
                    }
                    result.notImplemented()
                } catch (e: Throwable) {
                    Log.e("MusicPcmPlugin", "method " + call.method + " failed", e)
                    result.error("NATIVE_ERROR", e.message, null)
                }
                return
            }
        }
    }
}
