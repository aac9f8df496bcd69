/*
 * Fetches the next page of comments and merges it into the shared list. It updates the counters
 * that the live socket listeners also change. loading is cleared on every exit, and failed is set
 * on any error other than cancellation.
 */
package ru.alsator.streams

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class CommentsPageLoader(
    internal val liveIds: MutableSet<Long>,
    internal val baseUrl: String,
    internal val streamId: String?,
    internal val token: String?,
    internal val apiCount: MutableIntState,
    internal val comments: MutableState<List<StreamComment>>,
    internal val total: MutableIntState,
    internal val endReached: MutableState<Boolean>,
    internal val failed: MutableState<Boolean>,
    internal val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * With apiCount 20 and 3 live ids, the request starts at offset 23.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Comments received live are already shown, so they count toward the offset.
            val offset = apiCount.intValue + liveIds.size
            val page = fetchComments(baseUrl, streamId, token, offset)
            val knownIds = comments.value.map { it.id }.toSet()
            val fresh = page.first.filter { it.id !in knownIds }
            // Counts the whole page, duplicates included, since those rows still take up server
            // positions.
            apiCount.intValue = apiCount.intValue + page.first.size
            // Live comments that now came in a page are counted by apiCount, so they leave liveIds
            // and are not added to the offset twice.
            liveIds.removeAll(page.first.map { it.id }.toSet())
            comments.value = (comments.value + fresh).distinctBy { it.id }
            total.intValue = maxOf(page.second, comments.value.size)
            // For example, offset 23 plus a page of 10, against a server total of 30, marks the
            // end.
            endReached.value = page.first.isEmpty() || offset + page.first.size >= page.second
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of being reported as a failure.
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            loading.value = false
        }
    }
}
