/*
 * Builds two profile screens in Compose: a login form for guests and an account view for signed-in
 * users, both inside one private page scaffold. Neither screen holds its data; field values, busy
 * and refresh flags and errors come from the caller, and every user action goes back out through a
 * callback parameter. The scaffold gives a scrolling centred column, an optional retry row for
 * refresh errors and an update-check button fixed below the scroll area. Pull-to-refresh is added
 * only when a refresh callback is supplied. External pages are built from a base URL with trailing
 * slashes trimmed and opened through the platform URI handler.
 */
package ru.alsator.streams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.ImageLoader
import coil.compose.AsyncImage

/**
 * Login form for a signed-out user. Username and password are hoisted: the fields show the values
 * passed in and report edits through the change callbacks, so the caller must pass the new value
 * back or typing will appear to do nothing. No onRefresh is passed to the scaffold, so this page
 * has no pull-to-refresh.
 */
@Composable
fun GuestProfileScreen(
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    error: String?,
    busy: Boolean,
    onLogin: () -> Unit,
    checkingUpdate: Boolean = false,
    availableUpdateVersion: String? = null,
    onCheckUpdate: () -> Unit = {},
    baseUrl: String = server,
) {
    // Password visibility is local UI state kept across recompositions and reset when the screen
    // leaves composition. The toggle receives the state object itself so it can flip it, and the
    // value it returns is invoked as the trailing icon.
    val passwordVisible = remember { mutableStateOf(false) }
    ProfilePage(horizontalPadding = 24.dp, checkingUpdate = checkingUpdate, onCheckUpdate = onCheckUpdate, availableUpdateVersion = availableUpdateVersion) {
        Box(Modifier.size(96.dp).background(panel, CircleShape), contentAlignment = Alignment.Center) { SmallFaIcon(R.drawable.ic_fa_user, muted, 40.dp) }
        Spacer(Modifier.height(16.dp))
        Text("", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))
        // The content-type semantics let autofill offer saved usernames or e-mail addresses for
        // this field.
        TextField(
            value = username,
            onValueChange = onUsernameChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.Username + ContentType.EmailAddress },
            label = { Text("Логин") },
            singleLine = true,
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(12.dp))
        // The mask switches with passwordVisible. Done on the keyboard uses the same guard as the
        // button, so pressing Done while busy or with an empty field does nothing.
        TextField(
            value = password,
            onValueChange = onPasswordChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.Password },
            label = { Text("Пароль") },
            trailingIcon = { GuestPasswordToggle(passwordVisible)() },
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (!busy && username.isNotBlank() && password.isNotEmpty()) onLogin() }),
            singleLine = true,
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        )
        // The spacer and error text are added only when error is non-null.
        error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.fillMaxWidth()) }
        Spacer(Modifier.height(20.dp))
        // Enabled only when not busy, the username has non-whitespace text and the password is
        // non-empty; for example a username of two spaces keeps it disabled, while a password of
        // one space enables it.
        Button(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
        ) {
            // GuestLoginButtonContent is given the busy flag, and the value it returns is invoked
            // inside the button's row scope.
            with(GuestLoginButtonContent(busy)) { invoke() }
        }
        Spacer(Modifier.height(12.dp))
        // The handler is read during composition because a CompositionLocal cannot be read inside
        // the click lambda.
        val uriHandler = LocalUriHandler.current
        // Trimming avoids a double slash: a base ending in "/" and one without both give the same
        // ".../user/profile" path.
        OutlinedButton(
            onClick = { uriHandler.openUri("${baseUrl.trimEnd('/')}/user/profile") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) {
            ProfileExternalActionLabel("Зарегистрироваться")
        }
    }
}

/**
 * Signed-in view. profile may be null, and each part then falls back: a placeholder avatar, a
 * fixed title, no status panel and a disabled edit button. Because onRefresh defaults to an empty
 * lambda and is never null here, the scaffold always enables pull-to-refresh for this screen.
 */
