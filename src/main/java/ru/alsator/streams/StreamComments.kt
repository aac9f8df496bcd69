/*
 * Builds the comment section of a stream screen in Compose. rememberCommentsFeed pages comments in
 * from the API, merges comments that arrive over the socket, and exposes the result as a
 * CommentsState. CommentFooter reads that state's failed, loading and rows and calls its retry
 * callback. CommentSectionHeader, CommentRow, CommentSkeleton and CommentFooter all draw through
 * CommentPanel, so they stack into one bordered card. Attachments open in a full-screen dialog.
 * Comment HTML renders in a TextView, or in a WebView when it contains images.
 */
package ru.alsator.streams

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.URLSpan
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import coil.ImageLoader
import coil.compose.AsyncImage
import io.socket.client.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/** Загружает комментарии потока и подписывается на их обновления через socket. */
@Composable
fun rememberCommentsFeed(
    streamId: String?,
    baseUrl: String,
    token: String?,
    nearEnd: Boolean,
    socket: Socket,
    enabled: Boolean,
): CommentsState {
    // Load-more jobs run in this composition scope rather than inside the LaunchedEffect that
    // starts them. That effect restarts when loading changes, which would cancel any child
    // coroutine of its own.
    val scope = rememberCoroutineScope()
    // Every holder below is keyed on streamId and token, so switching stream or token discards all
    // rows, counters and live ids and starts again with loading true.
    val comments = remember(streamId, token) { mutableStateOf<List<StreamComment>>(emptyList()) }
    val total = remember(streamId, token) { mutableIntStateOf(0) }
    val loading = remember(streamId, token) { mutableStateOf(true) }
    val failed = remember(streamId, token) { mutableStateOf(false) }
    val refreshing = remember(streamId, token) { mutableStateOf(false) }
    // Keeps a handle to the running next-page job so the first-page effect can cancel it and wait
    // for it.
    val loadMoreJob = remember(streamId, token) { mutableStateOf<Job?>(null) }
    // Увеличение перезапускает загрузку первой страницы.
    val reloadKey = remember(streamId, token) { mutableIntStateOf(0) }
    // Увеличение повторяет попытку догрузить следующую страницу.
    val pageKey = remember(streamId, token) { mutableIntStateOf(0) }
    // Число комментариев, полученных через API, без пришедших по socket.
    val apiCount = remember(streamId, token) { mutableIntStateOf(0) }
    // Set once the API side has nothing more to give, which stops further load-more attempts.
    val endReached = remember(streamId, token) { mutableStateOf(false) }
    // Ids of socket comments not yet seen in an API page. This is a plain Kotlin set, not snapshot
    // state, so changing it never triggers recomposition by itself.
    val liveIds = remember(streamId, token) { mutableSetOf<Long>() }

    // The socket effect is handed the same holders as the loaders, so socket updates and page
    // loads write to one shared list, total, apiCount and liveIds.
    DisposableEffect(socket, streamId, token, effect = CommentsSocketEffect(socket, streamId, token, liveIds, comments, total, apiCount))

    // Re-runs when the stream, token, reloadKey or enabled changes. While disabled it returns at
    // once, so a feed that starts disabled keeps its initial loading = true.
    LaunchedEffect(streamId, token, reloadKey.intValue, enabled) {
        if (!enabled) return@LaunchedEffect
        // Незавершённая догрузка отменяется до перезагрузки первой страницы.
        loadMoreJob.value?.cancelAndJoin()
        loading.value = true
        failed.value = false
        try {
            // Page offset 0 requests the first page. The pair's second value is used below as the
            // server-side total.
            val page = fetchComments(baseUrl, streamId, token, 0)
            val fresh = page.first
            val freshIds = fresh.map { it.id }.toSet()
            // Комментарии из socket, которых нет в свежей странице, остаются сверху.
            val liveOnly = comments.value.filter { it.id in liveIds && it.id !in freshIds }
            liveIds.removeAll(freshIds)
            comments.value = (liveOnly + fresh).distinctBy { it.id }
            apiCount.intValue = fresh.size
            // The total never drops below the number of rows shown. For example, a server total of
            // 3 with 4 rows gives 4.
            total.intValue = maxOf(page.second, comments.value.size)
            // Example: apiCount 3 plus 1 live id against a server total of 4 marks the end. An
            // empty page also marks the end.
            endReached.value = fresh.isEmpty() || apiCount.intValue + liveIds.size >= page.second
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed.value = true
        } finally {
            loading.value = false
            refreshing.value = false
        }
    }

    // The keys cover nearly all feed state, so the load-more condition is re-checked after every
    // change. refreshing is read but is not a key.
    LaunchedEffect(
        streamId, token, enabled, nearEnd, comments.value.size, total.intValue,
        apiCount.intValue, loading.value, endReached.value, failed.value, pageKey.intValue,
    ) {
        // Requiring existing rows keeps load-more from ever standing in for the first-page load.
        // The size check stops at the known total.
        val shouldLoadMore = enabled && nearEnd && !refreshing.value && !loading.value && !failed.value &&
            !endReached.value && comments.value.isNotEmpty() &&
            comments.value.size < total.intValue
        if (shouldLoadMore) {
            // Loading is set before launching. The effect then restarts because loading is a key,
            // sees loading true and does not launch a second job; the footer also shows its
            // spinner.
            loading.value = true
            loadMoreJob.value = scope.launch {
                // The loader receives the shared holders and is invoked with the launched
                // coroutine's scope.
                CommentsPageLoader(
                    liveIds, baseUrl, streamId, token, apiCount, comments, total,
                    endReached, failed, loading,
                )(this)
            }
        }
    }

    // hasMore mirrors the end and size parts of the load-more condition. onRefresh is ignored
    // while a refresh is running; bumping reloadKey restarts the first-page effect, whose finally
    // clears refreshing. onRetry reloads from scratch when there are no rows; otherwise it clears
    // failed and bumps pageKey so the load-more effect evaluates again.
    return CommentsState(
        rows = comments.value,
        total = total.intValue,
        loading = loading.value,
        failed = failed.value,
        refreshing = refreshing.value,
        hasMore = !endReached.value && comments.value.size < total.intValue,
        onRefresh = { if (!refreshing.value) { refreshing.value = true; reloadKey.intValue += 1 } },
        onRetry = {
            if (comments.value.isEmpty()) reloadKey.intValue += 1
            else { pageKey.intValue += 1; failed.value = false }
        },
    )
}

