/*
 * Builds the app's root UI from a back stack of screens held in Compose state, the selected tab,
 * and the shell around them. Effects keyed on store values rewrite the stack from notification
 * requests, lock the orientation for games, hide the keyboard under call overlays and reset call
 * minimization. Order matters: the error dialog comes first, then onboarding, which returns early
 * until activation completes, then the welcome card and badge counts. Last comes a Box whose
 * children stack the scaffold content, tab bar, mini player, call overlays and room bar in drawing
 * order.
 */
package com.lorranex.android

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.lorranex.android.call.ActiveCallOverlay
import com.lorranex.android.call.IncomingCallOverlay
import com.lorranex.android.call.MinimizedCallBar
import com.lorranex.android.call.MinimizedRoomCallBar
import com.lorranex.android.call.RemoteControlRequestDialog
import com.lorranex.android.contacts.popBackStack
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.update.VaskUpdateGate
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.data.totalUnreadCount
import com.lorranex.android.media.VaskMediaPlayerBar
import com.lorranex.android.media.VaskMediaPlayerController
import com.lorranex.android.media.videoMiniPlayerScreen
import com.lorranex.android.media.videoMiniPlayerVisible
import com.lorranex.android.media.webMiniPlayerScreen
import com.lorranex.android.media.webMiniPlayerVisible
import com.lorranex.android.notifications.VaskAppBadge
import com.lorranex.android.onboarding.VaskOnboardingFlow
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskFloatingTabBar
import com.lorranex.android.ui.VaskFloatingTabItem
import com.lorranex.android.ui.VaskTab
import com.lorranex.android.ui.diagnosticsRoute
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Builds one bar item per tab in the order of VaskTab.entries, marks only the entry equal to tab
 * as selected, and forwards each click through onTabSelected; only the Services item keeps its
 * icon's original tint. The items are rebuilt on every recomposition, so badges and selection
 * follow the latest arguments.
 */
@Composable
private fun FloatingRootNavigationBar(
    tab: VaskTab,
    onTabSelected: (VaskTab) -> Unit,
    callsBadge: Int = 0,
    chatsBadge: Int = 0,
    displayName: String = "",
    avatar: String? = null,
    modifier: Modifier = Modifier
) {
    // Only the Calls and Chats tabs carry badges; the Settings tab alone receives the profile name
    // and avatar.
    val items =
        VaskTab.entries.map { item ->
            VaskFloatingTabItem(
                label = stringResource(item.titleRes),
                iconRes = item.iconRes,
                selected = tab == item,
                badgeCount =
                    when (item) {
                        VaskTab.Calls -> callsBadge
                        VaskTab.Chats -> chatsBadge
                        else -> 0
                    },
                avatarName = if (item == VaskTab.Settings) displayName else "",
                avatarUri = if (item == VaskTab.Settings) avatar else null,
                keepOriginalTint = item == VaskTab.Services,
                onClick = { onTabSelected(item) }
            )
        }
    VaskFloatingTabBar(
        items = items,
        modifier = modifier
    )
}

/**
 * Draws a dimmed full-screen layer with a welcome card whose only exit is Continue, which reports
 * whether the box was ticked. Saving that choice and hiding the card are left to the caller, so
 * the card stays on screen until onResult handles it.
 */
