package ru.alsator.streams

import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

import java.net.URI

class CommentLinkSpan internal constructor(
    internal val baseUrl: String,
    internal val span: URLSpan,
) : ClickableSpan() {

    /**
     * Without the trailing slash, resolve would drop the last base path segment; a base ending
     * "app//" becomes "app/", and absolute hrefs pass through unchanged. A href that is no valid
     * URI, such as one holding a space, is ignored.
     */
    override fun onClick(widget: View) {
        val context = widget.context
        // Relative links resolve against the base URL with a single trailing slash.
        val url = runCatching { URI(baseUrl.trimEnd('/') + "/").resolve(span.url).toString() }.getOrNull() ?: return
        openCommentLink(context, url)
    }
}
