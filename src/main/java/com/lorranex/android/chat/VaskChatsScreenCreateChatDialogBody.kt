/*
 * Draws the body of the new-chat dialog as one scrolling column that switches on a mode string,
 * while the enclosing dialog owns every piece of state (mode, names, selected contact, members,
 * creating flags) and gets each edit back through a callback. In chat mode a tapped contact first
 * passes through createChatForContact, which drops it while a vault or group is being created.
 * After that, the local picker marks the contact busy and asks the store to open the chat
 * remotely. Errors from the dialog take precedence over errors from opening a chat, and both
 * appear under the current mode's content.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors

/** Reads the vault-creation flag held by the dialog. */
internal fun isCreatingVault(creatingVault: MutableState<Boolean>): Boolean = creatingVault.value

/** Reads the group-creation flag held by the dialog. */
internal fun isCreatingGroup(creatingGroup: MutableState<Boolean>): Boolean = creatingGroup.value

/** Label of the create-vault button: the loading text while the vault is being created. */
@Composable
internal fun RowScope.VaultButtonLabel(creatingVault: MutableState<Boolean>) =
    VaskChatsScreenCreateChatDialogClosure2x2(creatingVault)(this)

/** Label of the create-group button: the loading text while the group is being created. */
@Composable
internal fun RowScope.GroupButtonLabel(creatingGroup: MutableState<Boolean>) =
    VaskChatsScreenCreateChatDialogClosure2x4(creatingGroup)(this)

/**
 * A contact row was tapped in the new-chat list. Ignored while a vault or a group is being
 * created, so one dialog never starts two things at once; otherwise the contact is handed on.
 */
internal fun createChatForContact(
    contact: VaskContact,
    store: VaskLocalDataStore,
    creatingVault: MutableState<Boolean>,
    creatingGroup: MutableState<Boolean>,
    onPicked: (VaskContact) -> Unit,
) {
    // Either flag blocks the tap. With creatingGroup true and creatingVault false, the function
    // returns before onPicked, so no chat starts opening.
    if (creatingVault.value || creatingGroup.value) return
    onPicked(contact)
}

/**
 * Body of the new-chat dialog. In "choose" mode it offers a new chat, a group or a private vault;
 * "chat" lists the contacts (the bots first) and opens a chat with the tapped one; "group" takes a
 * name and the members; "vault" takes the vault's name. The confirm buttons live in the dialog.
 */
