/*
 * Overlays a pull-to-refresh indicator at the top centre of a Box: an elevated circular surface
 * holding a primary-coloured spinner that fades in and out. It combines the active-refresh flag
 * with the pull state's drag progress, so one indicator covers both pulling and loading.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfilePageRefreshContent(
    private val refreshing: Boolean,
    private val pullState: PullToRefreshState,
) {
  @Composable
  operator fun BoxScope.invoke() {
    // Any drag keeps it visible: distanceFraction 0.3 with refreshing false still shows it. It
    // fades out only once refreshing is false and the fraction is back to 0.
    AnimatedVisibility(
      visible = refreshing || pullState.distanceFraction > 0f,
      modifier = Modifier
          .align(Alignment.TopCenter)
          .padding(top = 12.dp),
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 3.dp,
      ) {
        Box(
          modifier = Modifier.padding(10.dp),
          contentAlignment = Alignment.Center,
        ) {
          LoadingSpinner(
            size = 20.dp,
            color = MaterialTheme.colorScheme.primary,
          )
        }
      }
    }
  }
}
