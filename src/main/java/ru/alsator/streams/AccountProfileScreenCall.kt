/*
 * Packs the arguments of one AccountProfileScreen call into an object that runs as a plain
 * two-argument function of a Composer and change flags. Building the object only stores values.
 * The screen composes only when invoke is called with the caller's composer, which is handed on to
 * the stored lambda.
 */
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
    private val imageLoader: ImageLoader,
    private val baseUrl: String,
    private val onLogout: () -> Unit,
    private val refreshing: Boolean,
    private val refreshError: String,
    private val onRefresh: () -> Unit,
    private val onEdit: () -> Unit,
    private val checkingUpdate: Boolean,
    private val availableUpdateVersion: String,
    private val onCheckUpdate: () -> Unit,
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
  private val content: @Composable () -> Unit = { AccountProfileScreen(profile, imageLoader, baseUrl, onLogout, refreshing, refreshError, onRefresh, onEdit, checkingUpdate, availableUpdateVersion, onCheckUpdate) }
}
