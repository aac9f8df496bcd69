/*
 * Starts an app update in one of two ways. The suspending path downloads the APK into the cache
 * and opens the system installer on it through a FileProvider content URI with a read grant. The
 * DownloadManager path queues the download and saves its id in prefs. The two paths share no
 * state.
 */
package ru.alsator.streams

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * runCatching also catches CancellationException, so onFailure has to rethrow it to keep coroutine
 * cancellation working.
 */
internal suspend fun downloadAppUpdate(activity: Activity) {
    runCatching {
        val target = File(activity.cacheDir, "updates/alsator-update.apk")
        // The file that downloadAppVersion returns is the one shared below. The target lies under
        // the cache dir's updates folder.
        downloadAppVersion(server, target)
    }.onSuccess { apk ->
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.comment-images",
            apk,
        )
        // This runs outside runCatching, so a failure here or in getUriForFile reaches the caller
        // instead of the toast. The read grant lets the installer open the content URI.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.onFailure {
        // Cancellation goes on to the caller; a failed download only shows a short toast.
        if (it is CancellationException) throw it
        Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Hands the latest version's download to DownloadManager and keeps its id under
 * app_update_download_id for DownloadCompleteReceiver. Without the right to install packages the
 * settings page for it opens instead.
 */
internal fun downloadAppUpdate(activity: Activity, scope: CoroutineScope, downloadManager: DownloadManager, prefs: SharedPreferences) {
    // canRequestPackageInstalls exists from API 26. Below that, no per-app install check is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
        // Nothing is queued in this case, so the call has to be made again after the right is
        // granted.
        return
    }
    // The millisecond timestamp gives each queued download its own file name in the app's external
    // Downloads folder.
    val request = DownloadManager.Request(Uri.parse("$server/api/web/apps/latest/download"))
        .setTitle("Обновление Жмич")
        .setDescription("Загрузка новой версии приложения")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(
            activity,
            Environment.DIRECTORY_DOWNLOADS,
            "alsator-update-${System.currentTimeMillis()}.apk",
        )
    val downloadId = downloadManager.enqueue(request)
    // A newer download overwrites the stored id, so only the latest one is tracked.
    prefs.edit().putLong("app_update_download_id", downloadId).apply()
    Toast.makeText(activity, "Загрузка обновления началась", Toast.LENGTH_SHORT).show()
}
