/*
 * Reacts to DownloadManager completion broadcasts only for the download whose id is stored under
 * "app_update_download_id". It then clears that id and checks the download's status. On success it
 * opens the downloaded file as an APK through an ACTION_VIEW intent, and on failure it shows a
 * toast on the given activity.
 */
package ru.alsator.streams

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast

internal class DownloadCompleteReceiver(
    private val prefs: SharedPreferences,
    private val downloadManager: DownloadManager,
    private val activity: Activity
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Completions of any other download are ignored, so only the saved update id goes on.
        if (finishedId != prefs.getLong("app_update_download_id", -1L)) return
        // The id is cleared before the status check, so a repeated broadcast for the same download
        // is ignored.
        prefs.edit().remove("app_update_download_id").apply()
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(finishedId)) ?: return
        cursor.use {
            // A missing row counts as a failure, the same as any status other than successful.
            if (!it.moveToFirst() || it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
                return
            }
        }
        val uri = downloadManager.getUriForDownloadedFile(finishedId) ?: return
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