@Composable
fun AccountProfileScreen(
    profile: UserProfile?,
    imageLoader: ImageLoader,
    baseUrl: String,
    onLogout: () -> Unit,
    refreshing: Boolean = false,
    refreshError: String? = null,
    onRefresh: () -> Unit = {},
    onEdit: () -> Unit = {},
    checkingUpdate: Boolean = false,
    availableUpdateVersion: String? = null,
    onCheckUpdate: () -> Unit = {},
) {
    ProfilePage(horizontalPadding = 20.dp, refreshing = refreshing, refreshError = refreshError, onRefresh = onRefresh, checkingUpdate = checkingUpdate, onCheckUpdate = onCheckUpdate, availableUpdateVersion = availableUpdateVersion) {
        // The avatar is loaded with the caller's ImageLoader only when avatarUrl is non-null.
        // Otherwise a circle of the same 104 dp size with a user icon keeps the layout from
        // shifting.
        profile?.avatarUrl?.let { avatar ->
            AsyncImage(avatar, "Аватар пользователя", imageLoader = imageLoader, modifier = Modifier.size(104.dp).clip(CircleShape).background(panel), contentScale = ContentScale.Crop)
        } ?: Box(Modifier.size(104.dp).clip(CircleShape).background(panel), contentAlignment = Alignment.Center) { SmallFaIcon(R.drawable.ic_fa_user, muted, 40.dp) }
        Spacer(Modifier.height(14.dp))
        // Title order: a non-blank fullName, else username (even if blank), else a fixed text.
        Text(profile?.fullName?.takeIf { it.isNotBlank() } ?: profile?.username ?: "Аккаунт Жмича", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The handle line appears only when username is non-blank and differs from fullName. For
        // example, fullName "" and username "ivan" show "ivan" as the title and "@ivan" below it,
        // while equal names show only the title.
        profile?.username?.takeIf { it.isNotBlank() && it != profile.fullName }?.let { Spacer(Modifier.height(4.dp)); Text("@$it", color = muted, fontSize = 14.sp) }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            profile?.let { ProfileStatusPanel(it) }
            // Editing needs a loaded profile; logout stays available either way.
            OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = profile != null) { ProfileExternalActionLabel("Изменить профиль") }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { ProfileExternalActionLabel("Выйти") }
            Box(Modifier.padding(top = 24.dp), contentAlignment = Alignment.TopStart) {
                SupportAlsatorButton(baseUrl)
            }
        }
    }
}

/**
 * Draws a rounded, bordered card with one status line chosen from the profile's type string. Types
 * "donater" and "top-donater" count as donor: they get a tinted background, a fixed green text
 * colour and an extra thank-you line, which overrides any role colour. Other types use roleColor
 * when it is set, else a colour per type, and unknown types get white.
 */
