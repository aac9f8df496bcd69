/*
 * Wraps the streaming site's HTTP JSON API and turns its replies into app models. Each fetch runs
 * on the IO dispatcher and opens an HttpURLConnection to baseUrl with trailing slashes trimmed. It
 * reads the body as text, parses it with org.json and disconnects in a finally block. The row
 * parsers share small helpers: orNullIfBlank treats blank text and the literal "null" as absent,
 * digitsOnly builds image version suffixes, and parseRoleColor reads "#" colors. mergeStreamUpdate
 * layers a partial payload over an existing StreamItem, and fetchUserProfile makes a second
 * authenticated call to learn the upload right.
 */
package ru.alsator.streams

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.text.TextUtils
import androidx.compose.ui.graphics.Color
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns null instead of throwing when the status is not 2xx, when rows is missing or empty, or
 * when the first row's version is blank. Only the first row is read, matching limit=1. Connection
 * and JSON parse exceptions still propagate to the caller.
 */
suspend fun fetchLatestAppVersion(baseUrl: String): AppVersionInfo? = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/apps?limit=1").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
    }
    try {
        // Reading responseCode is what sends the request, so the timeouts set above apply from
        // this point.
        if (connection.responseCode !in 200..299) return@withContext null
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val rows = JSONObject(body).optJSONArray("rows") ?: return@withContext null
        val latest = rows.optJSONObject(0) ?: return@withContext null
        val version = latest.optString("version").orNullIfBlank() ?: return@withContext null
        AppVersionInfo(
            version = version,
            changelog = latest.optString("changelog").orNullIfBlank(),
        )
    } finally {
        connection.disconnect()
    }
}

fun versionCodeFromName(version: String): Int {
    val parts = version.split('.')
    if (parts.size !in 2..3) return 0
    if (parts.any { it.toIntOrNull() == null }) return 0
    // getOrNull(2) is null for a two-part name, and orZero turns that into a patch of 0.
    return parts[0].toInt() * 10000 + parts[1].toInt() * 100 + parts.getOrNull(2)?.toInt().orZero()
}

/**
 * Copies the body into "<name>.part" beside destination and renames it only after the copy has
 * finished. A download that fails midway therefore never sits under the final name. A non-2xx
 * status throws IllegalStateException carrying the status code, and the result is the destination
 * file itself.
 */
suspend fun downloadAppVersion(baseUrl: String, destination: File): File = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/apps/latest/download").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 60000
        instanceFollowRedirects = true
    }
    try {
        if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
        // parentFile is null for a bare file name; mkdirs is then skipped and the .part file
        // resolves like a relative path.
        destination.parentFile?.mkdirs()
        val temp = File(destination.parentFile, "${destination.name}.part")
        connection.inputStream.use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        }
        // renameTo reports failure by returning false rather than throwing, so failure is turned
        // into an error here; the .part file stays on disk in that case.
        if (!temp.renameTo(destination)) error("Не удалось сохранить APK")
        destination
    } finally {
        connection.disconnect()
    }
}

/**
 * Builds one StreamComment from a chat row. The author name falls back from fullname to username,
 * and username falls back to an empty string. Rows flagged special carry a JSON string in
 * "message", and its "type" selects generated HTML for "donation" and "notice". Any other type, or
 * a message that is not valid JSON, keeps the server's "html". Text taken from the message goes
 * through escapeHtml before markup is added around it.
 */
