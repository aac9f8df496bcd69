/*
 * Shows a snackbar saying image upload is only for donors, suspending until it is dismissed.
 */
package ru.alsator.streams

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDonorImageSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        message = "Загрузка картинок доступна для донатеров. Поддержите наш сервис!"
    )
}