@Composable
fun CreateChatDialogBody(
    booksBot: VaskContact?,
    foodBot: VaskContact?,
    newsBot: VaskContact?,
    mode: String,
    onMode: (String) -> Unit,
    store: VaskLocalDataStore,
    groupName: String,
    onGroupName: (String) -> Unit,
    vaultName: String,
    onVaultName: (String) -> Unit,
    selectedContactId: String?,
    onSelectContact: (String?) -> Unit,
    errorRes: Int?,
    onErrorCleared: () -> Unit,
    onChatOpened: (VaskChat) -> Unit,
    selectedMemberIds: Set<String>,
    onToggleMember: (String) -> Unit,
    creatingVault: MutableState<Boolean>,
    creatingGroup: MutableState<Boolean>,
) {
    // A chat that fails to open reports here; the dialog's own error slot has no setter for it.
    var openErrorRes by remember { mutableStateOf<Int?>(null) }
    // The 460 dp height cap together with verticalScroll makes a long contact list scroll inside
    // the dialog instead of stretching it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Any mode other than chat, group or vault falls through to the choice menu, and that
        // includes "choose" and any unexpected string.
        when (mode) {
            "chat" -> {
                // listOfNotNull skips absent bots and keeps the books, food, news order, so with
                // only foodBot present the list is just that one contact.
                val bots = listOfNotNull(booksBot, foodBot, newsBot)
                // Contacts whose id matches a bot's id are dropped here, so a bot that is also in
                // the store appears once, at the top with the other bots.
                val others = store.contacts
                    .filter { contact -> bots.none { it.id == contact.id } }
                    .sortedWith(VaskChatsScreenCreateChatDialogInvokeLambdaInlinedSortedByClosure4x38x1())
                // selectedContactId doubles as a lock: a tap is ignored while any chat is still
                // opening. It is set before the remote call and cleared in the callback whatever
                // the outcome.
                val onPicked: (VaskContact) -> Unit = { contact ->
                    if (selectedContactId == null) {
                        onErrorCleared()
                        openErrorRes = null
                        onSelectContact(contact.id)
                        // The callback stores the error, which is null on success, so a later
                        // success erases an earlier failure message. onChatOpened fires only when
                        // a chat came back and no error did.
                        store.openChatRemote(contact.id) { chat, error ->
                            onSelectContact(null)
                            openErrorRes = error
                            if (chat != null && error == null) onChatOpened(chat)
                        }
                    }
                }
                // The placeholder appears only when both lists are empty. The spinner shows while
                // the store is still loading contacts, and the text shows once loading has ended
                // with nothing.
                if (bots.isEmpty() && others.isEmpty()) {
                    if (store.contactsLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = VaskColors.accentBlue)
                    } else {
                        Text(stringResource(R.string.no_contacts_yet), color = VaskColors.secondaryText)
                    }
                }
                (bots + others).forEach { contact ->
                    CreateChatContactRow(
                        contact = contact,
                        busy = selectedContactId == contact.id,
                        onClick = VaskChatsScreenCreateChatDialogLambda0Closure4(contact, store, creatingVault, creatingGroup, onPicked),
                    ) {}
                }
            }
            "group" -> {
                // Every keystroke clears the dialog's error first, so a stale validation message
                // goes away as soon as the user edits the name.
                OutlinedTextField(
                    value = groupName,
                    onValueChange = {
                        onErrorCleared()
                        onGroupName(it)
                    },
                    placeholder = { Text(stringResource(R.string.name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.add_members), color = VaskColors.secondaryText, fontSize = 13.sp)
                // Bots are excluded here, so unlike the chat list the member list never offers
                // them.
                val candidates = store.contacts
                    .filter { !it.isBot }
                    .sortedWith(VaskChatsScreenCreateChatDialogInvokeLambdaInlinedSortedByClosure4x38x2())
                // With no candidates only this text shows, and there are no rows to check.
                if (candidates.isEmpty()) {
                    Text(stringResource(R.string.no_contacts_yet), color = VaskColors.secondaryText)
                }
                candidates.forEach { contact ->
                    // The member key is the contact's user id, falling back to its id, as the
                    // dialog's group name builder expects.
                    val memberId = contact.targetUserId ?: contact.id
                    // The row and its checkbox call the same toggle. The checked state is read
                    // back from selectedMemberIds, so the box changes only once the dialog updates
                    // that set.
                    CreateChatContactRow(contact = contact, busy = false, onClick = { onToggleMember(memberId) }) {
                        Checkbox(checked = selectedMemberIds.contains(memberId), onCheckedChange = { onToggleMember(memberId) })
                    }
                }
            }
            "vault" -> {
                // This field works like the group-name field: edits clear the error and go to the
                // dialog, which owns vaultName.
                OutlinedTextField(
                    value = vaultName,
                    onValueChange = {
                        onErrorCleared()
                        onVaultName(it)
                    },
                    placeholder = { Text(stringResource(R.string.name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                // Each choice clears the current error before switching, so a message from an
                // earlier attempt is not carried into the new mode.
                CreateChatChoiceRow(Icons.Filled.Message, R.string.new_chat, R.string.start_conversation) {
                    onErrorCleared()
                    onMode("chat")
                }
                CreateChatChoiceRow(Icons.Filled.Group, R.string.create_group_chat, R.string.add_members) {
                    onErrorCleared()
                    onMode("group")
                }
                CreateChatChoiceRow(Icons.Filled.Lock, R.string.create_private_vault, R.string.private_access) {
                    onErrorCleared()
                    onMode("vault")
                }
            }
        }
        (errorRes ?: openErrorRes)?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
        // Back appears in every mode except "choose", including unknown modes that show the choice
        // menu. It clears the error and the busy contact and then returns to the menu.
        if (mode != "choose") {
            TextButton(onClick = {
                onErrorCleared()
                onSelectContact(null)
                onMode("choose")
            }) { Text(stringResource(R.string.back)) }
        }
    }
}

/** One contact in the dialog: avatar, name and handle, with a spinner while its chat opens. */
@Composable
private fun CreateChatContactRow(
    contact: VaskContact,
    busy: Boolean,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    // The click is disabled only on the busy row. Other rows stay enabled, but the
    // selectedContactId check in onPicked ignores them while a chat is opening.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !busy, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VaskAvatar(contact.displayName, contact.avatarLocalUri, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width that is left, which keeps the spinner and
        // trailing slot at the right edge and lets a long name ellipsize.
        Column(Modifier.weight(1f)) {
            Text(
                contact.displayName,
                color = VaskColors.primaryText,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A handle shows only if it is non-blank. removePrefix stops the @ being doubled, so
            // "x" and "@x" both display as "@x".
            contact.handle?.takeIf { it.isNotBlank() }?.let {
                Text("@" + it.removePrefix("@"), color = VaskColors.secondaryText, fontSize = 12.sp, maxLines = 1)
            }
        }
        // The spinner comes before the trailing slot. In chat mode that slot is empty, and in
        // group mode rows are never busy, so the spinner and the checkbox never appear together.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = VaskColors.accentBlue)
        }
        trailing()
    }
}