@Composable
private fun WelcomeOnboardingScreen(onResult: (Boolean) -> Unit) {
    // Any locale other than Russian gets the English text.
    val isRu = Locale.getDefault().language == "ru"
    // Starts unticked every time the card is composed; the value lives only in this composable
    // until Continue hands it over.
    var dontShow by remember { mutableStateOf(false) }
    // Both language variants are inline literals rather than string resources, so any change to
    // the copy has to be made in both branches; the title below is the same in both languages.
    val welcomeText = if (isRu) {
        "Это Мишин переговорник — здесь переписка остаётся только между вами и собеседником.\n\n" +
            "Что важно знать сразу:\n\n" +
            "🔐 Сквозное шифрование\n" +
            "Все сообщения зашифрованы от начала и до конца. Ключи хранятся только на ваших " +
            "устройствах — ни сервер, ни кто-либо ещё не сможет прочитать переписку.\n\n" +
            "💾 Долгое хранение не предусмотрено\n" +
            "История сообщений живёт исключительно на вашем телефоне. После переустановки " +
            "переговорника или входа с нового устройства она станет нечитаемой. Резервных " +
            "копий нет — это осознанная плата за полную приватность.\n\n" +
            "🌐 Переводчик пока настраивается\n" +
            "Встроенный переводчик ещё дорабатывается. Сейчас он доступен не всегда — " +
            "включаем по мере готовности."
    } else {
        "This is Misha's messenger — your conversations stay strictly between you and the " +
            "other person.\n\n" +
            "What to know right away:\n\n" +
            "🔐 End-to-end encryption\n" +
            "All messages are encrypted from start to finish. Keys are stored only on your " +
            "devices — no server, no third party can read your messages.\n\n" +
            "💾 No long-term storage\n" +
            "Your chat history lives exclusively on your phone. If you reinstall the " +
            "messenger or log in from a new device, it will become permanently unreadable. " +
            "There are no backup copies — this is a deliberate trade-off for complete privacy.\n\n" +
            "🌐 Translator is still being tuned\n" +
            "The built-in translator is a work in progress. It may not be available at all " +
            "times — we activate it as it becomes ready."
    }
    // The labels follow the same two-language rule as the body text.
    val continueLabel = if (isRu) "Продолжить" else "Continue"
    val dontShowLabel = if (isRu) "Больше не показывать" else "Don't show again"
    // The card background, body text and unchecked box colours have fixed light and dark variants
    // chosen by the theme's dark flag; only the title uses the theme's text colour.
    val cardBg = if (VaskColors.dark) Color(0xFF1E2329) else Color.White
    val textColor = Color(if (VaskColors.dark) 0xFFB0B8C1 else 0xFF555555)
    val titleColor = VaskColors.primaryText

    // The outer layer fills the screen with a 60% black scrim and centres the card on it.
    Box(
        modifier = Modifier
            // Above the main screen, which follows it in the same parent.
            .zIndex(1f)
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center
    ) {
        // The card takes 90% of the width and 85% of the height. It is clipped before its
        // background is drawn, so the fill keeps the rounded corners, and padded last, so the 24
        // dp inset applies only to the content.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(20.dp))
                .background(cardBg)
                .padding(24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Children are spaced 14 dp apart, and the spacer below adds another 4 dp before the
            // checkbox row.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Hello! 👋",
                    color = titleColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                // The body takes the remaining height and scrolls, so the checkbox and button stay
                // visible on short screens.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = welcomeText,
                        color = textColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The whole row toggles the flag, so tapping the label changes it too; the
                // checkbox sets the value it is handed rather than toggling, which keeps the two
                // in step.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { dontShow = !dontShow }
                ) {
                    Checkbox(
                        checked = dontShow,
                        onCheckedChange = { dontShow = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = VaskColors.accentBlue,
                            uncheckedColor = Color(if (VaskColors.dark) 0xFF555D68 else 0xFFAAAAAA)
                        )
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = dontShowLabel,
                        color = textColor,
                        fontSize = 14.sp
                    )
                }
                // Continue passes the flag as it is at the moment of the tap.
                Button(
                    onClick = { onResult(dontShow) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VaskColors.accentBlue,
                        contentColor = Color.White
                    )
                ) {
                    Text(text = continueLabel, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** MainActivity's content: the app's root. */
@Composable
internal fun MainContent(activity: MainActivity, store: VaskLocalDataStore) {
    // The update gate is composed after the app in the same Box, so whatever it draws sits above
    // the whole app, including call overlays.
    Box(Modifier.fillMaxSize()) {
        VaskAndroidApp(store)
        VaskUpdateGate()
    }
}

/**
 * Owns the navigation state: the stack starts with Root alone and its last entry is the screen
 * shown, while the selected tab only chooses what Root displays. Both are remembered here, so they
 * reset if this composable leaves composition.
 */
@Composable
internal fun VaskAndroidApp(store: VaskLocalDataStore) {
    // The state object is kept next to the delegated variable so the screen content can read and
    // change the same tab.
    val selectedTabState = remember { mutableStateOf(VaskTab.Chats) }
    var selectedTab by selectedTabState
    // stack.last() needs at least one entry; every rewrite below clears the stack and adds Root
    // again right away, so Root stays at the bottom.
    val stack = remember { mutableStateListOf<Screen>(Screen.Root) }
    val currentScreen = stack.last()
    // Back is taken over only while something sits above Root; at Root the system handles back as
    // usual.
    BackHandler(stack.size > 1) { popBackStack(stack) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The overlay counts as shown for any incoming call, or for an active call that is not
    // minimized.
    val showOverlay = store.incomingCall.value != null || (store.activeCall.value != null && !store.callMinimized.value)
    // These are plain snapshots for this composition: minimizedCall is the active call whether or
    // not it is minimized, and only its start time keys the timing calculation below.
    val callMinimized = store.callMinimized.value
    val minimizedCall = store.activeCall.value
    // Keyed on the call's start time, so the elapsed value is taken once per call rather than on
    // every recomposition; the overlays receive the capture moment and the seconds already elapsed
    // at that moment.
    val callTiming = remember(minimizedCall?.startedAt) {
        val call = store.activeCall.value
        // No active call, or a call without a start time, yields the pair (0, 0).
        val startedAt = call?.startedAt ?: return@remember 0L to 0L
        val nowMs = System.currentTimeMillis()
        // The local clock is shifted by the server offset before comparing with the server-stamped
        // start, so a skewed phone clock does not distort the call timer; a negative result or an
        // unparsable start gives 0 seconds.
        val elapsedSec = runCatching {
            // For example, a start 50 seconds before the local clock with a server offset of
            // +10000 ms gives 60 seconds; an offset of -60000 ms gives a negative span, which is
            // floored to 0.
            Duration.between(
                Instant.from(DateTimeFormatter.ISO_INSTANT.parse(startedAt)),
                Instant.ofEpochMilli(nowMs + store.callController.serverClockOffsetMs)
            ).seconds.coerceAtLeast(0L)
        }.getOrDefault(0L)
        nowMs to elapsedSec
    }
    // Reports a route for the current screen and tab to the store whenever either changes, so the
    // store always holds the route of what is on screen.
    LaunchedEffect(currentScreen, selectedTab) {
        store.setDiagnosticsRoute(currentScreen.diagnosticsRoute(selectedTab))
    }
    // Games run in landscape; other screens leave the orientation unspecified.
    val ctx = LocalContext.current
    // Null when the context is not a ComponentActivity; the orientation effect below then does
    // nothing.
    val activity = ctx as? ComponentActivity
    // Re-evaluated on every screen change, so leaving a game releases the landscape lock.
    LaunchedEffect(currentScreen) {
        activity?.requestedOrientation = when (currentScreen) {
            is Screen.GamePlay -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    // Each pending-navigation request is consumed exactly once; a null from the consume call means
    // another run already handled it, so the stack is left untouched.
    LaunchedEffect(store.pendingNotificationChatId.value) {
        val chatId = store.consumePendingNotificationChatId() ?: return@LaunchedEffect
        // A chat notification always lands in the Chats tab and replaces the whole stack, dropping
        // whatever the user had open.
        selectedTab = VaskTab.Chats
        // Root is pushed back before the target so that back from the opened chat returns to the
        // tab root instead of closing the app.
        stack.clear()
        stack.add(Screen.Root)
        stack.add(Screen.ChatThread(chatId))
        // The thread is pushed before messages are fetched with force, so its screen is already in
        // place while the server request runs.
        store.loadMessagesRemote(chatId, force = true)
    }
    // A group-call notification follows the same consume-once pattern; back from the room then
    // returns to the Chats root.
    LaunchedEffect(store.pendingNotificationGroupCallId.value) {
        val groupCallId = store.consumePendingNotificationGroupCallId() ?: return@LaunchedEffect
        Log.d("VaskGroupCall", "room push from pending navigation: id=$groupCallId")
        selectedTab = VaskTab.Chats
        stack.clear()
        stack.add(Screen.Root)
        stack.add(Screen.GroupCall(groupCallId))
    }
    // A request to cancel a room opening; as with the pending requests, the store hands out the
    // cancelled id once.
    LaunchedEffect(store.roomNavigationCancel.value) {
        val cancelledId = store.consumeCancelRoomNavigation() ?: return@LaunchedEffect
        val top = stack.lastOrNull()
        // Only pops when the top screen is the cancelled room; if the user has already navigated
        // elsewhere, the stack is left as is.
        if (top is Screen.GroupCall && top.groupId == cancelledId) {
            popBackStack(stack)
        }
    }
    // A calls-list request is a flag rather than an id, and false means nothing is pending or the
    // request was already taken. The stack is reset to Root alone, so the Calls tab shows
    // directly.
    LaunchedEffect(store.pendingNotificationOpenCalls.value) {
        if (!store.consumePendingNotificationOpenCalls()) return@LaunchedEffect
        selectedTab = VaskTab.Calls
        stack.clear()
        stack.add(Screen.Root)
    }
    // While a call overlay is up, focus is cleared and the keyboard hidden every 500 ms, so a text
    // field underneath cannot regain focus and pull the keyboard over the overlay; the loop ends
    // when the key flips to false and the effect restarts.
    LaunchedEffect(showOverlay) {
        while (showOverlay) {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            delay(500)
        }
    }
    // Once the call ends, the minimized flag is reset so the next call opens full screen rather
    // than as the bar.
    LaunchedEffect(store.activeCall.value) {
        if (store.activeCall.value == null) store.setCallMinimized(false)
    }
    // The dialog shows while the store holds an error resource id; dismissing it and pressing OK
    // both clear it through the store.
    if (store.localErrorRes.value != null) {
        AlertDialog(
            onDismissRequest = store::clearLocalError,
            confirmButton = {
                TextButton(onClick = remember(store) { MainActivityVaskAndroidAppClosure11x1x1(store) }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.error_title)) },
            text = { Text(stringResource(store.localErrorRes.value ?: R.string.error_save_failed)) }
        )
    }
    // Nothing after this point, including the badge logic and the welcome card, runs until
    // activation completes.
    if (!store.activationComplete.value) {
        VaskOnboardingFlow(store)
        return
    }
    // Приветственное окно показывается, пока не отмечено «Больше не показывать».
    val welcomePrefs = remember { ctx.getSharedPreferences("onboarding", Context.MODE_PRIVATE) }
    // Read once per composition lifetime; the card hides for this session on Continue, and stays
    // hidden in later sessions only if the checkbox was ticked.
    val showWelcome = remember {
        mutableStateOf(!welcomePrefs.getBoolean("skip_welcome", false))
    }
    if (showWelcome.value) {
        WelcomeOnboardingScreen { dontShowAgain ->
            if (dontShowAgain) {
                // This code only ever writes the flag as true; a Continue with the box unticked
                // writes nothing.
                welcomePrefs.edit().putBoolean("skip_welcome", true).apply()
            }
            showWelcome.value = false
        }
    }
    // Keyed on activation, so the core refresh and node sync run again when activation completes,
    // but only if a session token is present.
    LaunchedEffect(store.activationComplete.value) {
        if (store.sessionTokenAvailable.value) {
            store.refreshCoreRemote()
            store.syncNodePreferenceFromServer(ctx)
        }
    }
    // Бейджи вкладок и иконки приложения: пропущенные звонки после последнего открытия
    // «Звонков» и непрочитанное сверх числа, подтверждённого при открытии «Чатов».
    val badgePrefs = remember { ctx.getSharedPreferences("vask-badge-ack", Context.MODE_PRIVATE) }
    // Acknowledgements load from preferences once per composition lifetime. A zero start means
    // nothing has been acknowledged: every missed incoming call with a parsable time counts, and
    // the chats badge shows the full unread total.
    var callsAcked by remember { mutableStateOf(badgePrefs.getLong("missedCallsAckedAt", 0L)) }
    var chatsAcked by remember { mutableStateOf(badgePrefs.getInt("chatsUnreadAckedTotal", 0)) }
    // The profile id separates outgoing calls from incoming ones in the missed count.
    val selfId = store.profile.value.id
    // Missed incoming calls count only if created after the stored acknowledgement time; a
    // createdAt that fails to parse becomes 0, so it never counts once any acknowledgement exists.
    val missedCalls = store.calls.count { call ->
        call.status == VaskVoiceCallStatus.Missed &&
            !call.isOutgoing(selfId) &&
            (runCatching { Instant.parse(call.createdAt).toEpochMilli() }.getOrDefault(0L) > callsAcked)
    }
    // The chats badge is the current unread total minus the total seen when "Chats" was last
    // opened, e.g. 12 unread with 9 acknowledged shows 3; it is floored at 0 when the unread total
    // drops below the acknowledged one.
    val unreadChats = (store.totalUnreadCount() - chatsAcked).coerceAtLeast(0)
    // The app icon shows the sum of both tab badges; for example, 2 missed calls and 3 unread
    // chats give 5. It is set again only when either count changes.
    LaunchedEffect(missedCalls, unreadChats) {
        VaskAppBadge.apply(ctx, missedCalls + unreadChats)
    }
    // Later children draw above earlier ones, so the call overlays and bars declared further down
    // cover the scaffold content and the tab bar.
    Box(modifier = Modifier.fillMaxSize().background(VaskColors.background), contentAlignment = Alignment.TopStart) {
        // With zero content insets and no bars of its own, the scaffold hands the content a
        // padding of zero, so no system-bar spacing is added here.
        Scaffold(
            containerColor = VaskColors.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            content = { VaskAndroidAppScreenContent(store, callMinimized, focusManager, keyboardController, currentScreen, stack, selectedTabState)(it) }
        )
        // The tab bar appears only at the root and never over a call overlay.
        if (currentScreen == Screen.Root && !showOverlay) {
            // The bar floats over the content at the bottom centre rather than taking space in the
            // scaffold.
            FloatingRootNavigationBar(
                tab = selectedTab,
                onTabSelected = { tab ->
                    selectedTab = tab
                    // Открыли раздел — гасим его бейдж.
                    if (tab == VaskTab.Calls) {
                        // The acknowledgement time is kept both in state, to update the badge
                        // right away, and in preferences, so it survives restarts.
                        val now = System.currentTimeMillis()
                        callsAcked = now
                        badgePrefs.edit().putLong("missedCallsAckedAt", now).apply()
                    }
                    if (tab == VaskTab.Chats) {
                        // The acknowledged total is the unread count at the moment the tab opens;
                        // later messages raise the badge again from that baseline.
                        val total = store.totalUnreadCount()
                        chatsAcked = total
                        badgePrefs.edit().putInt("chatsUnreadAckedTotal", total).apply()
                    }
                },
                callsBadge = missedCalls,
                chatsBadge = unreadChats,
                displayName = store.profile.value.displayName,
                avatar = store.profile.value.avatarLocalUri,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
        // Мини-плеер внизу экрана; скрыт при открытой клавиатуре, оверлее звонка
        // и на полноэкранных экранах.
        val keyboardOpen =
            WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
        // Chat threads and group chats are excluded alongside the full-screen players and games,
        // and a keyboard inset of any height also hides the bar.
        val showMiniPlayer =
            !showOverlay &&
                !keyboardOpen &&
                currentScreen !is Screen.MediaPlayer &&
                currentScreen !is Screen.GroupCall &&
                currentScreen !is Screen.GamePlay &&
                currentScreen !is Screen.ChatThread &&
                currentScreen !is Screen.GroupChat
        // The mini player needs some active player source and a screen where it is allowed.
        if ((VaskMediaPlayerController.active ||
                videoMiniPlayerVisible() ||
                webMiniPlayerVisible()) &&
            showMiniPlayer
        ) {
            // Раскрываем экран видео- или веб-плеера, иначе аудиоплеер.
            VaskMediaPlayerBar(
                onClick = {
                    val resume =
                        videoMiniPlayerScreen()
                            ?: webMiniPlayerScreen()
                            ?: Screen.MediaPlayer
                    stack.add(resume)
                },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 12.dp)
                        .padding(bottom = if (currentScreen == Screen.Root || currentScreen is Screen.MusicLibrary) 84.dp else 16.dp)
            )
        }
        // An incoming call always gets its overlay, even while another call is active or
        // minimized.
        store.incomingCall.value?.let { IncomingCallOverlay(store, it) }
        // An incoming call takes priority; the current call's bar or overlay is hidden until the
        // incoming one is resolved.
        if (store.incomingCall.value == null) {
            store.activeCall.value?.let { call ->
                if (callMinimized) MinimizedCallBar(store, call, callTiming)
                else ActiveCallOverlay(store, call, callTiming)
            }
        }
        // Mini-bar for a minimized group room.
        run {
            // The room bar reads the group-call controller directly instead of store state values,
            // and like the one-to-one bar it gives way to an incoming call.
            val activeRoom = store.groupCallController.activeCall
            if (activeRoom != null &&
                store.groupCallController.roomMinimized &&
                store.incomingCall.value == null
            ) {
                // The room start is converted to local time by adding the offset, the reverse
                // direction of the one-to-one call timer; an unparsable start leaves only the
                // offset, not a real time.
                val startedMs = runCatching {
                    // For example, a parsed start of T ms with an offset of +2000 ms becomes T +
                    // 2000.
                    Instant.parse(activeRoom.startedAt).toEpochMilli()
                }.getOrDefault(0L) + store.groupCallController.serverClockOffsetMs
                // Expanding clears the minimized room and pushes the room screen only when a
                // GroupCall entry is not already on top, so repeated taps do not stack copies. A
                // room without a group chat id is opened by the call's own id.
                MinimizedRoomCallBar(
                    call = activeRoom,
                    startMillis = startedMs,
                    onExpand = {
                        store.groupCallController.expandRoom()
                        val id = activeRoom.groupChatId ?: activeRoom.id
                        if (stack.lastOrNull() !is Screen.GroupCall) {
                            stack.add(Screen.GroupCall(id))
                        }
                    },
                    onLeave = {
                        store.groupCallController.expandRoom()
                        val gid = store.groupCallController.activeGroupId
                        if (activeRoom.groupChatId == null) {
                            // Leaving calls expandRoom first. A room with no group chat id is left
                            // by its call id alone; a group room also needs the controller's
                            // active group id and is not left when that id is null. Both
                            // completion callbacks are empty.
                            store.groupCallController.leaveAdhocCall(activeRoom.id) {}
                        } else {
                            gid?.let { store.groupCallController.leaveCall(it, activeRoom.id) {} }
                        }
                    },
                )
            }
        }
        // Composed last, so the remote-control request dialog sits above everything else in this
        // Box.
        RemoteControlRequestDialog(store)
    }
}
