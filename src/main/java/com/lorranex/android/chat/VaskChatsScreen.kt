/*
 * Builds the chat list screen and its create-chat dialog. Direct chats, vaults and group chats
 * from the local data store are merged into one list, sorted newest first by update time and
 * filtered by the search text. The list then shows a loading card, an error card, an empty state
 * or one row per item, and tapping a row navigates to that item's screen. While the screen is
 * composed, group chats are refreshed on a fixed interval. The dialog keeps its own mode, names,
 * member selection, in-flight flags and error, passes them to its body, and reports each created
 * chat, vault or group through callbacks that close it and navigate.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.contacts.VaskInlineErrorIndicator
import com.lorranex.android.contacts.VaskLoadingCard
import com.lorranex.android.contacts.VaskRemoteErrorCard
import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskChatListItem
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVault
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.data.isBooksBotContact
import com.lorranex.android.data.isChatMuted
import com.lorranex.android.data.isFoodBotContact
import com.lorranex.android.data.isNewsBotContact
import com.lorranex.android.data.messagesFor
import com.lorranex.android.data.noteChatListRendered
import com.lorranex.android.data.unreadCountFor
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskChatRow
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskGroupChatRow
import com.lorranex.android.ui.VaskRootScreen
import com.lorranex.android.ui.VaskSearchField
import com.lorranex.android.ui.VaskVaultChatRow
import kotlinx.coroutines.delay

/**
 * Rows are rebuilt from the store on every recomposition. Store fields read through .value drive
 * the loading and error branches, so changes to them recompose this screen.
 */
