package ru.alsator.streams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import coil.ImageLoader

/**
 * Holds every argument of AccountProfileScreen so the call can run later as a (Composer, Int)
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
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int?) -> Unit)(p1, p2)
  }

  // The last three fields are the compiler's change and default masks, which a call from source
  // leaves to the composer.
  private val content: @Composable () -> Unit = { AccountProfileScreen(profile, loader, name, onEdit, editable, email, onLogout, onLogin, busy, status, onRetry) }
}
