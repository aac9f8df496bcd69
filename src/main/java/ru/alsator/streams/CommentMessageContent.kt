/*
 * Renders one stream comment as a header (time, avatar, status icon, author, reply link) and a
 * body, placing them on one row when both fit and stacking them otherwise. CommentMessageContent
 * measures the body as a single line, either from HTML through Android's text layout or from plain
 * text through the Compose text measurer. It then asks headerEstimateWidth for the header's width
 * and compares the sum plus a 6dp gap with the width that BoxWithConstraints offers.
 * CommentMessageHeader receives the chosen mode as wrapContent, so the dp sizes in
 * headerEstimateWidth must stay equal to the sizes used in the header's layout.
 */
package ru.alsator.streams

import android.graphics.Color as AndroidColor
import android.graphics.Typeface
import android.text.Html
import android.text.Layout
import android.text.TextPaint
import android.util.TypedValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlin.math.ceil

@Composable
internal fun CommentMessageContent(
    comment: StreamComment,
    showContent: Boolean,
    highlighted: Boolean,
    baseUrl: String,
    imageLoader: ImageLoader,
    onAttachment: (CommentImageSelection) -> Unit,
    onParent: (Long) -> Unit
) {
    // Three role strings share the crown icon; any other or unknown statusType leaves the header
    // without an icon, and the width estimate then drops that slot too.
    val statusIcon = when (comment.statusType) {
        "admin",
        "author",
        "top-donater" -> R.drawable.ic_fa_crown

        "moderator" -> R.drawable.ic_fa_shield
        "donater" -> R.drawable.ic_fa_handshake_angle
        else -> null
    }
    // Shown as hours and minutes in the phone's time zone; a dash replaces it when formatting
    // gives null, and that dash is also what the header estimate measures.
    val time = formatCalendarTimestamp(
        comment.createdAt,
        "HH:mm",
        LocalPhoneTimeZone.current
    ) ?: "—"
    // The same fallback name is drawn in the reply link and measured by headerEstimateWidth, so
    // both see identical text.
    val parentName = comment.parentAuthor ?: "Пользователь"
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    val density = LocalDensity.current
    val displayMetrics = LocalContext.current.resources.displayMetrics
    // Returns the pixel width of one unwrapped line in the current text style; softWrap = false
    // keeps long text from breaking into lines, so the width is the full single-line length.
    fun measureTextWidth(text: String, fontSize: TextUnit, bold: Boolean = false): Int {
        return textMeasurer.measure(
            AnnotatedString(text),
            style = textStyle.copy(
                fontSize = fontSize,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
            ),
            softWrap = false
        ).size.width
    }
    // Width of single-line HTML content; null when it can't share a row with the header
    val contentWidth = remember(
        comment.html,
        displayMetrics.density,
        density.fontScale
    ) {
        // Blank HTML or HTML with block-level or image tags yields null, which rules out the
        // one-row layout for that comment.
        val html = comment.html
        if (
            html.isBlank() ||
            html.contains(
                Regex(
                    "<(img|blockquote|pre|ul|ol|table|hr)\\b",
                    RegexOption.IGNORE_CASE
                )
            )
        ) {
            null
        } else {
            // HTML is converted to styled text only to measure it; the rendered body is drawn
            // separately by CommentHtml.
            val spanned = Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT
            )
            // Drop trailing line breaks left over from block tags
            var end = spanned.length
            // Trailing breaks are trimmed first so that markup ending in a line break still counts
            // as one line; only breaks inside the text reject it below.
            while (end > 0 && spanned[end - 1] in "\r\n") end--
            val chars = spanned.subSequence(0, end)
            // An empty result or any interior line break means the body spans several lines, so
            // null is returned.
            if (
                chars.isEmpty() ||
                chars.any { it == '\n' || it == '\r' }
            ) {
                null
            } else {
                // Paint uses 14sp converted with the current display metrics, the size this file
                // uses for body text, with the default typeface.
                val paint = TextPaint().apply {
                    textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        14f,
                        displayMetrics
                    )
                    typeface = Typeface.DEFAULT
                }
                // Rounded up and padded by 2px: a desired width of 101.3px becomes 102 + 2 =
                // 104px.
                ceil(Layout.getDesiredWidth(chars, paint))
                    .toInt() + 2
            }
        }
    }
    // With no HTML the plain text is measured instead, but only when it is non-blank and has no
    // line breaks; otherwise the value is null and the column layout is used.
    val effectiveContentWidth = if (
        comment.html.isBlank()
    ) {
        comment.text.takeIf {
            it.isNotBlank() &&
                !it.contains('\n') &&
                !it.contains('\r')
        }?.let {
            measureTextWidth(it, 14.sp)
        }
    } else {
        contentWidth
    }
    // Local composable used by both layouts so the row and column paths draw the same body.
    @Composable
    fun renderBody() {
        // HTML is rendered only when content is visible; hidden comments, and comments without
        // HTML, fall through to the plain Text branch.
        if (showContent && comment.html.isNotBlank()) {
            CommentHtml(
                html = comment.html,
                baseUrl = baseUrl,
                color =
                    if (
                        comment.specialType == "donation" &&
                        !highlighted
                    ) {
                        // Donation comments get green text unless highlighted, in which case they
                        // use white like everything else.
                        AndroidColor.rgb(
                            25,
                            135,
                            84
                        )
                    } else {
                        AndroidColor.WHITE
                    },
                onImage = { url ->
                    val index =
                        commentInlineImages(
                            html = comment.html,
                            baseUrl = baseUrl
                        ).indexOf(url)
                    if (index >= 0) {
                        // The index is the url's position in the list commentInlineImages builds
                        // from the same html and baseUrl; a url missing from that list (index -1)
                        // produces no callback.
                        onAttachment(
                            CommentImageSelection(
                                commentId = comment.id,
                                inlineIndex = index
                            )
                        )
                    }
                }
            )
        } else {
            // Hidden content shows a fixed deleted-comment message in place of the text; inactive,
            // non-highlighted comments are tinted amber.
            Text(
                text = if (showContent) {
                    comment.text
                } else {
                    "Комментарий удалён"
                },
                color =
                    if (
                        !comment.active &&
                        !highlighted
                    ) {
                        Color(0xFFFFDA6A)
                    } else {
                        Color.White
                    },
                fontSize = 14.sp
            )
        }
    }
    // Supplies constraints.maxWidth in pixels, the budget the one-row test compares against.
    BoxWithConstraints(
        Modifier.fillMaxWidth()
    ) {
        // Put header and body on one row when both fit
        val wrapContent =
            effectiveContentWidth != null &&
                showContent &&
                comment.active &&
                !comment.special &&
                headerEstimateWidth(
                    comment = comment,
                    parentName = parentName,
                    time = time,
                    statusIcon = statusIcon,
                    density = density,
                    measure = { text,
                        fontSize,
                        bold ->
                        measureTextWidth(
                            text = text,
                            fontSize = fontSize,
                            bold = bold
                        )
                    }
                ) + effectiveContentWidth +
                with(density) { 6.dp.roundToPx() } <=
                constraints.maxWidth
        // The row is chosen only for visible, active, non-special comments whose widths are known.
        // Example at density 3: header 180px + body 104px + 6dp (18px) = 302px, which fits a 320px
        // maxWidth.
        if (wrapContent) {
            // The 6dp Spacer matches the gap added in the fit test, and weight(1f) hands the body
            // whatever width the header leaves.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment =
                    Alignment.CenterVertically,
                horizontalArrangement =
                    Arrangement.Start
            ) {
                CommentMessageHeader(
                    comment = comment,
                    showContent = showContent,
                    highlighted = highlighted,
                    imageLoader = imageLoader,
                    statusIcon = statusIcon,
                    parentName = parentName,
                    time = time,
                    wrapContent = true,
                    onParent = onParent
                )
                Spacer(
                    Modifier.width(6.dp)
                )
                Box(
                    Modifier.weight(1f)
                ) {
                    renderBody()
                }
            }
        } else {
            // Stacked layout: the header fills the width and the body sits 2dp below it.
            Column(
                verticalArrangement =
                    Arrangement.Top,
                horizontalAlignment =
                    Alignment.Start
            ) {
                CommentMessageHeader(
                    comment = comment,
                    showContent = showContent,
                    highlighted = highlighted,
                    imageLoader = imageLoader,
                    statusIcon = statusIcon,
                    parentName = parentName,
                    time = time,
                    wrapContent = false,
                    onParent = onParent
                )
                Spacer(
                    Modifier.height(2.dp)
                )
                renderBody()
            }
        }
    }
}

