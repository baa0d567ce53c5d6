/*
 * Persists per-source import timings and counts as JSON strings in a private SharedPreferences
 * file, and renders them as Spanish or English summary text. A separate overview joins the last
 * saved text, which has a heap snapshot appended at save time, with the latest profile-opening
 * record and the PIN time. Companion helpers capture memory figures and map exceptions to short
 * error codes.
 */
package com.brirotix.player

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.os.Debug
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.take

class ImportDiagnostics(context: Context) {
    private val prefs = context.getSharedPreferences("import_diagnostics_v1", Context.MODE_PRIVATE)

    fun save(source: String, data: JSONObject) = prefs.edit().putString(source, data.toString()).apply()

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON, so
     * callers treat a corrupt entry as absent.
     */
    fun read(source: String): JSONObject? =
        prefs.getString(source, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun summary(source: String, english: Boolean = false): String {
        val data = read(source) ?: return ""
        // optLong gives 0 for a missing key, so absent timings print "0.0 s"; 1234 ms prints "1.2
        // s", and Locale.ROOT keeps the decimal dot whatever the device locale.
        fun seconds(key: String) = String.format(Locale.ROOT, "%.1f s", data.optLong(key) / 1000.0)
        // The EPG line appears only when epgDownloadMs is present; processing time and programme
        // count then default to 0 if missing.
        val epg = if (data.has("epgDownloadMs")) {
            "EPG: ${seconds("epgDownloadMs")} + ${seconds("epgProcessMs")} · ${data.optInt("epgProgrammes")}\n"
        } else ""
        return (if (english) "Download: " else "Descarga: ") + seconds("downloadMs") + " · " +
            (if (english) "Save: " else "Guardado: ") + seconds("saveMs") + " · " +
            (if (english) "Local view: " else "Vista local: ") + seconds("snapshotMs") + "\n" +
            "${if (english) "New: " else "Nuevos: "}${data.optInt("added")} · ${if (english) "Modified: " else "Modificados: "}${data.optInt("changed")} · " +
            "${if (english) "Unchanged: " else "Sin cambios: "}${data.optInt("unchanged")} · ${if (english) "Removed: " else "Retirados: "}${data.optInt("removed")}\n" +
            epg +
            (if (english) "Result: " else "Resultado: ") + "${data.optString("result")} · ${data.optString("at")}"
    }

    fun saveOverview(text: String) {
        val memory = memory()
        prefs.edit().putString(
            "@last",
            text.take(24_000) + "\n\n" +
                "Memoria Java / Java heap: ${memory.optLong("heapUsedMiB")} / ${memory.optLong("heapMaxMiB")} MiB · " +
                "Nativa / Native: ${memory.optLong("nativeMiB")} MiB",
        ).apply()
    }

    fun saveOpening(value: JSONObject) = prefs.edit().putString("@opening", value.toString()).apply()
    fun pinTime(ms: Long) = prefs.edit().putLong("@pin-ms", ms).apply()

    fun overview(): String {
        // An unparseable opening record counts as missing, so the whole profile section is
        // dropped.
        val opening = prefs.getString("@opening", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val profile = opening?.let {
            "\n\n" +
                "Preparación local del perfil / Local profile preparation\n" +
                "${it.optInt("titles")} títulos / titles · ${it.optInt("sources")} listas / sources\n" +
                "PIN: ${prefs.getLong("@pin-ms", 0)} ms · " +
                "Espera / Queue: ${it.optLong("queueMs")} ms · " +
                "Lectura / Read: ${it.optLong("readMs")} ms · " +
                "Agrupación e índices / Grouping and index: ${it.optLong("groupingMs")} ms\n" +
                "Parte de la preparación puede ocurrir durante la intro o el PIN. / Preparation may run during the intro or PIN."
        }.orEmpty()
        return (prefs.getString("@last", "").orEmpty()) + profile
    }

    companion object {
        /**
         * Integer division rounds down to whole MiB, so 1,572,864 bytes gives 1.
         */
        fun memory(): JSONObject {
            val runtime = Runtime.getRuntime()
            return JSONObject()
                .put("heapUsedMiB", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024))
                .put("heapMaxMiB", runtime.maxMemory() / (1024 * 1024))
                .put("nativeMiB", Debug.getNativeHeapAllocatedSize() / (1024 * 1024))
        }

        /**
         * Order matters: cancellation is checked before the cause-chain scan, so a cancelled job
         * is never reported as TIMEOUT. The scan catches a wrapped InterruptedIOException before
         * the SQLite checks run, and SQLiteFullException is tested ahead of its superclass
         * SQLiteException.
         */
        fun error(e: Throwable): String = when {
            e is CancellationException -> "CANCELLED"
            generateSequence(e) { it.cause }.any { it is InterruptedIOException } -> "TIMEOUT"
            e is SQLiteFullException -> "STORAGE_FULL"
            e is SQLiteException -> "DATABASE"
            e is IllegalArgumentException || e is JSONException -> "INVALID_RESPONSE"
            else -> "FAILED"
        }
    }
}