@Composable
fun ProfileStatusPanel(profile: UserProfile) {
    val isDonor = profile.type == "donater" || profile.type == "top-donater"
    // A non-null roleColor takes precedence over the built-in colours; donors ignore it at the
    // status text.
    val color = profile.roleColor ?: when (profile.type) {
        "admin" -> Color(0xFFB0465A)
        "moderator" -> Color(0xFF9B59B6)
        "author" -> Color(0xFFFFC107)
        else -> Color.White
    }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(panel)
            .border(1.dp, border, RoundedCornerShape(6.dp)),
    ) {
        // The donor tint sits on this inner column so it stays inside the outer card's clipped
        // rounded corners.
        Column(
            Modifier.fillMaxWidth()
                .background(if (isDonor) Color(0x40198754) else Color.Transparent)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val statusText = if (isDonor) {
                "Вы — донатер!"
            } else {
                // Matching is exact and case-sensitive; any other value falls to the viewer label.
                when (profile.type) {
                    "admin" -> "Вы — админ"
                    "author" -> "Вы — стример"
                    "moderator" -> "Вы — модератор"
                    else -> "Вы — зритель"
                }
            }
            Text(statusText, color = if (isDonor) Color(0xFF198754) else color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (isDonor) {
                Text("Спасибо за поддержку сервиса", color = Color(0xFF198754), fontSize = 14.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Opens the donate page under baseUrl, trimming trailing slashes first. The fixed content colour
 * also tints the label's icon, because that icon reads LocalContentColor.
 */
@Composable
fun SupportAlsatorButton(baseUrl: String) {
    val uriHandler = LocalUriHandler.current
    OutlinedButton(
        onClick = { uriHandler.openUri("${baseUrl.trimEnd('/')}/donate") },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFC107)),
    ) {
        ProfileExternalActionLabel("Поддержать Жмича")
    }
}

/**
 * Adds a small external-link icon after the label, tinted with LocalContentColor so it follows the
 * enclosing button's content colour, and moved up 4 dp to sit near the top of the text.
 */
@Composable
private fun ProfileExternalActionLabel(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        Spacer(Modifier.width(4.dp))
        Box(Modifier.offset(y = (-4).dp)) {
            SmallFaIcon(R.drawable.ic_fa_arrow_up_right_from_square, LocalContentColor.current, 10.dp)
        }
    }
}

/**
 * Shared page layout. The body column takes all remaining height through weight(1f) and scrolls,
 * while the update button lies outside the scroll so it stays at the bottom; imePadding lifts both
 * above the keyboard. If onRefresh is null the content is drawn directly; otherwise it is wrapped
 * in a PullToRefreshBox, and one pullState drives both the page offset and the indicator.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfilePage(horizontalPadding: Dp, refreshing: Boolean = false, refreshError: String? = null, onRefresh: (() -> Unit)? = null, checkingUpdate: Boolean = false, onCheckUpdate: () -> Unit = {}, availableUpdateVersion: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The state is created in both branches, so the graphicsLayer lambda can always read it.
    val pullState = rememberPullToRefreshState()
    // 64 dp converted to pixels for the current density; a full pull moves the page down this far.
    val indicatorOffsetPx = with(LocalDensity.current) { 64.dp.toPx() }
    val pageContent: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    // Moves the page down while it is being pulled to refresh.
                    .graphicsLayer {
                        translationY = if (onRefresh != null) {
                            // Example: a pull fraction of 0.5 moves the page 32 dp, and the cap of
                            // 1.5 limits an over-pull to 96 dp. Because this is done in
                            // graphicsLayer, only drawing moves and layout is not redone.
                            indicatorOffsetPx * pullState.distanceFraction.coerceIn(0f, 1.5f)
                        } else {
                            0f
                        }
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The retry button is disabled during a refresh and does nothing when there is no
                // refresh callback.
                refreshError?.let { Text(it, color = danger, fontSize = 14.sp); TextButton(onClick = { onRefresh?.invoke() }, enabled = !refreshing) { Text("Повторить") }; Spacer(Modifier.height(12.dp)) }
                content()
            }
            // Disabled while a check runs, so repeated taps cannot start overlapping checks.
            // ProfileVersionButtonContent gets both flags, and its result is invoked inside the
            // button.
            TextButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 2.dp), enabled = !checkingUpdate) { with(ProfileVersionButtonContent(checkingUpdate, availableUpdateVersion)) { invoke() } }
        }
    }
    if (onRefresh == null) {
        pageContent()
    } else {
        // The onRefresh wrapper ignores a new pull while a refresh is already running.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { if (!refreshing) onRefresh() },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
            indicator = {
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .size(40.dp)
                        .zIndex(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // During a refresh a spinner replaces the rotating arrow.
                    if (refreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = danger,
                            trackColor = Color.Transparent,
                        )
                    } else {
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF161821))
                                .graphicsLayer {
                                    // The arrow rotation follows the pull: a half pull turns it
                                    // 90°, and a full pull or more turns it 180°.
                                    rotationZ = 180f * pullState.distanceFraction.coerceIn(0f, 1f)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            SmallFaIcon(R.drawable.ic_fa_arrows_rotate, danger, 14.dp)
                        }
                    }
                }
            },
        ) {
            pageContent()
        }
    }
}
