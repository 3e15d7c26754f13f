/*
 * Draws the screen at the top of the navigation stack and wires every screen's forward and back
 * actions to that same stack. An instance holds the store, a minimized-call snapshot, the focus
 * objects, the current screen, the stack and the tab state. The scaffold invokes it with its
 * padding. The content box makes room for a collapsed call bar when a one-to-one call or a group
 * room is minimized, and clears focus on any tap. Rooms and groups not known locally fall back to
 * a built group or a spinner, and unknown games pop themselves.
 */
package com.lorranex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lorranex.android.call.CallsScreen
import com.lorranex.android.call.VaskGroupCallScreen
import com.lorranex.android.call.miniCallBarCollapsedHeight
import com.lorranex.android.chat.ChatThreadScreen
import com.lorranex.android.chat.ChatsScreen
import com.lorranex.android.chat.GroupAttachmentsScreen
import com.lorranex.android.chat.GroupDetailScreen
import com.lorranex.android.contacts.AddContactScreen
import com.lorranex.android.contacts.ContactAttachmentsScreen
import com.lorranex.android.contacts.ContactDetailScreen
import com.lorranex.android.contacts.ContactsScreen
import com.lorranex.android.contacts.popBackStack
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskGroupMember
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.games.VaskGameStreamNativeScreen
import com.lorranex.android.games.VaskGamesScreen
import com.lorranex.android.games.vaskGamesCatalog
import com.lorranex.android.media.VaskMediaPlayerScreen
import com.lorranex.android.media.VaskMoviesScreen
import com.lorranex.android.media.VaskMusicLibraryScreen
import com.lorranex.android.media.VaskPlaylistDetailScreen
import com.lorranex.android.media.VaskPlaylistsScreen
import com.lorranex.android.media.VaskSpotifyScreen
import com.lorranex.android.media.VaskYandexMusicScreen
import com.lorranex.android.media.VaskYouTubeMusicScreen
import com.lorranex.android.media.VaskYouTubePlayerScreen
import com.lorranex.android.media.VaskYouTubeScreen
import com.lorranex.android.settings.AboutScreen
import com.lorranex.android.settings.AppLanguageScreen
import com.lorranex.android.settings.AppearanceScreen
import com.lorranex.android.settings.BackendEnvironmentScreen
import com.lorranex.android.settings.DiagnosticsScreen
import com.lorranex.android.settings.EditProfileScreen
import com.lorranex.android.settings.HelpScreen
import com.lorranex.android.settings.InviteScreen
import com.lorranex.android.settings.LiveLogsScreen
import com.lorranex.android.settings.ProfileScreen
import com.lorranex.android.settings.RoutingScreen
import com.lorranex.android.settings.SecurityScreen
import com.lorranex.android.settings.SettingsScreen
import com.lorranex.android.settings.SimpleSettingsDetail
import com.lorranex.android.settings.StorageScreen
import com.lorranex.android.settings.TranslatorSettingsScreen
import com.lorranex.android.settings.VpnKeysScreen
import com.lorranex.android.translator.VaskStandaloneTranslatorScreen
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskServicesScreen
import com.lorranex.android.ui.VaskTab
import com.lorranex.android.vault.PrivacyScreen
import com.lorranex.android.vault.VaskPrivateBrowserScreen
import com.lorranex.android.vault.VaultDetailScreen

import com.lorranex.android.R

/**
 * Content lambda for the main scaffold: given the scaffold's inner padding, it renders whichever
 * screen `currentScreen` names, pushing new screens onto `stack` and leaving through
 * `popBackStack(stack)`. `currentScreen` is passed in rather than read from `stack`, so the caller
 * decides which entry is shown.
 */