fun parseStreamComment(item: JSONObject, baseUrl: String): StreamComment = with(item) {
    val active = optBoolean("active", true)
    val user = optJSONObject("user")
    val username = user?.optString("username")?.orNullIfBlank().orEmpty()
    val displayName = user?.optString("fullname")?.orNullIfBlank() ?: username
    val avatarObject = user?.optJSONObject("avatar")
    val avatarUuid = avatarObject?.optString("uuid")?.orNullIfBlank()
    // Drops the fractional part before keeping digits, so an updated_at of "10:20:30.5" becomes
    // the suffix "102030".
    val avatarVersion = avatarObject?.optString("updated_at")?.substringBefore('.')?.digitsOnly().orEmpty()
    val roleColor = user?.optJSONObject("role").parseRoleColor()
    val htmlText = optString("html").orNullIfBlank().orEmpty()
    val rawMessage = optString("message").orNullIfBlank().orEmpty()
    val attachment = optJSONObject("file")
    val attachmentUuid = attachment?.optString("uuid")?.orNullIfBlank()
    // Unlike the avatar suffix, the attachment suffix keeps digits after '.', so "10:20:30.5"
    // becomes "1020305".
    val attachmentVersion = attachment?.optString("updated_at")?.digitsOnly().orEmpty()
    val special = optBoolean("special")
    // runCatching turns a non-JSON special message into null, which makes specialType null and
    // sends the when below to its else branch.
    val specialMessage = if (special) runCatching { JSONObject(rawMessage) }.getOrNull() else null
    val specialType = specialMessage?.optString("type")
    val html = when (specialType) {
        "donation" -> buildString {
            // isNull is true both for a missing key and for JSON null, so the donor name is
            // written only for rows without a user id.
            if (isNull("user_id")) {
                // A blank or missing name in the message is shown as "Anonymous".
                val donor = specialMessage?.optString("name").orEmpty().ifBlank { "Anonymous" }
                append("${escapeHtml(donor)}</b> задонатил")
            }
            append(" сервису <b>${escapeHtml(specialMessage?.optString("amount").orEmpty())}")
            // The donor's message is added as a blockquote only when the key exists, is not JSON
            // null and is not blank.
            specialMessage?.takeIf { !it.isNull("message") }?.optString("message")?.takeIf { it.isNotBlank() }?.let { donorMessage ->
                append("<blockquote>${escapeHtml(donorMessage)}</blockquote>")
            }
        }
        "notice" -> escapeHtml(specialMessage?.optString("text").orEmpty())
            .filter { it != '\n' }
            .replace(Regex(""), "")
            .replace(Regex("""https?://[^\s<]+""")) { match ->
                """<a href="${match.value}">${match.value}"""
            }
        else -> null
    } ?: htmlText
    // A parent marked inactive is discarded, so parentId, parentAuthor and parentUserId all become
    // null for replies to inactive messages.
    val parent = optJSONObject("parent")?.takeIf { it.optBoolean("active", true) }
    // userId, parentUserId and userRoleId check isNull first, so a missing or JSON-null id becomes
    // Kotlin null instead of optLong's 0. parentAuthor prefers the parent's non-blank fullname and
    // otherwise uses its username.
    StreamComment(
        id = optLong(""),
        author = displayName,
        statusType = user?.optString("type")?.orNullIfBlank(),
        roleColor = roleColor,
        avatarUrl = avatarUuid?.let { "${baseUrl.trimEnd('/')}/api/image/$it$avatarVersion" },
        createdAt = optString("created_at"),
        html = html,
        text = rawMessage,
        fileFullUrl = attachmentUuid?.let { "${baseUrl.trimEnd('/')}/api/image/$it$attachmentVersion" },
        fileThumbnailUrl = attachmentUuid?.let { "${baseUrl.trimEnd('/')}/api/image/$it$attachmentVersion" },
        active = active,
        specialType = specialType,
        special = special,
        parentId = parent?.optLong(""),
        parentAuthor = parent?.optJSONObject("user")?.let { parentUser -> parentUser.optString("fullname")?.takeIf { it.isNotBlank() } ?: parentUser.optString("username") },
        userId = if (isNull("user_id")) null else optLong("user_id"),
        parentUserId = parent?.takeIf { !it.isNull("user_id") }?.optLong("user_id"),
        userRoleId = user?.takeIf { !it.isNull("role_id") }?.optLong("role_id"),
        streamId = optString("stream_id").orNullIfBlank(),
    )
}

/**
 * Applies a partial update payload to an existing stream. Keys absent from the payload keep the
 * stream's current values, and keys that are present override them. A present but blank title
 * still keeps the old one. A present poster that is not an object clears posterUpdatedAt. A
 * present started_at sets started only when it is non-blank.
 */
