package ru.alsator.streams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import coil.ImageLoader

/**
 * Holds every argument of AccountProfileScreen so the call can run later as a (Composer, Int)
 * function.
 */
internal class AccountProfileScreenCall(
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
  public override operator fun invoke(composer: Composer?, changed: Int?) {
    // The composer and change flags pass straight through.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int?) -> Unit)(composer, changed)
  }

  // The last three fields are the compiler's change and default masks, which a call from source
  // leaves to the composer.
  private val content: @Composable () -> Unit = { AccountProfileScreen(profile, loader, name, onEdit, editable, email, onLogout, onLogin, busy, status, onRetry) }
}