/** Заголовок секции: количество показано отдельно от текста. */
@Composable
fun CommentSectionHeader(total: Int, title: String = "", tall: Boolean = false) {
    // The header rounds only its top, rows round neither end and the footer rounds only its
    // bottom, so together they form one card.
    CommentPanel(roundTop = true, roundBottom = false) {
        // The tall variant reserves at least 69dp with 16dp vertical padding. The compact one uses
        // 14dp above and 8dp below.
        Row(
            modifier = if (tall) Modifier.fillMaxWidth().heightIn(min = 69.dp).padding(vertical = 16.dp)
            else Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(total.formatCount(), color = muted, fontSize = 13.sp)
        }
    }
}

/** Строка комментария с вложением и кнопками действий. */
@Composable
fun CommentRow(
    comment: StreamComment,
    baseUrl: String,
    imageLoader: ImageLoader,
    onAttachment: (CommentImageSelection) -> Unit,
    onParent: (Long) -> Unit,
    currentUserId: Long?,
    highlighted: Boolean,
    permissions: CommentPermissions = CommentPermissions(false, false, false, false, false),
    actionBusy: Boolean = false,
    onAction: (String) -> Unit = {},
) {
    CommentPanel(roundTop = false, roundBottom = false) {
        val appearance = commentAppearance(comment, currentUserId, highlighted)
        // Inactive comments keep their text and thumbnail for users with restore or delete
        // permission. Other users get content hidden.
        val showContent = comment.active || permissions.restore || permissions.delete
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(appearance.background)
                .then(
                    if (appearance.border != Color.Transparent) {
                        Modifier.border(1.dp, appearance.border, RoundedCornerShape(6.dp))
                    } else {
                        Modifier
                    },
                )
                .padding(5.dp),
        ) {
            CommentMessageContent(
                comment = comment,
                showContent = showContent,
                highlighted = highlighted,
                baseUrl = baseUrl,
                imageLoader = imageLoader,
                onAttachment = onAttachment,
                onParent = onParent,
            )
            val thumbnail = comment.fileThumbnailUrl
            if (showContent && thumbnail != null) {
                // This is the raw density factor, for example 2.75, which
                // commentThumbnailAtDensity rounds up.
                val density = LocalDensity.current.density
                AsyncImage(
                    // Миниатюра запрашивается под текущую плотность экрана.
                    model = commentThumbnailAtDensity(thumbnail, density),
                    contentDescription = "Открыть вложение",
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .padding(top = 6.dp).height(70.dp).widthIn(max = 220.dp)
                        .clickable { onAttachment(CommentImageSelection(comment.id)) },
                    contentScale = ContentScale.Fit,
                )
            }
            CommentActionRow(permissions, actionBusy, onAction)
        }
    }
}