fun mergeStreamUpdate(stream: StreamItem, payload: JSONObject): StreamItem {
    val hasPoster = payload.has("poster")
    val posterUpdatedAt = if (hasPoster) {
        payload.optJSONObject("poster")?.optString("updated_at")?.orNullIfBlank()
    } else {
        stream.posterUpdatedAt
    }
    val hasStart = payload.has("started_at")
    // started becomes a Boolean: for example, "started_at": null yields false, while a timestamp
    // string yields true.
    val started = if (hasStart) payload.optString("started_at").orNullIfBlank() != null else stream.started
    // The fallback is the old value, or the literal "null" when there was none; orNullIfBlank maps
    // that back to null. org.json's optString returns "null" for a JSON null, so an explicit null
    // in the payload also clears the field.
    val scheduledAt = payload.optString("scheduled_at", stream.scheduledAt ?: "null").orNullIfBlank()
    val date = payload.optString("date", stream.date ?: "null").orNullIfBlank()
    val title = if (payload.has("title")) payload.optString("title").orNullIfBlank() ?: stream.title else stream.title
    val live = if (payload.has("live")) payload.optBoolean("live") else stream.live
    // optInt uses the fallback when the key is missing or cannot be read as a number, so the three
    // counters keep their old values in that case.
    val views = payload.optInt("views_count", stream.views)
    val viewers = payload.optInt("viewers_count", stream.viewers)
    val duration = payload.optInt("duration", stream.durationSeconds)
    val chapters = when {
        // Chapters arrive as an object mapping timecode keys to titles and are sorted by the
        // parsed timecode. A present key holding a non-object gives an empty list. Unlike
        // toStreamItem, blank titles are kept here.
        payload.has("chapters") -> payload.optJSONObject("chapters")?.let { parsed ->
            parsed.keys().asSequence()
                .map { StreamChapter(it, parsed.optString(it)) }
                .sortedBy { it.time.parseTimecode() }
                .toList()
        }.orEmpty()
        else -> stream.chapters
    }
    // Counts raw keys, so an object holding only blank-titled chapters still sets hasChapters to
    // true.
    val hasChapters = if (payload.has("chapters")) {
        payload.optJSONObject("chapters")?.length().orZero() > 0
    } else {
        stream.hasChapters
    }
    return stream.copy(
        title = title,
        live = live,
        views = views,
        viewers = viewers,
        started = started,
        durationSeconds = duration,
        scheduledAt = scheduledAt,
        date = date,
        hasChapters = hasChapters,
        chapters = chapters,
        posterUpdatedAt = posterUpdatedAt,
    )
}

/**
 * A null or blank token yields an empty map, so callers can forEach over the result
 * unconditionally and send no Authorization header.
 */
fun authHeaders(token: String?): Map<String, String> =
    if (token.isNullOrBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")

private fun JSONObject?.profileLinks(propertyName: String): List<ProfileLink> {
    val values = this?.optJSONObject("properties")?.optJSONArray(propertyName) ?: return emptyList()
    return (0 until values.length()).mapNotNull { index ->
        val item = values.optJSONObject(index) ?: return@mapNotNull null
        val title = item.optString("title").orNullIfBlank() ?: return@mapNotNull null
        val link = item.optString("link").takeIf {
            it.startsWith("https://") || it.startsWith("http://")
        } ?: return@mapNotNull null
        ProfileLink(title, link)
    }
}

/**
 * A non-2xx status or a missing variables object yields a default ChatSettings() instead of an
 * error. JSON parse and connection failures still throw.
 */
suspend fun fetchChatSettings(baseUrl: String): ChatSettings = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/settings").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
    }
    try {
        if (connection.responseCode !in 200..299) return@withContext ChatSettings()
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val variables = JSONObject(body).optJSONObject("variables") ?: return@withContext ChatSettings()
        ChatSettings(
            showStreamAuthor = when (val value = variables.opt("SHOW_STREAM_AUTHOR")) {
                is Boolean -> value
                is Number -> value.toInt() == 1
                else -> value?.toString() == "1"
            },
            editTimeSeconds = variables.optInt("COMMENTS_EDIT_TIME", 10 * 60).takeIf { it != 0 } ?: 10 * 60,
            registerRoleId = if (!variables.isNull("REGISTER_ROLE_ID")) variables.optLong("REGISTER_ROLE_ID") else null,
        )
    } finally {
        connection.disconnect()
    }
}