@Composable
fun ChatsScreen(
    store: VaskLocalDataStore,
    navigate: (Screen) -> Unit,
) {
    // rememberSaveable keeps the search text and the dialog flag across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    var showCreateChat by rememberSaveable { mutableStateOf(false) }
    // A chat whose contact is not found in the store is dropped, because mapNotNull discards the
    // null returned for it.
    val directRows = store.chats.mapNotNull { chat ->
        val contact = store.contact(chat.contactId) ?: return@mapNotNull null
        val last = store.messagesFor(chat.id).lastOrNull()
        val myId = store.profile.value.id
        // Calls in either direction with this contact are collected, and latestCall is the one
        // with the greatest createdAt, or null when there are none.
        val relatedCalls = store.calls.filter { it.callerUserId == chat.contactId || it.calleeUserId == chat.contactId }
        val latestCall = relatedCalls.maxByOrNull { it.createdAt }
        // Only missed calls that are not outgoing for the current user are counted. For example,
        // three missed calls with this contact, one of them placed by the user, give a count of 2.
        val missedCallsForMe = relatedCalls.count { it.status == VaskVoiceCallStatus.Missed && !it.isOutgoing(myId) }
        // The unread count is the larger of the store's computed count and the chat's own field.
        // For example, 2 and 5 give 5.
        VaskChatListItem.Direct(
            chat = chat,
            contact = contact,
            lastMessage = last,
            unreadCount = maxOf(store.unreadCountFor(chat.id), chat.unreadCount),
            lastCall = latestCall,
            missedCallCount = missedCallsForMe,
            isMuted = store.isChatMuted(chat.id),
        )
    }
    // Direct rows come first, then vaults, then groups. sortedByDescending is stable, so items
    // with equal updatedAt keep this order.
    val allRows: List<VaskChatListItem> = directRows + store.vaults.map { VaskChatListItem.Vault(it) } + store.groups.map { VaskChatListItem.Group(it) }
    val sorted = allRows.sortedByDescending { it.updatedAt }
    // A blank query keeps every row. Otherwise a row stays if its title or subtitle contains the
    // query, ignoring case, and a null subtitle is treated as empty.
    val filteredRows = sorted.filter { item ->
        query.isBlank() ||
            item.title.contains(query, ignoreCase = true) ||
            item.subtitle.orEmpty().contains(query, ignoreCase = true)
    }
    // Only direct rows add to the total. Vault and group rows are not counted.
    val unreadTotal = directRows.sumOf { it.unreadCount }
    // The effect runs again whenever the visible row count, the unread total or the first direct
    // chat's id changes. The first id follows store.chats order, not the sorted list. The reported
    // flags are taken from all direct rows, not only from the filtered ones.
    LaunchedEffect(filteredRows.size, unreadTotal, directRows.firstOrNull()?.id) {
        store.noteChatListRendered(
            unreadVisible = directRows.any { it.unreadCount > 0 },
            latestTimeVisible = directRows.any { it.lastMessage != null },
            movedToTop = directRows.isNotEmpty(),
        )
    }

    VaskRootScreen(
        title = R.string.chats,
        actions = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Opening the dialog also starts a contact reload, so the member and contact lists
                // can be filled while the dialog appears.
                VaskCircleButton(
                    icon = Icons.Filled.Add,
                    contentDescription = R.string.new_chat,
                    onClick = {
                        showCreateChat = true
                        store.loadContactsRemote()
                    },
                )
            }
        },
    ) {
        VaskSearchField(value = query, placeholder = R.string.search, onValueChange = { query = it })
        // Inline error indicators appear only when no row is visible.
        if (filteredRows.isEmpty()) {
            store.chatsErrorRes.value?.let { VaskInlineErrorIndicator(it) }
            store.vaultsErrorRes.value?.let { VaskInlineErrorIndicator(it) }
        }
        // && binds tighter than ||. Content is therefore shown once both chat and vault loading
        // have finished, or as soon as any row matches; otherwise the loading card is shown.
        if (!store.chatsLoading.value && !store.vaultsLoading.value || filteredRows.isNotEmpty()) {
            val chatsError = store.chatsErrorRes.value
            val vaultsError = store.vaultsErrorRes.value
            // A chat error takes precedence over a vault error, and each retry forces its own
            // remote reload.
            when {
                chatsError != null && filteredRows.isEmpty() -> VaskRemoteErrorCard(chatsError) { store.loadChatsRemote(force = true) }
                vaultsError != null && filteredRows.isEmpty() -> VaskRemoteErrorCard(vaultsError) { store.loadVaultsRemote(force = true) }
                filteredRows.isEmpty() -> VaskEmptyState(Icons.Filled.Message, R.string.no_chats_yet, R.string.start_conversation)
                else -> filteredRows.forEach { item ->
                    when (item) {
                        is VaskChatListItem.Direct -> VaskChatRow(item) { navigate(Screen.ChatThread(item.chat.id)) }
                        is VaskChatListItem.Vault -> VaskVaultChatRow(item.vault) { navigate(Screen.VaultDetail(item.vault.id)) }
                        is VaskChatListItem.Group -> VaskGroupChatRow(item.group) { navigate(Screen.GroupChat(item.group.id)) }
                    }
                }
            }
        } else {
            VaskLoadingCard()
        }
    }

    // Init + polling loop for group chats. Renders cached groups first
    // and then refreshes from the network every 15 s.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once each time this screen enters composition.
        // The endless loop stops only when the effect is cancelled as the screen leaves
        // composition, and delay is where that cancellation takes effect.
        store.groupChatController.renderCachedGroups()
        store.groupChatController.loadGroupsRemote()
        while (true) {
            delay(15_000L)
            store.groupChatController.loadGroupsRemote(force = true)
        }
    }

    // Every callback clears the dialog flag before navigating, so the dialog does not reappear
    // when the user comes back.
    if (showCreateChat) {
        CreateChatDialog(
            store = store,
            onDismiss = { showCreateChat = false },
            onChatOpened = { chat ->
                showCreateChat = false
                navigate(Screen.ChatThread(chat.id))
            },
            onVaultOpened = { vault ->
                showCreateChat = false
                navigate(Screen.VaultDetail(vault.id))
            },
            onGroupOpened = { group ->
                showCreateChat = false
                navigate(Screen.GroupChat(group.id))
            },
        )
    }
}

/**
 * The dialog's state lives here and is handed to CreateChatDialogBody as values plus setter
 * lambdas. This composable owns the confirm actions that call the store.
 */
