/*
 * Identifies a comment image by comment id and an optional inline index, then turns it into a URL.
 * The inline URLs come from the comment HTML, and without an index the attached file URL is used.
 */
package ru.alsator.streams

import android.text.Html
import java.net.URI

data class CommentImageSelection(
    val commentId: Long,
    val inlineIndex: Int? = null,
)

fun resolveCommentImage(
    selection: CommentImageSelection,
    comment: StreamComment?,
    inlineUrls: List<String> = emptyList(),
): String? {
    /**
     * A null comment, a mismatched id or an inactive comment gives null.
     */
    if (comment?.id != selection.commentId || !comment.active) return null
    /**
     * An out-of-range index gives null rather than falling back to the attached file.
     */
    selection.inlineIndex?.let { return inlineUrls.getOrNull(it) }
    return comment.fileFullUrl
}

/**
 * Собирает адреса из атрибутов `src` тегов `<img>` и разрешает их относительно [baseUrl].
 */
fun commentInlineImages(html: String, baseUrl: String): List<String> =
    Regex("(?is)<img\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
        .findAll(html)
        .mapNotNull { match ->
            val raw = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return@mapNotNull null
            // Decodes entities such as &amp; before resolving.
            val value = Html.fromHtml(raw, Html.FROM_HTML_MODE_COMPACT).toString()
            runCatching { URI("${baseUrl.trimEnd('/')}/").resolve(value).toString() }.getOrNull()
        }
        .toList()
