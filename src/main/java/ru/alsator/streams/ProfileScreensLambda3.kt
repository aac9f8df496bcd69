package ru.alsator.streams

import androidx.compose.runtime.Composer
import coil.ImageLoader

/**
 * Holds every argument of profileScreenContent so the call can run later as a (Composer, Int)
 * function.
 */
internal class ProfileScreensLambda3(
    private val profile: UserProfile?,
    private val loader: ImageLoader,
    private val name: String,
    private val onEdit: () -> Unit,
    private val editable: Boolean,
    private val email: String,
    private val onLogout: () -> Unit,
    private val onLogin: () -> Unit,
    private val busy: Boolean,
    private val status: String,
    private val onRetry: () -> Unit,
    private val page: Int,
    private val pageCount: Int,
    private val selected: Int,
) : Function2<Composer?, Int?, Unit> {
  public override operator fun invoke(p1: Composer?, p2: Int?) {
    // p1 and p2 pass straight through as the composer and change flags.
    profileScreenContent(
        profile = profile,
        loader = loader,
        name = name,
        onEdit = onEdit,
        editable = editable,
        email = email,
        onLogout = onLogout,
        onLogin = onLogin,
        busy = busy,
        status = status,
        onRetry = onRetry,
        page = page,
        pageCount = pageCount,
        selected = selected,
        `$composer` = p1,
        `$changed` = p2,
    )
  }
}
