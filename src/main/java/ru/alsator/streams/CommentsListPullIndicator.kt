/*
 * Draws a small spinner at the top center of the enclosing Box while a comments refresh runs or
 * the user is pulling down. It reads the refreshing flag from the feed and the pull distance from
 * the PullToRefreshState, and fades in and out as either changes.
 */
package ru.alsator.streams

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Turquoise = Color(0xFF40E0D0)

/** Pull-to-refresh индикатор поверх списка. */
@ExperimentalMaterial3Api
@Composable
internal fun BoxScope.CommentsListPullIndicator(leadingItemCount: Int, feed: CommentsState, pullState: PullToRefreshState) {
    // A distanceFraction above zero shows the spinner as soon as the pull starts, before any
    // refresh; a leadingItemCount such as 1 keeps it hidden even while refreshing.
    AnimatedVisibility(
        visible = leadingItemCount == 0 && (feed.refreshing || pullState.distanceFraction > 0f),
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 12.dp),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // 10 dp padding around the 18 dp spinner makes a 38 dp circle.
        Box(
            modifier = Modifier.clip(CircleShape).background(Color(0xFF1A1219)).border(1.dp, Color(0xFF2A1E28), CircleShape).padding(10.dp)
        ) {
            // No progress value is passed, so the spinner runs indeterminately.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Turquoise, strokeWidth = 2.dp)
        }
    }
}