/**
 * Sums the measured texts, the fixed icon sizes, and the 5dp gaps between items. The result is an
 * estimate of CommentMessageHeader's width in pixels.
 */
private fun headerEstimateWidth(
    comment: StreamComment,
    parentName: String,
    time: String,
    statusIcon: Int?,
    density: Density,
    measure: (String, TextUnit, Boolean) -> Int
): Int {
    // Time and author always appear, measured at the same sizes and weights the header draws them
    // with: 12sp normal for time and 14sp bold for the author.
    var width =
        measure(time, 12.sp, false) +
            measure(comment.author, 14.sp, true)
    // Adds the 28dp avatar slot when an avatar url exists.
    if (comment.avatarUrl != null) {
        width += with(density) {
            28.dp.roundToPx()
        }
    }
    if (statusIcon != null) {
        width += with(density) {
            14.dp.roundToPx()
        }
    }
    // A reply link costs the 14dp arrow plus the 5dp spacer (19dp) plus the measured parent name.
    if (comment.parentId != null) {
        width += with(density) {
            19.dp.roundToPx()
        } +
            measure(parentName, 14.sp, false)
    }
    // Counts the header's direct children: time and author, plus one each for avatar, status icon
    // and reply row. Avatar and reply without an icon gives 4 items.
    val items =
        2 +
            (comment.avatarUrl != null).let {
                if (it) 1 else 0
            } +
            (statusIcon != null).let {
                if (it) 1 else 0
            } +
            (comment.parentId != null).let {
                if (it) 1 else 0
            }
    // Gaps come from the header's spacedBy(5.dp), one fewer than the items: 4 items at density 2
    // add 3 × 10 = 30px.
    return width + (items - 1) *
        with(density) {
            5.dp.roundToPx()
        }
}

