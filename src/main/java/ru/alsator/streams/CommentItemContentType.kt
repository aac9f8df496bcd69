/*
 * Turns a per-comment content-type function into one taking a list index.
 */
package ru.alsator.streams

private class CommentItemContentType(
    private val contentType: (StreamComment) -> Any?,
    private val items: List<StreamComment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
