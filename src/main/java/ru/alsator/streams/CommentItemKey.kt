/*
 * Maps a list index to its comment's key via the key function.
 */
package ru.alsator.streams

private class CommentItemKey(
    private val key: (StreamComment) -> Any,
    private val items: List<StreamComment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
