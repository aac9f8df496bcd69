/*
 * Keeps comment HTML inside the WebView. It cancels loads that hit SSL errors, hands every link to
 * openCommentLink instead of navigating, and remeasures the height after loading. It shares the
 * height state with CommentHtmlWebView.
 */
package ru.alsator.streams

import android.content.Context
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableFloatState

class CommentHtmlWebViewClient internal constructor(
    internal val context: Context,
    internal val heightDp: MutableFloatState,
) : WebViewClient() {

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        openCommentLink(context, request.url.toString())
        // Returning true for every request stops the WebView from loading the link itself.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Measure the content shortly after loading, once layout has settled.
        view.postDelayed({
            // Uses the same floor of 24 as CommentHtmlWebView's draw, so both writers agree on a
            // near-empty page.
            heightDp.floatValue = view.contentHeight.toFloat().coerceAtLeast(24.0f)
        }, 150L)
    }
}