/**
 * Unlike the other fetches, a non-2xx status throws here. Only a JSON boolean true under
 * user.chat_uploader counts; a missing user object, or a value such as 1 or "true", gives false.
 */
private suspend fun fetchChatUploadPermission(baseUrl: String, token: String): Boolean = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/user/profile").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        if (connection.responseCode !in 200..299) error("Не удалось загрузить права профиля")
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        JSONObject(body).optJSONObject("user")?.let { it.opt("chat_uploader") == true } ?: false
    } finally {
        connection.disconnect()
    }
}

/**
 * Needs two requests: the public profile, then the private one via fetchChatUploadPermission for
 * the upload right. The second call starts before this connection is closed in finally. A non-2xx
 * status or a missing user object returns null, but a failure in the second call throws out of
 * this function.
 */
suspend fun fetchUserProfile(baseUrl: String, token: String): UserProfile? = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/user/profile?public=1").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        if (connection.responseCode !in 200..299) return@withContext null
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val user = JSONObject(body).optJSONObject("user") ?: return@withContext null
        // Passing the fetched flag overrides parseProfile's default, which would read
        // chat_uploader from the public object where it is absent.
        parseProfile(user, baseUrl, fetchChatUploadPermission(baseUrl, token))
    } finally {
        connection.disconnect()
    }
}

/** A user object of the profile API; chat_uploader comes only with the private part. */
fun parseProfile(user: JSONObject, baseUrl: String, chatUploader: Boolean = user.opt("chat_uploader") == true): UserProfile {
    val username = user.optString("username").orNullIfBlank().orEmpty()
    val displayName = user.optString("fullname").orNullIfBlank().orEmpty()
    val avatarObject = user.optJSONObject("avatar")
    // The version suffix keeps every digit of updated_at, as the attachment suffix does in
    // parseStreamComment.
    val avatarUrl = avatarObject?.optString("uuid")?.orNullIfBlank()?.let { uuid ->
        val version = avatarObject.optString("updated_at").digitsOnly()
        "${baseUrl.trimEnd('/')}/api/image/$uuid$version"
    }
    // type defaults to "user" when blank or missing. scopes is the role's scope array turned into
    // a set, so duplicate entries collapse; with no role or no array it is empty.
    return UserProfile(
        username = username,
        fullName = displayName,
        avatarUrl = avatarUrl,
        roleColor = user.optJSONObject("role").parseRoleColor(),
        id = if (user.isNull("")) null else user.optLong(""),
        type = user.optString("type").orNullIfBlank() ?: "user",
        readonly = user.optBoolean("readonly"),
        chatUploader = chatUploader,
        scopes = user.optJSONObject("role")?.optJSONArray("scope")?.let { scope ->
            (0 until scope.length()).map { scope.getString(it) }.toSet()
        }.orEmpty(),
    )
}

/**
 * Posts the credentials as JSON and returns the token string. On failure it throws with a
 * user-facing message: 401 and 422 share the bad-credentials text, 403 has its own text, and every
 * other status reports its number. A 2xx reply with a blank or missing token also throws.
 */
suspend fun login(baseUrl: String, username: String, password: String): String = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/security/login").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 15000
        readTimeout = 20000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
    }
    try {
        val request = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        // Kotlin's toByteArray defaults to UTF-8, matching the charset declared in Content-Type.
        // The body must be written before responseCode is read, because reading the status sends
        // the request.
        connection.outputStream.use { it.write(request.toByteArray()) }
        val status = connection.responseCode
        // An error reply with no body has no error stream.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        if (status !in 200..299) error(
            when (status) {
                401, 422 -> "Неверный логин или пароль"
                403 -> "Аккаунт заблокирован или не активирован"
                else -> "Ошибка входа (HTTP $status)"
            }
        )
        // A 2xx body that is not valid JSON makes the JSONObject constructor throw JSONException.
        JSONObject(body).optString("token").takeIf { it.isNotBlank() }
            ?: error("Сервер не вернул токен авторизации")
    } finally {
        connection.disconnect()
    }
}