internal class VaskAndroidAppScreenContent(
    private val store: VaskLocalDataStore,
    private val callMinimized: Boolean,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val currentScreen: Screen,
    private val stack: SnapshotStateList<Screen>,
    private val selectedTab: MutableState<VaskTab>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Every screen is drawn inside one Box, so the top inset, background and tap-to-dismiss
     * handler apply to all screens alike. The one-to-one minimized flag arrives as a Boolean
     * captured by the caller, while the room flags are read from the group-call controller during
     * this call.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Keyed on both focus objects so the tap handler is rebuilt only when one of them changes.
        // With a constant handler, `pointerInput(Unit, ...)` below never restarts its gesture
        // coroutine during ordinary recomposition.
        val dismissHandler = remember(focusManager, keyboardController) {
            MainActivityVaskAndroidAppClosure17x1x1x1(focusManager, keyboardController)
        }
        // The scaffold padding is applied first, then the optional call-bar inset, and only then
        // the background. The inset area is therefore left outside this background, and the
        // screens start below it.
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .then(
                    if ((store.activeCall.value != null && callMinimized) ||
                        ((store.groupCallController.activeCall != null) && store.groupCallController.roomMinimized)
                    ) {
                        // The inset is added after the scaffold padding, so it stacks on the top
                        // bar's space instead of replacing it.
                        Modifier.padding(top = miniCallBarCollapsedHeight)
                    } else {
                        // With neither a minimized one-to-one call nor a minimized room, the empty
                        // Modifier leaves the chain unchanged, so screens use the full padded
                        // area.
                        Modifier
                    },
                )
                .background(VaskColors.background)
                .pointerInput(Unit, dismissHandler),
        ) {
            // The when below binds this copy again as screen, which is smart-cast in each branch
            // so that ids and other entry fields can be read.
            val currentScreenValue = currentScreen
            // Each branch stands for one entry on `stack`. Back always goes through
            // `popBackStack(stack)`, and forward always appends to `stack`, so the visible screen
            // follows the stack top as chosen by the caller.
            when (val screen = currentScreenValue) {
                // The root entry carries no tab of its own; the tab comes from `selectedTab`.
                // Switching tabs therefore replaces the root content without pushing anything.
                Screen.Root -> when (selectedTab.value) {
                    // All four root tabs push onto the same stack, so a screen opened from any tab
                    // sits above Root and back returns to whichever tab is still selected. Root
                    // tabs get no back action; once the stack is down to Root, back goes to the
                    // system.
                    VaskTab.Chats -> ChatsScreen(store = store, navigate = { scr -> stack.add(scr) })
                    // On the root, Services receives only a navigate action and no store, the same
                    // as its pushed form below.
                    VaskTab.Services -> VaskServicesScreen(onNavigate = { scr -> stack.add(scr) })
                    // Only the calls tab may change the selected tab, for example to jump to
                    // another tab from a call entry.
                    VaskTab.Calls -> CallsScreen(store = store, onNavigate = { scr -> stack.add(scr) }, onTabSelected = { t -> selectedTab.value = t })
                    VaskTab.Settings -> SettingsScreen(store = store, navigate = { scr -> stack.add(scr) })
                }
                // As a pushed entry the services screen still has no back action of its own.
                // Leaving it relies on the app's back handler, which is enabled because the stack
                // then holds more than Root.
                Screen.Services -> VaskServicesScreen(onNavigate = { scr -> stack.add(scr) })
                // Contacts, contact detail and the chat threads can push further entries; add
                // contact and contact attachments can only pop, so they are always leaves of the
                // stack.
                Screen.Contacts -> ContactsScreen(
                    store = store,
                    onNavigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                Screen.AddContact -> AddContactScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                )
                is Screen.ContactDetail -> ContactDetailScreen(
                    store = store,
                    contactId = screen.contactId,
                    onNavigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                is Screen.ContactAttachments -> ContactAttachmentsScreen(
                    store = store,
                    contactId = screen.contactId,
                    onBack = { popBackStack(stack) },
                )
                is Screen.ChatThread -> {
                    // A direct chat and a group chat (below) share this thread screen. Only the id
                    // field differs, so chat ids and group ids are looked up by the same screen.
                    ChatThreadScreen(
                        store = store,
                        chatId = screen.chatId,
                        onNavigate = { scr -> stack.add(scr) },
                        onBack = { popBackStack(stack) },
                    )
                }
                is Screen.GroupChat -> ChatThreadScreen(
                    store = store,
                    chatId = screen.groupId,
                    onNavigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                is Screen.GroupCall -> {
                    // `grp` is null when the group is not in the local list. The effect launched
                    // below receives it, together with the store, and restarts only when `groupId`
                    // changes, not when `grp` later turns non-null.
                    val localMatch = store.groups.find { it.id == screen.groupId }
                    val grp = localMatch
                    // The effect reloads groups from the server with force when grp is null and
                    // does nothing otherwise. Because it is keyed on groupId, a room that stays
                    // unknown is reloaded once, not on every recomposition.
                    LaunchedEffect(screen.groupId, MainActivityVaskAndroidAppClosure17x1x2x17x1(grp, store))
                    // The running call is used only if it belongs to this same group id. A call in
                    // a different room is ignored.
                    val activeBridge = store.groupCallController.activeCall?.takeIf { it.id == screen.groupId }
                    // Computed even when a local group exists, but used only in the last fallback;
                    // an id listed among the ad-hoc rooms is enough to open a room with no
                    // members.
                    val adhocOnline = store.adhocRoomIds.contains(screen.groupId)
                    // Groups not known locally are built from the running call or an ad-hoc room.
                    val roomGroup = if (grp != null) {
                        // A locally known group always wins, so its title and members are shown
                        // even while a live call in the same room lists other participants.
                        grp
                    } else if (activeBridge != null) {
                        // The room is built from the live call: its starter becomes `createdBy`,
                        // and each participant becomes a member with role "member" that keeps its
                        // `leftAt`. For example, three participants give three members, all with
                        // the same role.
                        VaskGroupChat(
                            id = screen.groupId,
                            title = "Group call",
                            createdBy = activeBridge.startedBy,
                            members = activeBridge.participants.map { pb ->
                                VaskGroupMember(
                                    id = pb.id,
                                    userId = pb.userId,
                                    role = "member",
                                    leftAt = pb.leftAt,
                                    user = pb.user,
                                )
                            },
                        )
                    } else if (adhocOnline) {
                        // An ad-hoc room known only by id gets an empty creator and no members.
                        // The call screen must accept a group with nothing in it.
                        VaskGroupChat(
                            id = screen.groupId,
                            title = "Group call",
                            createdBy = "",
                            members = emptyList(),
                        )
                    } else {
                        // Unknown id, no matching call and no ad-hoc room: a spinner is shown
                        // rather than popping. A later recomposition, for example once
                        // `store.groups` or the call fills in, can then show the room.
                        null
                    }
                    // The call screen gets the controller directly and pops this entry through
                    // onLeftRoom; the call screen decides when it reports leaving.
                    if (roomGroup != null) {
                        VaskGroupCallScreen(
                            store = store,
                            group = roomGroup,
                            callController = store.groupCallController,
                            onLeftRoom = { popBackStack(stack) },
                        )
                    } else {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                is Screen.GroupDetail -> {
                    // The local group list is checked first, and the chat controller's list is
                    // used only if the group is missing there.
                    val localMatch = store.groups.find { it.id == screen.groupId }
                        ?: store.groupChatController.groups.find { it.id == screen.groupId }
                    // With `localMatch` found, start-call pushes a GroupCall entry above this
                    // detail screen, so backing out of the call returns here.
                    if (localMatch != null) {
                        // The id of the group handed back by onStartCall names the pushed room,
                        // rather than the id of this entry.
                        GroupDetailScreen(
                            store = store,
                            group = localMatch,
                            callController = store.groupCallController,
                            onStartCall = { g -> stack.add(Screen.GroupCall(g.id)) },
                            onOpenAttachments = { stack.add(Screen.GroupAttachments(screen.groupId)) },
                            onBack = { popBackStack(stack) },
                        )
                    } else {
                        // As with GroupCall, a group missing from both lists shows a spinner
                        // rather than popping. A later recomposition, once the lists fill in, can
                        // then show the detail screen.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                is Screen.GroupAttachments -> GroupAttachmentsScreen(
                    store = store,
                    groupId = screen.groupId,
                    onBack = { popBackStack(stack) },
                )
                // Profile, Invite and About get both a navigate and a back action, so they can
                // open further entries; apart from VaultDetail, the other screens down to Help
                // receive only a back action.
                Screen.Profile -> ProfileScreen(
                    store = store,
                    navigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                // Edit profile only pops, returning to whatever pushed it.
                Screen.EditProfile -> EditProfileScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Invite -> InviteScreen(
                    store = store,
                    navigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                Screen.VpnKeys -> VpnKeysScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Appearance -> AppearanceScreen(store = store, onBack = { popBackStack(stack) })
                // Like the generic detail pages below, the language screen works without the
                // store.
                Screen.AppLanguage -> AppLanguageScreen(onBack = { popBackStack(stack) })
                // Of these settings entries, all but Security and Privacy have no screen of their
                // own. Each is a generic detail page built only from a title string, a body string
                // and an icon.
                Screen.Notifications -> SimpleSettingsDetail(
                    titleRes = R.string.notifications_and_sounds,
                    bodyRes = R.string.notifications_placeholder,
                    icon = Icons.Filled.Notifications,
                    onBack = { popBackStack(stack) },
                )
                // Security and Privacy sit between the generic pages but receive the store, so
                // their content is not limited to fixed strings.
                Screen.Security -> SecurityScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Privacy -> PrivacyScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Devices -> SimpleSettingsDetail(
                    titleRes = R.string.devices,
                    bodyRes = R.string.devices_placeholder,
                    icon = Icons.Filled.Devices,
                    onBack = { popBackStack(stack) },
                )
                // The chat icon is the auto-mirrored variant, so it flips in right-to-left
                // layouts.
                Screen.Messages -> SimpleSettingsDetail(
                    titleRes = R.string.messages,
                    bodyRes = R.string.messages_placeholder,
                    icon = Icons.AutoMirrored.Filled.Chat,
                    onBack = { popBackStack(stack) },
                )
                is Screen.VaultDetail -> VaultDetailScreen(
                    store = store,
                    vaultId = screen.vaultId,
                    onBack = { popBackStack(stack) },
                    onNavigate = { scr -> stack.add(scr) },
                )
                // To change any of these four generic pages, edit its title and body string
                // resources and its icon, not a screen of its own.
                Screen.PowerData -> SimpleSettingsDetail(
                    titleRes = R.string.power_and_data_saving,
                    bodyRes = R.string.power_placeholder,
                    icon = Icons.Filled.Power,
                    onBack = { popBackStack(stack) },
                )
                // Storage and Help get the store and only a back action.
                Screen.Storage -> StorageScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Help -> HelpScreen(store = store, onBack = { popBackStack(stack) })
                Screen.About -> AboutScreen(
                    store = store,
                    navigate = { scr -> stack.add(scr) },
                    onBack = { popBackStack(stack) },
                )
                // Routing, diagnostics, live logs, backend environment and translator settings
                // each get the store and only a back action, so none of them can push another
                // entry.
                Screen.Routing -> RoutingScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Diagnostics -> DiagnosticsScreen(store = store, onBack = { popBackStack(stack) })
                Screen.LiveLogs -> LiveLogsScreen(store = store, onBack = { popBackStack(stack) })
                Screen.BackendEnvironment -> BackendEnvironmentScreen(store = store, onBack = { popBackStack(stack) })
                Screen.Translator -> TranslatorSettingsScreen(store = store, onBack = { popBackStack(stack) })
                is Screen.StandaloneTranslator -> VaskStandaloneTranslatorScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                    onNavigate = { scr -> stack.add(scr) },
                    initialVaultId = screen.vaultId,
                )
                is Screen.PrivateBrowser -> VaskPrivateBrowserScreen(
                    url = screen.url,
                    onBack = { popBackStack(stack) },
                )
                // Only a game id is pushed. GamePlay looks the game up again in `vaskGamesCatalog`
                // when it is shown.
                Screen.Games -> VaskGamesScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                    onOpenGame = { game -> stack.add(Screen.GamePlay(game.id)) },
                )
                is Screen.GamePlay -> {
                    // An id missing from the catalog pops the entry instead of showing a blank
                    // screen.
                    val gameMatch = vaskGamesCatalog.find { it.id == screen.gameId }
                    val game = gameMatch
                    // Only a catalog match is shown, with the store and a back action. The app
                    // sets the landscape lock for this entry in its effect keyed on the current
                    // screen, and releases it once the entry is popped.
                    if (game != null) {
                        VaskGameStreamNativeScreen(
                            game = game,
                            store = store,
                            onBack = { popBackStack(stack) },
                        )
                    } else {
                        // The pop happens during composition. It relies on the new stack top being
                        // something other than this same unknown game.
                        popBackStack(stack)
                    }
                }
                // The mini player bar also pushes this screen when neither a video nor a web
                // player screen can be resumed, so it may sit on top of any screen that shows that
                // bar.
                Screen.MediaPlayer -> VaskMediaPlayerScreen(store = store, onBack = { popBackStack(stack) })
                // The library pushes the playlist list, which pushes one detail entry per chosen
                // playlist id, so back walks through detail, list and library in reverse. The app
                // raises the mini player bar higher over this screen than over most others.
                Screen.MusicLibrary -> VaskMusicLibraryScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                    onOpenPlaylists = { stack.add(Screen.Playlists) },
                )
                Screen.Playlists -> VaskPlaylistsScreen(
                    store = store,
                    navigateToPlaylist = { plId -> stack.add(Screen.PlaylistDetail(plId)) },
                    onBack = { popBackStack(stack) },
                )
                Screen.Movies -> VaskMoviesScreen(store = store, onBack = { popBackStack(stack) })
                // The resume position travels inside the pushed player entry as `startAtSec`, so
                // the player opens at that point without looking it up again.
                Screen.YouTube -> VaskYouTubeScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                    onOpenVideo = { item, resumeAt ->
                        stack.add(
                            Screen.YouTubePlayer(
                                videoId = item.videoId,
                                title = item.title,
                                author = item.author,
                                startAtSec = resumeAt,
                            ),
                        )
                    },
                )
                // The YouTube Music and Spotify screens receive no store and take only a back
                // action.
                Screen.YouTubeMusic -> VaskYouTubeMusicScreen(onBack = { popBackStack(stack) })
                Screen.Spotify -> VaskSpotifyScreen(onBack = { popBackStack(stack) })
                // Unlike the two music screens above, this one receives the store along with its
                // back action.
                Screen.YandexMusic -> VaskYandexMusicScreen(
                    store = store,
                    onBack = { popBackStack(stack) },
                )
                is Screen.YouTubePlayer -> VaskYouTubePlayerScreen(
                    store = store,
                    videoId = screen.videoId,
                    title = screen.title,
                    author = screen.author,
                    startAtSec = screen.startAtSec,
                    onBack = { popBackStack(stack) },
                )
                is Screen.PlaylistDetail -> VaskPlaylistDetailScreen(
                    store = store,
                    playlistId = screen.playlistId,
                    onBack = { popBackStack(stack) },
                )
            }
        }
    }
}
