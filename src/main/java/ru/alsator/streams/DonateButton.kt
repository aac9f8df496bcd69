/*
 * Renders a text button that clears the shared showDonate flag and then opens the address built
 * from server plus "/donate" in whatever app handles ACTION_VIEW.
 */
package ru.alsator.streams

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DonateButton(
    private val activity: Activity,
    private val showDonate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showDonate.openDonatePage(activity)
            },
        ) { Text("Поддержать") }
    }

    /**
     * The flag is cleared before startActivity, so it is already false when the other app comes to
     * the front.
     */
    private fun MutableState<Boolean>.openDonatePage(activity: Activity) {
        value = false
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$server/donate")))
    }
}
