/*
 * Keeps playback positions per token and item in an observable Compose state map, loaded once from
 * private shared preferences and optionally saved back as small JSON strings. Until initialize
 * runs, record only updates memory. latest picks between a cached position and a server one by
 * update time.
 */
package ru.alsator.streams

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import java.security.MessageDigest
import org.json.JSONObject
import java.time.Instant

object WatchHistory {
    private val positions = mutableStateMapOf<String, WatchPosition>()
    private var preferences: SharedPreferences? = null
    private var lastToken: String? = null
    private var lastNamespace = ""

    fun initialize(context: Context) {
        // Repeat calls return early, so saved entries are read from disk only once per process.
        if (preferences != null) return
        val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        prefs.all.forEach { (key, value) ->
            runCatching {
                val item = JSONObject(value as String)
                positions[key] = WatchPosition(item.getLong("time"), item.getLong("updated"))
            }
        }
        preferences = prefs
    }

    // Entries are namespaced by a SHA-256 hash of the token; the last hash is cached.
    fun key(token: String, id: String): String {
        if (token != lastToken) {
            lastToken = token
            lastNamespace = MessageDigest.getInstance("SHA-256")
                .digest(token.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        return "$lastNamespace:$id"
    }

    fun latest(token: String?, id: String, serverSeconds: Long?, serverUpdatedAt: Long): WatchPosition? {
        if (token.isNullOrBlank()) return null
        val cached = positions[key(token, id)]
        val serverPosition = serverSeconds?.let { WatchPosition(it.coerceAtLeast(0), serverUpdatedAt) }
        // The server value wins when nothing is cached or its update time is strictly newer. For
        // example, cached 100 and server 200 gives the server value, and equal times keep the
        // cached one.
        return if (cached == null || serverPosition != null && cached.updatedAt < serverPosition.updatedAt) serverPosition else cached
    }

    fun record(token: String, id: String, value: WatchPosition, persist: Boolean) {
        val key = key(token, id)
        positions[key] = value
        if (persist) {
            preferences?.edit()?.putString(key, JSONObject().put("time", value.seconds).put("updated", value.updatedAt).toString())?.apply()
        }
    }
}

/**
 * Null or unparseable input yields 0, which ranks that position as the oldest.
 */
fun parseWatchTimestamp(value: String?): Long = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