/**
 * A null or blank query lists streams. Otherwise it calls search with the URL-encoded query,
 * phrase as 1 or 0, and sort set to "date" or left empty. Rows that are not objects are skipped.
 * Any non-2xx status throws "HTTP <status>".
 */
suspend fun fetchStreams(baseUrl: String, token: String?, offset: Int, limit: Int, query: String? = null, phrase: Boolean = false, sortDate: Boolean = false): StreamPage = withContext(Dispatchers.IO) {
    val endpoint = if (query.isNullOrBlank()) {
        "streams?offset=$offset&limit=$limit"
    } else {
        "search?query=${Uri.encode(query)}&offset=$offset&limit=$limit&phrase=${if (phrase) 1 else 0}&sort=${if (sortDate) "date" else ""}"
    }
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/$endpoint").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        val status = connection.responseCode
        // An error reply with no body has no error stream.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        if (status !in 200..299) error("HTTP $status")
        val json = JSONObject(body)
        // With no rows array, the page is empty and offset stands in for the total.
        val rows = json.optJSONArray("rows") ?: return@withContext StreamPage(emptyList(), offset)
        val streams = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                add(row.toStreamItem(query, baseUrl))
            }
        }
        // When total is missing it defaults to offset plus the rows received; for example, offset
        // 20 with 5 rows gives 25.
        StreamPage(streams, json.optInt("total", offset + streams.size))
    } finally {
        connection.disconnect()
    }
}

/** One stream row, fresh: the selected stream's copy (GET /api/web/streams/{id}, beside its /stat). */
suspend fun fetchStream(baseUrl: String, token: String?, streamId: String): StreamItem = withContext(Dispatchers.IO) {
    // The id is URL-encoded into the path, and any non-2xx status throws. The null query passed to
    // toStreamItem puts chapters into the regular list rather than into searchMatches.
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/streams/${Uri.encode(streamId)}").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        JSONObject(body).toStreamItem(null, baseUrl)
    } finally {
        connection.disconnect()
    }
}

/**
 * Maps one stream row; the query only decides where chapters go. The author falls back from
 * fullname to username to an empty string. The same avatar URL fills both the normal and the large
 * field. Chapters with blank titles are dropped before sorting by timecode.
 */
private fun JSONObject.toStreamItem(query: String?, baseUrl: String): StreamItem {
    val user = optJSONObject("user")
    val author = user?.optString("fullname")?.orNullIfBlank() ?: user?.optString("username")?.orNullIfBlank()
    val authorAvatarObject = user?.optJSONObject("avatar")
    val authorAvatar = authorAvatarObject?.optString("uuid")?.orNullIfBlank()?.let { uuid ->
        val version = authorAvatarObject.optString("updated_at").substringBefore('.').digitsOnly()
        "${baseUrl.trimEnd('/')}/api/image/$uuid$version"
    }
    val allChapters = optJSONObject("chapters")?.let { chaptersJson ->
        chaptersJson.keys().asSequence()
            .mapNotNull { time -> chaptersJson.optString(time).orNullIfBlank()?.let { StreamChapter(time, it) } }
            .sortedBy { it.time.parseTimecode() }
            .toList()
    }.orEmpty()
    return StreamItem(
        id = optString(""),
        title = optString("title", "Стрим без названия"),
        author = author ?: "",
        authorAvatarUrl = authorAvatar,
        authorAvatarLargeUrl = authorAvatar,
        donateLinks = user.profileLinks("donations"),
        authorLinks = user.profileLinks("links"),
        live = optBoolean("live"),
        access = optBoolean("access", true),
        views = optInt("views_count"),
        viewers = optInt("viewers_count"),
        started = optString("started_at").orNullIfBlank() != null,
        durationSeconds = optInt("duration"),
        scheduledAt = optString("scheduled_at").orNullIfBlank(),
        date = optString("date").orNullIfBlank(),
        hasChapters = allChapters.isNotEmpty(),
        // При поиске главы уходят в совпадения, без поиска — в обычный список глав.
        chapters = if (query.isNullOrBlank()) allChapters else emptyList(),
        searchMatches = if (query.isNullOrBlank()) emptyList() else allChapters,
        posterUpdatedAt = optJSONObject("poster")?.optString("updated_at")?.orNullIfBlank(),
        watchTimeSeconds = optJSONObject("view")
            ?.takeIf { it.has("time") && !it.isNull("time") }
            ?.optLong("time"),
        watchUpdatedAt = parseWatchTimestamp(optJSONObject("view")?.optString("updated_at")),
    )
}