@Composable
private fun CommentMessageHeader(
    comment: StreamComment,
    showContent: Boolean,
    highlighted: Boolean,
    imageLoader: ImageLoader,
    statusIcon: Int?,
    parentName: String,
    time: String,
    wrapContent: Boolean,
    onParent: (Long) -> Unit
) {
    // In one-row mode the header shrinks to its content so the body can take the rest; otherwise
    // it fills the width so the weighted author and reply items share the leftover space.
    Row(
        if (wrapContent) {
            Modifier.wrapContentWidth()
        } else {
            Modifier.fillMaxWidth()
        },
        verticalAlignment =
            Alignment.CenterVertically,
        horizontalArrangement =
            Arrangement.spacedBy(5.dp)
    ) {
        // The time text is wrapped by TimestampPopup, which receives the raw createdAt value.
        TimestampPopup(
            value = comment.createdAt
        ) {
            Text(
                text = time,
                fontSize = 12.sp
            )
        }
        // When content is hidden only the time is drawn; the width estimate ignores this case
        // because one-row mode already requires visible content.
        if (showContent) {
            comment.avatarUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape),
                    contentScale =
                        ContentScale.Crop
                )
            }
            statusIcon?.let { icon ->
                SmallFaIcon(
                    id = icon,
                    tint =
                        comment.roleColor
                            ?: primary,
                    size = 14.dp
                )
            }
            // In full-width mode weight(1f, fill = false) lets a long author name shrink and
            // ellipsize without claiming more space than it needs.
            Text(
                text = comment.author,
                modifier =
                    if (wrapContent) {
                        Modifier
                    } else {
                        Modifier.weight(
                            1f,
                            fill = false
                        )
                    },
                color = when {
                    // Color precedence: highlighted is always white; otherwise roleColor, then a
                    // reddish tone for notice comments, then white.
                    highlighted -> Color.White

                    else -> comment.roleColor
                        ?: if (comment.specialType == "notice") {
                            Color(0xFFB0465A)
                        } else {
                            Color.White
                        }
                },
                fontSize = 14.sp,
                fontWeight =
                    FontWeight.Bold,
                overflow =
                    TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The whole reply row is clickable and passes parentId to onParent; in full-width mode
            // it takes the remaining weight so the parent name can ellipsize.
            comment.parentId?.let { parentId ->
                Row(
                    if (wrapContent) {
                        Modifier
                    } else {
                        Modifier.weight(1f)
                    }.clickable {
                        onParent(parentId)
                    },
                    verticalAlignment =
                        Alignment.CenterVertically,
                    horizontalArrangement =
                        Arrangement.Start
                ) {
                    // The rotation happens in the graphics layer, so it changes only the drawing
                    // and the arrow still occupies the 14dp counted in the estimate.
                    Box(
                        Modifier.graphicsLayer {
                            rotationZ = 90f
                        }
                    ) {
                        SmallFaIcon(
                            id =
                                R.drawable
                                    .ic_fa_arrow_turn_up,
                            tint =
                                primary,
                            size = 14.dp
                        )
                    }
                    Spacer(
                        Modifier.width(5.dp)
                    )
                    Text(
                        text = parentName,
                        color = primary,
                        fontSize = 14.sp,
                        overflow =
                            TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