@Composable
fun CreateChatDialog(
    store: VaskLocalDataStore,
    onDismiss: () -> Unit,
    onChatOpened: (VaskChat) -> Unit,
    onVaultOpened: (VaskVault) -> Unit,
    onGroupOpened: (VaskGroupChat) -> Unit,
) {
    // The confirm button is drawn only for the "vault" and "group" modes. In "choose", or any
    // other value, the dialog has no confirm action. The body switches modes through onMode.
    var mode by rememberSaveable { mutableStateOf("choose") }
    var selectedContactId by rememberSaveable { mutableStateOf<String?>(null) }
    var vaultName by rememberSaveable { mutableStateOf("") }
    // The MutableState object is kept, and not only the delegated value, so the body and the
    // button label read the same in-flight flag that this dialog writes.
    val creatingVaultState = rememberSaveable { mutableStateOf(false) }
    var creatingVault by creatingVaultState
    var groupName by rememberSaveable { mutableStateOf("") }
    val creatingGroupState = rememberSaveable { mutableStateOf(false) }
    var creatingGroup by creatingGroupState
    var selectedMemberIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Holds a string resource id from a failed create, or null when no error is shown.
    var errorRes by rememberSaveable { mutableStateOf<Int?>(null) }

    // Bot contacts looked up from the contact list and passed on to the dialog body.
    val booksBot = store.contacts.firstOrNull { it.isBooksBotContact }
    val foodBot = store.contacts.firstOrNull { it.isFoodBotContact }
    val newsBot = store.contacts.firstOrNull { it.isNewsBotContact }

    // Contacts are requested again each time the dialog enters composition, separately from the
    // request made by the new-chat button.
    LaunchedEffect(Unit) {
        store.loadContactsRemote()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (mode) {
                "vault" -> Button(
                    onClick = {
                        if (!creatingVault) {
                            // The guard and the enabled check both block a second request while
                            // one is in flight. A double tap before recomposition is stopped by
                            // the guard alone.
                            creatingVault = true
                            errorRes = null
                            // The callback always clears the in-flight flag and stores the error,
                            // which clears it when null. The vault is opened only when it exists
                            // and no error came back.
                            store.createVaultRemote(vaultName) { vault, error ->
                                creatingVault = false
                                errorRes = error
                                if (vault != null && error == null) onVaultOpened(vault)
                            }
                        }
                    },
                    enabled = vaultName.trim().isNotBlank() && !creatingVault,
                ) { VaultButtonLabel(creatingVaultState) }
                "group" -> Button(
                    onClick = {
                        if (!creatingGroup && selectedMemberIds.isNotEmpty()) {
                            creatingGroup = true
                            errorRes = null
                            // A typed name wins after trimming. Otherwise up to three selected
                            // contacts' display names are joined with commas, matched by
                            // targetUserId or id when that is null. With four matches named A, B,
                            // C and D the result is "A, B, C…". "Group" is used when the joined
                            // names are blank.
                            val trimmed = groupName.trim()
                            val finalName = if (trimmed.isNotBlank()) {
                                trimmed
                            } else {
                                val names = store.contacts.filter { selectedMemberIds.contains(it.targetUserId ?: it.id) }.map { it.displayName }
                                names.take(3).joinToString(", ").let { base -> if (names.size > 3) "$base…" else base.ifBlank { "Group" } }
                            }
                            // The selected ids are passed as a list in set iteration order. On
                            // success the new group is opened; on failure its error is stored.
                            store.groupChatController.createGroup(finalName, selectedMemberIds.toList()) { chat, error ->
                                creatingGroup = false
                                errorRes = error
                                if (chat != null && error == null) onGroupOpened(chat)
                            }
                        }
                    },
                    enabled = selectedMemberIds.isNotEmpty() && !creatingGroup,
                ) { GroupButtonLabel(creatingGroupState) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {}
        },
        title = {},
        text = {
            CreateChatDialogBody(
                booksBot = booksBot,
                foodBot = foodBot,
                newsBot = newsBot,
                mode = mode,
                onMode = { mode = it },
                store = store,
                groupName = groupName,
                onGroupName = { groupName = it },
                vaultName = vaultName,
                onVaultName = { vaultName = it },
                selectedContactId = selectedContactId,
                onSelectContact = { selectedContactId = it },
                errorRes = errorRes,
                onErrorCleared = { errorRes = null },
                onChatOpened = onChatOpened,
                selectedMemberIds = selectedMemberIds,
                creatingVault = creatingVaultState,
                creatingGroup = creatingGroupState,
                onToggleMember = { contactId ->
                    selectedMemberIds = if (selectedMemberIds.contains(contactId)) selectedMemberIds - contactId else selectedMemberIds + contactId
                },
            )
        },
    )
}

/**
 * Draws a full-width rounded card for one create option, with a leading icon, a title and subtitle
 * taken from string resources, and a trailing arrow. Tapping anywhere on it calls onClick.
 */
@Composable
fun CreateChatChoiceRow(
    icon: ImageVector,
    titleRes: Int,
    subtitleRes: Int,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners. The padding
    // comes last, so it sits inside the colored background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .background(VaskColors.cardBackground)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons are decorative, so contentDescription is null and the text lines carry the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = VaskColors.accentBlue)
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the text column take the remaining width, which pushes the arrow to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(titleRes), color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold)
            Text(stringResource(subtitleRes), color = VaskColors.secondaryText, fontSize = 13.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = VaskColors.secondaryText)
    }
}
