package ru.alsator.streams

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

internal suspend fun downloadAppUpdate(activity: MainActivity) {
    runCatching {
        val target = File(activity.cacheDir, "updates/alsator-update.apk")
        downloadAppVersion(server, target)
    }.onSuccess { apk ->
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.comment-images",
            apk,
        )
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.onFailure {
        // Any download or install failure only shows a short toast.
        Toast.makeText(activity, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
    }
}