/**
 * Non-http(s) URLs are returned untouched. Otherwise the query is rebuilt without parameters that
 * have empty names, keeping every value of repeated names, and a density value is appended.
 * Examples: 2.75 becomes 3, 1.0 is raised to 2, and 10.0 is capped at 8.
 */
internal fun commentThumbnailAtDensity(url: String, density: Float): String {
    val parsed = Uri.parse(url)
    if (parsed.scheme != "http" && parsed.scheme != "https") return url
    // clearQuery empties the builder's query, and each kept parameter is then re-appended, which
    // encodes its name and value again.
    val encoded = parsed.buildUpon().clearQuery()
    parsed.queryParameterNames
        .filter { it.isNotEmpty() }
        .forEach { name ->
            parsed.getQueryParameters(name).forEach { value ->
                encoded.appendQueryParameter(name, value)
            }
        }
    // Плотность округляется вверх и ограничивается диапазоном 2..8.
    encoded.appendQueryParameter("", kotlin.math.ceil(density).toInt().coerceIn(2, 8).toString())
    return encoded.build().toString()
}

@Composable
fun CommentSkeleton() {
    // Three 12dp placeholder bars, 96dp, full width and 145dp, imitate a comment's name and text
    // lines.
    CommentPanel(roundTop = false, roundBottom = false) {
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            SkeletonBar(96.dp)
            SkeletonBar(Modifier.fillMaxWidth())
            SkeletonBar(145.dp)
        }
    }
}

/**
 * Fixed-width overload that delegates to the modifier version.
 */
@Composable
private fun SkeletonBar(width: Dp) = SkeletonBar(Modifier.width(width))

@Composable
private fun SkeletonBar(modifier: Modifier) {
    Box(modifier.height(12.dp).clip(RoundedCornerShape(4.dp)).background(border))
}

@Composable
fun CommentFooter(feed: CommentsState) {
    CommentPanel(roundTop = false, roundBottom = true) {
        // Branch order decides priority: a failure shows retry even during loading, and the
        // spinner appears only once rows exist. The empty message appears only after loading ends
        // with no rows. Otherwise a spacer closes the card.
        when {
            feed.failed -> TextButton(onClick = feed.onRetry) { Text("Повторить") }
            feed.loading && feed.rows.isNotEmpty() -> {
                Box(Modifier.fillMaxWidth().padding(12.dp), Alignment.Center) { LoadingSpinner(20.dp) }
            }
            !feed.loading && feed.rows.isEmpty() -> Text(
                "Комментариев пока нет", color = muted, fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
            else -> Spacer(Modifier.height(14.dp))
        }
    }
}

@Composable
private fun CommentPanel(roundTop: Boolean = false, roundBottom: Boolean = false, content: @Composable () -> Unit) {
    // The clip rounds only the requested corners. The side lines are inset by half the stroke so
    // all of it falls inside the clip. The top and bottom lines sit on the edge, so half of their
    // stroke is clipped, and they are drawn only for rounded ends so adjacent panels do not double
    // a line.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = if (roundTop) 6.dp else 0.dp,
                    topEnd = if (roundTop) 6.dp else 0.dp,
                    bottomEnd = if (roundBottom) 6.dp else 0.dp,
                    bottomStart = if (roundBottom) 6.dp else 0.dp,
                ),
            )
            .background(panel)
            .drawBehind {
                val wide = 1.dp.toPx()
                val shift = wide / 2f
                drawLine(border, Offset(shift, 0f), Offset(shift, size.height), wide)
                drawLine(
                    border,
                    Offset(size.width - shift, 0f),
                    Offset(size.width - shift, size.height),
                    wide,
                )
                if (roundTop) drawLine(border, Offset.Zero, Offset(size.width, 0f), wide)
                if (roundBottom) drawLine(
                    border, Offset(0f, size.height), Offset(size.width, size.height), wide,
                )
            }
            .padding(horizontal = 14.dp),
    ) {
        content()
    }
}

