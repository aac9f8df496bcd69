/*
 * Fetches and parses per-stream playback tracks (chapters, preview thumbnails and a subtitle
 * check) from a server over HTTP. Each fetch function builds its request through trackConnection,
 * runs it on the IO dispatcher and always disconnects in a finally block. parseWebVtt turns cue
 * files into sorted entries using parseVttTime, and fetchPreviewFrames builds on those entries.
 * Non-2xx responses and I/O failures become null, an empty list or false instead of an exception.
 */
package ru.alsator.streams

import android.net.Uri

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

internal fun parseVttTime(value: String): Long? = runCatching {
    val parts = value.replace(',', '.').split(*charArrayOf()).map(String::toDouble)
    require(parts.size in 2..3)
    (parts.fold(0.0) { accumulator, number -> accumulator * 60 + number } * 1000.0).toLong()
}.getOrNull()

internal fun parseWebVtt(text: String): List<VttEntry> {
    val trimmed = text.removePrefix("").trimStart()
    if (!trimmed.startsWith("")) return emptyList()
    return text.replace("\r\n", "\n").split(Regex("")).mapNotNull { block ->
        val lines = block.lines()
        // Comment blocks are skipped whole, even if they happen to contain an arrow.
        if (lines.firstOrNull()?.startsWith("NOTE") == true) return@mapNotNull null
        val arrowIndex = lines.indexOfFirst { it.contains("-->") }
        if (arrowIndex < 0) return@mapNotNull null
        val timingParts = lines[arrowIndex].split("-->")
        val start = parseVttTime(timingParts[0].trim()) ?: return@mapNotNull null
        // Only the text before the first space is parsed, so cue settings after the end time are
        // ignored.
        val end = parseVttTime(timingParts[1].trim().substringBefore(' ')) ?: return@mapNotNull null
        // Zero-length or reversed cues are dropped.
        if (end <= start) return@mapNotNull null
        VttEntry(start, end, lines.drop(arrowIndex + 1).joinToString("\n").trim())
    }.sortedBy { it.startMs }
}

private fun trackConnection(base: String, id: String, name: String, token: String?): HttpURLConnection =
    (URL("${base.trimEnd(*charArrayOf())}/api/stream/$id/$name").openConnection() as HttpURLConnection).apply {
        // The connect timeout is 10 s and the read timeout is 15 s.
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("Accept", "text/vtt, application/json")
        // The Authorization header is sent only for a non-blank token, so anonymous requests carry
        // none.
        if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
    }

/** null означает, что главы получить не удалось; пустой список — что глав нет. */
suspend fun fetchPlaybackChapters(base: String, id: String, token: String?): List<PlaybackChapter>? =
    withContext(Dispatchers.IO) {
        val connection = trackConnection(base, id, "chapters", token)
        try {
            if (connection.responseCode !in 200..299) return@withContext null
            val body = connection.inputStream.bufferedReader().use { it.readText() }.trim()
            if (body == "null" || body == "[]" || body.isBlank()) return@withContext emptyList()
            val json = JSONObject(body)
            // The body is read as an object whose keys are timestamps and whose values are titles;
            // keys that fail parseVttTime are dropped, and a non-object body throws JSONException,
            // which yields null.
            json.keys().asSequence()
                .mapNotNull { key -> parseVttTime(key)?.let { it to json.optString(key) } }
                .filter { (_, title) -> title.isNotBlank() && title != "null" }
                .map { (start, title) -> PlaybackChapter(start, title) }
                .sortedBy { it.startMs }.toList()
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        } finally {
            // This runs on every path, including the early returns inside withContext.
            connection.disconnect()
        }
    }

suspend fun fetchPreviewFrames(base: String, id: String, token: String?): List<PreviewFrame> =
    withContext(Dispatchers.IO) {
        val connection = trackConnection(base, id, "thumbnails.vtt", token)
        try {
            if (connection.responseCode !in 200..299) return@withContext emptyList()
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            parseWebVtt(text).mapNotNull { entry ->
                val target = entry.text.lineSequence().firstOrNull().orEmpty()
                val xywh = target.substringAfter("", "")
                    .split(',').mapNotNull { it.toIntOrNull() }
                // A cue is kept only with exactly four integers: x and y at least 0, width and
                // height within 1..2048.
                if (xywh.size != 4 || xywh[0] < 0 || xywh[1] < 0 ||
                    xywh[2] !in 1..2048 || xywh[3] !in 1..2048
                ) return@mapNotNull null
                // The target is resolved against the cue file's own URL, so a target of
                // "img/s.jpg" becomes base/api/stream/id/img/s.jpg; a malformed target throws
                // MalformedURLException, an IOException, which empties the whole result.
                val imageUrl = URL(URL("${base.trimEnd(*charArrayOf())}/api/stream/$id/thumbnails.vtt"), target.substringBefore('#')).toString()
                // Resolved URLs with any scheme other than http or https are discarded.
                if (Uri.parse(imageUrl).scheme !in listOf("https", "http")) return@mapNotNull null
                PreviewFrame(entry.startMs, entry.endMs, imageUrl, xywh[0], xywh[1], xywh[2], xywh[3])
            }
        } catch (e: IOException) {
            emptyList()
        } finally { connection.disconnect() }
    }

suspend fun hasPlaybackSubtitles(base: String, id: String, token: String?): Boolean =
    withContext(Dispatchers.IO) {
        val connection = trackConnection(base, id, "subtitle.vtt", token)
        try {
            if (connection.responseCode !in 200..299) return@withContext false
            // Only the first line is read, so the check does not download the whole file.
            connection.inputStream.bufferedReader().use { it.readLine() }
                ?.removePrefix("")?.trim()?.startsWith("") == true
        } catch (e: IOException) {
            false
        } finally { connection.disconnect() }
    }
