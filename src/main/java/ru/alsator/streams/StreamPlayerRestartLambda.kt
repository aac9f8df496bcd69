package ru.alsator.streams

import androidx.compose.runtime.Composer
import androidx.media3.common.Player
import coil.ImageLoader
import coil.request.ImageRequest

// Captures the arguments of a StreamPlayer composable so that it can be invoked again with a composer.
class StreamPlayerRestartLambda(
    val text: String,
    val player: Player,
    val flag: Boolean,
    val number: Int,
    val items: List<*>,
    val secondText: String,
    val thirdText: String,
    val imageRequest: ImageRequest,
    val imageLoader: ImageLoader,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstHandler: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fourthFlag: Boolean,
    val fifthAction: Function0<*>,
    val secondHandler: Function1<*, *>,
    val content: Function2<*, *, *>,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, flags: Int): Any? {
        return streamPlayerContentR8Lambda(
            text, player, flag, number, items, secondText, thirdText, imageRequest, imageLoader,
            secondFlag, thirdFlag, firstHandler, firstAction, secondAction, thirdAction, fourthAction,
            fourthFlag, fifthAction, secondHandler, content, changed, defaults, composer, flags
        )
    }
}