/** Полноэкранный просмотр изображения из вложения. */
@Composable
fun CommentAttachment(
    url: String?,
    imageLoader: ImageLoader,
    actionBusy: Boolean,
    onImageAction: (String, CommentImageAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // With no url the dialog is not composed at all.
    if (url == null) return
    // Vertical drag offset in pixels; it resets to 0 for each new url.
    val dismissDrag = remember(url) { mutableFloatStateOf(0f) }
    // For example, 100dp is 275 px at density 2.75.
    val dismissThreshold = with(LocalDensity.current) { 100.dp.toPx() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val dialogView = LocalView.current
        DisposableEffect(dialogView) {
            (dialogView.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
            onDispose { }
        }
        // Remembered so pointerInput, which is keyed on the handler, restarts only when the
        // threshold, the callback or the drag state changes.
        val dismissDragHandler = remember(dismissThreshold, onDismiss, dismissDrag) {
            AttachmentDismissDragHandler(dismissThreshold, onDismiss, dismissDrag)
        }
        val loading = remember(url) { mutableStateOf(true) }
        val failed = remember(url) { mutableStateOf(false) }
        // A 16:9 ratio is used until the loaded image reports its own size.
        val aspect = remember(url) { mutableFloatStateOf(16f / 9f) }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.75f))
                .pointerInput(url, dismissDragHandler),
            Alignment.Center,
        ) {
            // Insets plus 64dp at the top keep the image clear of the close button.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(top = 64.dp, bottom = 16.dp),
            ) { attachmentImageContent(dismissDrag, aspect, url, imageLoader, loading, failed, actionBusy, onImageAction) }

            if (loading.value) {
                LoadingSpinner(28.dp)
            }
            if (failed.value) {
                Text(
                    "Не удалось загрузить изображение", color = Color.White,
                )
            }
            // Declared last so it is drawn above the image and receives touches first.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp),
            ) { SmallFaIcon(R.drawable.ic_fa_xmark, Color.White) }
        }
    }
}

/** The image follows the dismiss drag; copy, save and share wait while an action runs. */
@Composable
private fun BoxWithConstraintsScope.attachmentImageContent(
    dismissDrag: MutableFloatState,
    aspect: MutableFloatState,
    url: String,
    imageLoader: ImageLoader,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    actionBusy: Boolean,
    onImageAction: (String, CommentImageAction) -> Unit,
) {
    // 96dp of the height is held back for the button row. Example: 400×700dp with 16:9 gives
    // min(400, 604×1.78) = 400dp wide; an aspect of 0.5 gives 302dp.
    val imageWidth = minOf(maxWidth, (maxHeight - 96.dp) * aspect.floatValue)
    // The drag offset is applied in graphicsLayer, so following the finger moves the drawing
    // without new layout.
    Column(
        Modifier.fillMaxSize().graphicsLayer { translationY = dismissDrag.floatValue },
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        // The aspect is replaced only when both intrinsic sizes are positive; otherwise 16:9
        // stays. A new aspect recomputes both the width and the ratio.
        AsyncImage(
            model = url,
            contentDescription = "Изображение",
            imageLoader = imageLoader,
            modifier = Modifier.width(imageWidth).aspectRatio(aspect.floatValue),
            onSuccess = { state ->
                val size = state.painter.intrinsicSize
                if (size.width > 0f && size.height > 0f) aspect.floatValue = size.width / size.height
                loading.value = false
            },
            onError = { loading.value = false; failed.value = true },
        )
        Row(Modifier.padding(top = 16.dp)) {
            // The buttons stay disabled while an action runs or after the image failed to load.
            val enabled = !actionBusy && !failed.value
            ImageActionButton("Копировать", R.drawable.ic_fa_copy, enabled) { onImageAction(url, CommentImageAction.Copy) }
            ImageActionButton("Сохранить", R.drawable.ic_fa_download, enabled) { onImageAction(url, CommentImageAction.Save) }
            ImageActionButton("Поделиться", R.drawable.ic_fa_share_nodes, enabled) { onImageAction(url, CommentImageAction.Share) }
        }
    }
}

