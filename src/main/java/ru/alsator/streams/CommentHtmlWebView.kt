/*
 * A WebView that writes its rendered content height, never less than 24, into a shared float state
 * after each draw.
 */
package ru.alsator.streams

import android.content.Context
import android.graphics.Canvas
import android.webkit.WebView

import androidx.compose.runtime.MutableFloatState

class CommentHtmlWebView internal constructor(
    context: Context,
    internal val heightDp: MutableFloatState,
) : WebView(context) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val height = contentHeight.toFloat().coerceAtLeast(24.0f)
        if (heightDp.floatValue != height) {
            // Posted rather than written inline, so the state changes outside the draw pass. An
            // unchanged height posts nothing.
            post { heightDp.floatValue = height }
        }
    }
}