/**
 * Any non-2xx status or a missing rows array gives an empty list rather than an error. Each object
 * row becomes a StreamStat of its timestamp, duration and viewers_count.
 */
suspend fun fetchStreamStats(baseUrl: String, streamId: String, token: String?): List<StreamStat> = withContext(Dispatchers.IO) {
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/streams/$streamId/stat").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 30000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        if (connection.responseCode !in 200..299) return@withContext emptyList()
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val rows = JSONObject(body).optJSONArray("rows") ?: return@withContext emptyList()
        buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                add(StreamStat(row.optString("timestamp"), row.optInt("duration"), row.optInt("viewers_count")))
            }
        }
    } finally {
        connection.disconnect()
    }
}

/**
 * A null streamId reads the general chat; otherwise the id is URL-encoded into the path. The
 * result pairs the parsed comments with the total count, and a non-2xx status throws.
 */
suspend fun fetchComments(baseUrl: String, streamId: String?, token: String?, offset: Int, limit: Int = 12): Pair<List<StreamComment>, Int> = withContext(Dispatchers.IO) {
    val endpoint = if (streamId == null) {
        "chat/messages?offset=$offset&limit=$limit"
    } else {
        "chat/${Uri.encode(streamId)}/messages?offset=$offset&limit=$limit"
    }
    val connection = (URL("${baseUrl.trimEnd('/')}/api/web/$endpoint").openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        authHeaders(token).forEach { (name, value) -> setRequestProperty(name, value) }
    }
    try {
        val status = connection.responseCode
        // An error reply with no body has no error stream.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        if (status !in 200..299) error("HTTP $status")
        val json = JSONObject(body)
        // A body without rows still returns its total, or 0 when total is missing.
        val rows = json.optJSONArray("rows") ?: return@withContext Pair(emptyList(), json.optInt("total"))
        val comments = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                add(parseStreamComment(row, baseUrl))
            }
        }
        // When total is missing it falls back to the number of comments parsed on this page.
        Pair(comments, json.optInt("total", comments.size))
    } finally {
        connection.disconnect()
    }
}

/**
 * The upload object that avatars and comment images travel in, inline in the JSON:
 * {"file": "data:<mime>;base64,…", "metadata": {"animated": …}}. GIFs and animated WebPs count as animated.
 */
suspend fun prepareCommentUpload(context: Context, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
    // An unknown MIME type or an unreadable stream throws IOException. The whole file is read into
    // memory and then Base64-encoded, so the JSON string is larger than the file itself.
    val mime = context.contentResolver.getType(uri) ?: throw IOException("Неизвестный тип файла")
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Файл недоступен")
    // The first 64 bytes are decoded as ISO-8859-1 so that each byte maps to exactly one char. A
    // WebP counts as animated when "ANIM" appears among them, and a GIF always counts as animated.
    val animated = mime == "image/gif" ||
        mime == "image/webp" && String(bytes, 0, minOf(bytes.size, 64), Charsets.ISO_8859_1).contains("ANIM")
    JSONObject()
        .put("file", "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        .put("metadata", JSONObject().put("animated", animated))
}

/**
 * Also treats the literal "null" as absent, because org.json's optString renders JSON null as that
 * string.
 */
private fun String?.orNullIfBlank(): String? = this?.takeIf { it.isNotBlank() && it != "null" }

/**
 * Gives 0 for null; used for an optional version part and an optional JSON length.
 */
private fun Int?.orZero(): Int = this ?: 0

private fun String.digitsOnly(): String = filter(Char::isDigit)

private fun escapeHtml(value: String): String = TextUtils.htmlEncode(value)

/**
 * Only values starting with "#" are parsed; parseColor throws on malformed input, and runCatching
 * turns that into null.
 */
private fun JSONObject?.parseRoleColor(): Color? =
    this?.optString("color")?.takeIf { it.startsWith("#") }
        ?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
