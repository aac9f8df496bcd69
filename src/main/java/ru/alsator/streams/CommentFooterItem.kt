/*
 * Lets a lazy list draw the comment footer for one held comments state, ignoring the item scope.
 */
package ru.alsator.streams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CommentFooterItem(
    private val feed: CommentsState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CommentFooter(feed)
    }
}
