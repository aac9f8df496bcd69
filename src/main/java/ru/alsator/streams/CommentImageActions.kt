/*
 * Downloads a comment image and, depending on the request's action, copies it to the clipboard,
 * opens a system save dialog or opens a share chooser. The image is fetched on the IO dispatcher
 * into a cache folder and exposed as a FileProvider URI. Saving takes two steps: the cached URI is
 * parked in pendingSave, and the create-document result callback then streams it to the
 * destination the user picked. Downloads share one lazily created OkHttp client.
 */
package ru.alsator.streams

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Composable
internal fun CommentImageActions(
    request: CommentImageRequest?,
    baseUrl: String,
    token: String?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Cached image waiting for the user to pick a save destination
    var pendingSave by remember { mutableStateOf<Uri?>(null) }
    // The callback reads and clears pendingSave before checking the result, so a cancelled dialog
    // also drops the parked source. A null stream from the resolver fails the !! and shows the
    // failure toast, as does any IO error.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val source = pendingSave
        pendingSave = null
        val destination = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || source == null || destination == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(source)!!.use { input ->
                        context.contentResolver.openOutputStream(destination, "w")!!.use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                Toast.makeText(context, "Изображение сохранено", Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine ends quietly instead of
                // showing the failure toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, "Не удалось сохранить изображение", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on request, so a new request cancels the previous run. A null request returns at once
    // and does not call onDismiss.
    LaunchedEffect(request) {
        val activeRequest = request ?: return@LaunchedEffect
        try {
            val (uri, mimeType, displayName) = withContext(Dispatchers.IO) { prepareCommentImage(context, activeRequest.url, baseUrl, token) }
            when (activeRequest.action) {
                CommentImageAction.Copy -> {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Изображение", uri))
                    Toast.makeText(context, "Изображение скопировано", Toast.LENGTH_SHORT).show()
                }
                CommentImageAction.Save -> {
                    // This must be set before the launch, because the result callback reads the
                    // source from it.
                    pendingSave = uri
                    saveLauncher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeType
                        putExtra(Intent.EXTRA_TITLE, displayName)
                    })
                }
                CommentImageAction.Share -> {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = mimeType
                                putExtra(Intent.EXTRA_STREAM, uri)
                                // The URI is also placed in clipData, alongside the
                                // read-permission flag, so the receiving app can open the content
                                // URI.
                                clipData = ClipData.newUri(context.contentResolver, "Изображение", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            },
                            "Поделиться изображением",
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось загрузить изображение", Toast.LENGTH_SHORT).show()
        } finally {
            // This runs after success, failure or cancellation. For Save it runs as soon as the
            // dialog is launched, before the user picks a destination.
            onDismiss()
        }
    }
}

/**
 * Created on first use and reused for every download.
 */
private val commentImageClient by lazy { OkHttpClient() }

private fun prepareCommentImage(
    context: Context,
    imageUrl: String,
    baseUrl: String,
    token: String?,
): SharedCommentImage {
    val request = Request.Builder().url(imageUrl).apply {
        val base = URI(baseUrl)
        val target = URI(imageUrl)
        // The token is only sent to the app's own server
        val sameOrigin = target.scheme == base.scheme && target.host == base.host && target.port == base.port
        if (sameOrigin && !token.isNullOrBlank()) header("Authorization", "Bearer $token")
    }.build()
    // execute blocks the thread, so callers must be off the main thread. A failed check throws
    // IllegalStateException, which the caller turns into a toast.
    return commentImageClient.newCall(request).execute().use { response ->
        check(response.isSuccessful)
        val body = checkNotNull(response.body)
        // Parameters are stripped, so "image/png; charset=x" becomes "image/png". A missing type
        // defaults to image/webp.
        val contentType = body.contentType()?.toString()?.substringBefore(';') ?: "image/webp"
        check(contentType.startsWith("image/"))
        // For example, "image/png" gives "png"; types the map does not know get "img".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType) ?: "img"
        val directory = File(context.cacheDir, "comment-images").apply { mkdirs() }
        // Drop cached images older than a week
        directory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 604_800_000L }?.forEach(File::delete)
        // A random UUID keeps concurrent downloads from overwriting each other. The name also
        // becomes the suggested title in the save dialog.
        val file = File(directory, "alsator-${UUID.randomUUID()}.$extension")
        try {
            body.byteStream().use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            SharedCommentImage(
                FileProvider.getUriForFile(context, "${context.packageName}.comment-images", file),
                contentType,
                file.name,
            )
        } catch (e: Exception) {
            // A partly written file is removed before the error is rethrown.
            file.delete()
            throw e
        }
    }
}
