/*
 * Captures the arguments of one GuestProfileScreen call, including the login fields and their
 * change callbacks, so the call can run later as a function of a Composer and change flags.
 * Creating the object composes nothing. Invoke passes the caller's composer to the stored lambda,
 * which calls the screen with the captured values.
 */
package ru.alsator.streams

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds every argument of GuestProfileScreen so the call can run later as a (Composer, Int)
 * function.
 */
internal class GuestProfileScreenCall(
    private val username: String,
    private val onUsernameChange: (String) -> Unit,
    private val password: String,
    private val onPasswordChange: (String) -> Unit,
    private val error: String,
    private val busy: Boolean,
    private val onLogin: () -> Unit,
    private val checkingUpdate: Boolean,
    private val availableUpdateVersion: String?,
    private val onCheckUpdate: () -> Unit,
    private val baseUrl: String,
    private val index: Int,
    private val count: Int,
    private val total: Int,
) : Function2<Composer?, Int?, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int?) {
    // The composer and change flags pass straight through.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer?, Int?) -> Unit)(composer, changed)
  }

  // The last three fields are the compiler's change and default masks, which a call from source
  // leaves to the composer.
  private val content: @Composable () -> Unit = { GuestProfileScreen(username, onUsernameChange, password, onPasswordChange, error, busy, onLogin, checkingUpdate, availableUpdateVersion, onCheckUpdate, baseUrl) }
}
