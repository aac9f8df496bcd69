/*
 * Lays out the body of the update sheet: the version title, an optional scrolling changelog and
 * two full-width buttons. Both buttons hide the sheet by clearing the shared showAppUpdate flag.
 * Only the download button then hands the held activity, scope, download manager and preferences
 * to downloadAppUpdate.
 */
package ru.alsator.streams

import android.app.Activity
import android.app.DownloadManager
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class StreamingAppModalSheetContent(
    private val update: AppVersionInfo,
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val manager: DownloadManager,
    private val preferences: SharedPreferences,
    private val showAppUpdate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The fixed 360 dp height gives the weighted child a bounded space. That child takes
        // whatever the title, spacers and buttons leave, so a long changelog scrolls inside
        // instead of growing the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Версия ${update.version}", fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
            // Changelog fills the remaining sheet height under the title and
            // scrolls when it is long; without one, an empty spacer takes the space.
            val changelog = update.changelog
            if (changelog == null) {
                Spacer(Modifier.weight(1f))
            } else {
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(changelog, color = muted)
                }
            }
            Spacer(Modifier.height(24.dp))
            // The flag is cleared before the download starts, so the sheet closes on the tap
            // whatever downloadAppUpdate then does.
            Button(
                onClick = {
                    showAppUpdate.value = false
                    downloadAppUpdate(activity, scope, manager, preferences)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Скачать") }
            // Dismissing only hides the sheet and leaves the update held by this class untouched,
            // so setting the flag again shows the same content.
            TextButton(
                onClick = { showAppUpdate.value = false },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Позже") }
        }
    }

}