/** Кнопка действия под просмотром изображения. */
@Composable
fun ImageActionButton(label: String, icon: Int, enabled: Boolean, onClick: () -> Unit) {
    // A minimum width of 88dp keeps each target wide even for short labels.
    Column(
        Modifier
            .widthIn(min = 88.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SmallFaIcon(icon, Color.White, 20.dp)
        Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
    }
}

@Composable
fun CommentHtml(html: String, baseUrl: String, color: Int = android.graphics.Color.WHITE, onImage: (String) -> Unit) {
    // A case-insensitive substring check picks the renderer. Text without it goes to a lightweight
    // TextView; anything with it goes to a WebView.
    val hasImages = html.contains("<img", ignoreCase = true)
    if (!hasImages) {
        AndroidView(
            factory = { context ->
                TextView(context).apply {
                    setTextSize(14f)
                    setPadding(0, 0, 0, 0); includeFontPadding = false
                    // LinkMovementMethod lets the link spans receive taps.
                    setLinkTextColor(android.graphics.Color.rgb(167, 139, 250)); movementMethod = LinkMovementMethod.getInstance()
                }
            },
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            update = { view ->
                view.setTextColor(color)
                // HTML разбирается заново только при смене текста или цвета.
                if (view.tag != html to color) {
                    // The tag stores the html and colour pair compared above.
                    view.tag = html to color
                    val spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
                    val text = SpannableStringBuilder(spanned)
                    // Trailing CR and LF characters left by the HTML conversion are removed so the
                    // view does not end in blank lines.
                    while (text.isNotEmpty() && "\r\n".contains(text.last())) {
                        text.delete(text.length - 1, text.length)
                    }
                    val scale = view.resources.displayMetrics.density
                    // At density 2.75 the bar is 11 px and the gap 16 px. The bar is never
                    // narrower than 1 px.
                    val quoteWidth = (4 * scale).toInt().coerceAtLeast(1)
                    val quoteGap = (6 * scale).toInt()
                    // Each QuoteSpan is swapped for CommentQuoteSpan over the same range and with
                    // the same flags, so nesting and paragraph boundaries are kept.
                    text.getSpans(0, text.length, QuoteSpan::class.java).forEach { quote ->
                        val start = text.getSpanStart(quote)
                        val end = text.getSpanEnd(quote)
                        val flags = text.getSpanFlags(quote)
                        text.removeSpan(quote)
                        text.setSpan(CommentQuoteSpan(color, quoteWidth, quoteGap), start, end, flags)
                    }
                    text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
                        val start = text.getSpanStart(span)
                        val end = text.getSpanEnd(span)
                        text.removeSpan(span)
                        // Each URLSpan is replaced with CommentLinkSpan, which receives the base
                        // URL and the original span.
                        text.setSpan(CommentLinkSpan(baseUrl, span), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    view.text = text
                }
            },
        )
        return
    }

    // HTML с изображениями показывается в WebView с высотой по содержимому.
    val contentHeight = rememberSaveable(html) { mutableFloatStateOf(24f) }
    // The touch listener is created once in factory. Reading through this state lets it call the
    // latest onImage.
    val imageCallback = rememberUpdatedState(onImage)
    AndroidView(
        factory = { context ->
            CommentHtmlWebView(context, contentHeight).apply {
                // A background colour of 0 is fully transparent. Script, file and content access
                // are switched off for the embedded HTML.
                setBackgroundColor(0); settings.javaScriptEnabled = false
                settings.allowFileAccess = false; settings.allowContentAccess = false
                isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
                // Returning true consumes long presses.
                setOnLongClickListener { true }
                // Изображение открывается только по касанию без сдвига пальца.
                var downX = 0f; var downY = 0f; var dragged = false
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
                setOnTouchListener { view, event ->
                    if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                        downX = event.x; downY = event.y; dragged = false
                    }
                    // Any event that moves past the touch slop from the down point marks a drag.
                    // For example, with a slop of 24 px, a 30 px move counts.
                    if (kotlin.math.abs(event.x - downX) > touchSlop ||
                        kotlin.math.abs(event.y - downY) > touchSlop
                    ) dragged = true
                    // Only an up event without a drag is hit-tested. Image hits resolve the image
                    // source against the base URL plus a trailing slash, so a relative path lands
                    // under that base.
                    if (event.action == android.view.MotionEvent.ACTION_UP && !dragged) {
                        val hit = (view as WebView).hitTestResult
                        if (hit.type == WebView.HitTestResult.IMAGE_TYPE ||
                            hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                        ) {
                            hit.extra?.let {
                                imageCallback.value(
                                    java.net.URI(baseUrl.trimEnd(*charArrayOf()) + "/").resolve(it).toString(),
                                )
                            }
                            // The tap is reported through performClick and consumed. Every other
                            // event returns false so the WebView still scrolls and follows links.
                            view.performClick()
                            true
                        } else false
                    } else false
                }
                webViewClient = CommentHtmlWebViewClient(context, contentHeight)
            }
        },
        modifier = Modifier.fillMaxWidth().height(contentHeight.floatValue.dp),
        onRelease = { it.destroy() },
        update = { view ->
            if (view.tag != html to color) {
                view.tag = html to color
                // The alpha byte is masked off before the colour is formatted for CSS.
                val cssColor = String.format("", color and 0xFFFFFF)
                // The wrapper styles the body in the given colour on a transparent background. It
                // draws blockquotes with a bar in currentColor and scales images down to the view
                // width.
                val document = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'>" +
                    "<style>blockquote{margin:8px 0;padding-left:6px;border-left:4px solid currentColor}" +
                    "body{margin:0;color:$cssColor;font:14px sans-serif;line-height:1.4;overflow-wrap:anywhere;background:transparent}" +
                    "p{margin:0 0 4px}p:last-child{margin-bottom:0}img{max-width:100%;height:auto;vertical-align:middle}a{color:#a78bfa}</style></head><body>" +
                    html + "</body></html>"
                // Loading with a base URL lets relative links and image sources resolve against
                // baseUrl.
                view.loadDataWithBaseURL(baseUrl.trimEnd(*charArrayOf()) + "/", document, "text/html", "UTF-8", null)
            }
        },
    )
}

/** A quote bar of [width] px in the text colour, then [gap] px before the text. */
private class CommentQuoteSpan(private val color: Int, private val width: Int, private val gap: Int) : LeadingMarginSpan {
    /**
     * Every line of the quote, first or not, is indented by the bar plus the gap.
     */
    override fun getLeadingMargin(first: Boolean) = width + gap

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout,
    ) {
        // The Paint is shared with text drawing, so its colour is restored after the bar is drawn.
        val previous = p.color
        p.color = color
        // dir is -1 in right-to-left layouts, so the bar then extends leftward from x.
        c.drawRect(x.toFloat(), top.toFloat(), (x + dir * width).toFloat(), bottom.toFloat(), p)
        p.color = previous
    }
}

/**
 * Only http, https and mailto URIs are opened; any other scheme is ignored. runCatching swallows
 * launch failures, such as a missing handling activity.
 */
internal fun openCommentLink(context: Context, url: String) {
    val value = Uri.parse(url)
    val safe = value.scheme in listOf("https", "http", "mailto")
    if (safe) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, value)) }
}
