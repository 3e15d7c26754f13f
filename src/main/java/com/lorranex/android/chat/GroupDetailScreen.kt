/*
 * Builds the group page from the store's current copy of the group, looked up again on every
 * composition, and a set of remembered flags. The overflow menu receives those flags and flips
 * them. Each dialog at the end of the screen shows while its flag is true and runs its action
 * through the store's group chat controller. Controller callbacks clear the busy flag or close
 * their dialog, then write their error, or null, into one shared slot that the header shows under
 * the member count. Calls go through the call controller, and member rows and add-member
 * candidates are matched by user id.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.call.VaskGroupCallController
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskGroupMember
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.setChatWallpaperUri
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskListDetailScreen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A group's page: its picture, name and members, with calling, the group's attachments and adding
 * members; the overflow menu renames the group, changes its picture and wallpaper, and deletes it
 * (its creator) or leaves it (anyone else). Managing members needs an owner or admin role.
 */
@Composable
fun GroupDetailScreen(
    store: VaskLocalDataStore,
    group: VaskGroupChat,
    callController: VaskGroupCallController,
    onStartCall: (VaskGroupChat) -> Unit,
    onOpenAttachments: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Scope tied to this composition: the picker callbacks launch their copy work in it, so
    // leaving the screen cancels a copy still in flight.
    val scope = rememberCoroutineScope()
    // The store's copy follows renames, new members and avatars as they arrive.
    val liveGroup = store.groups.find { it.id == group.id }
        ?: store.groupChatController.groups.find { it.id == group.id }
        ?: group
    // Each flag below is remembered without keys, so it survives recomposition but starts fresh
    // when the screen is composed anew.
    val showMoreMenu = remember { mutableStateOf(false) }
    // Seeded from the title only at first composition. A later rename arriving through the store
    // does not change this value unless something assigns it again.
    val renameText = remember { mutableStateOf(liveGroup.title) }
    val showRenameDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showLeaveConfirm = remember { mutableStateOf(false) }
    // One busy flag shared by the avatar upload and the delete and leave actions. The leave
    // confirm button is disabled while it is true.
    val isGroupActionRunning = remember { mutableStateOf(false) }
    // One error slot for every action on the page: avatar upload, rename, delete, leave, calls and
    // adding members. A successful avatar upload writes null and so clears an older error.
    val profileActionError = remember { mutableStateOf<String?>(null) }
    val showAddMembersDialog = remember { mutableStateOf(false) }
    // Holds user ids, taken as targetUserId or else the contact id, not contact ids. It is cleared
    // each time the add-members dialog is opened.
    val selectedNewMemberIds = remember { mutableStateListOf<String>() }
    val addingMembers = remember { mutableStateOf(false) }

    // Read in composition, and compared both with member user ids and with the group's creator.
    val myId = store.profile.value.id
    // Only active members are counted, listed and excluded from the add-members candidates.
    val members = liveGroup.activeMembers
    // A member row matches when its own userId or its nested user's id equals mine and that row
    // can manage. The creator may manage even with no matching member row. For example, with
    // createdBy "u1" and myId "u1", canManage is true even if the member list is empty.
    val canManage = members.any { (it.userId ?: it.user?.id) == myId && it.canManage } || liveGroup.createdBy == myId

    // The picker returns null when the user backs out, and then nothing happens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The copy runs on the IO dispatcher. The cache file name is fixed per group, so each
            // pick overwrites the previous one.
            val file = withContext(Dispatchers.IO) { copyPickedImage(context, uri, File(context.cacheDir, "group-avatar-${liveGroup.id}.jpg")) }
            // An unreadable pick ends here silently, before the busy flag is set.
            if (file == null) return@launch
            // Set only after the copy succeeded, so the busy state covers the upload alone.
            isGroupActionRunning.value = true
            // The callback clears the busy flag and stores the upload's error. A null error wipes
            // any message shown before.
            store.groupChatController.uploadAvatar(liveGroup.id, file) { _, error ->
                isGroupActionRunning.value = false
                profileActionError.value = error
            }
        }
    }
    // Same null handling as the avatar picker, but the result becomes the chat's wallpaper instead
    // of being uploaded.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The picked image is copied, because the picker's permission does not outlive the app.
            val dir = File(context.filesDir, "wallpapers").apply { mkdirs() }
            // The file name is fixed per group, so a new pick overwrites the old wallpaper file.
            val file = withContext(Dispatchers.IO) { copyPickedImage(context, uri, File(dir, "group-${liveGroup.id}.jpg")) }
            // The stored value is a file URI string. When the copy fails, the current wallpaper
            // setting stays as it was.
            if (file != null) store.setChatWallpaperUri(liveGroup.id, Uri.fromFile(file).toString())
        }
    }

    VaskListDetailScreen(
        title = liveGroup.title,
        onBack = onBack,
        actions = {
            Box {
                // Opens the dropdown. The menu content below is only composed while the expanded
                // flag is true.
                VaskCircleButton(Icons.Filled.MoreVert, R.string.cd_more_options) { showMoreMenu.value = true }
                DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = { showMoreMenu.value = false }) {
                    // The menu gets the state holders themselves, so whatever it sets is exactly
                    // what the dialogs at the end of this function read. The resulting content is
                    // applied to the dropdown's column scope.
                    GroupDetailMoreMenu(
                        onBack,
                        liveGroup,
                        avatarPicker,
                        onOpenAttachments,
                        wallpaperPicker,
                        store,
                        showMoreMenu,
                        renameText,
                        showRenameDialog,
                        showDeleteConfirm,
                        showLeaveConfirm,
                    )(this)
                }
            }
        },
    ) {
        // A fixed key keeps the header item distinct from the member rows that follow it.
        item(key = "header") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Uses the live group's local avatar URI, so an uploaded picture shows once the
                // store's copy carries it.
                VaskAvatar(liveGroup.title, liveGroup.avatarLocalUri, size = 88.dp)
                Text(
                    liveGroup.title,
                    color = VaskColors.primaryText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The count is taken from active members only.
                Text("${members.size} ${stringResource(R.string.share_members)}", color = VaskColors.secondaryText, fontSize = 14.sp)
                // The error stays visible until a later action writes a new value or null.
                profileActionError.value?.let {
                    Text(it, color = VaskColors.destructiveRed, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), modifier = Modifier.padding(top = 8.dp)) {
                    // A call running in this group is joined; otherwise a new one is started.
                    val callRunning = liveGroup.activeCall != null || callController.activeGroupId == liveGroup.id
                    // The label says Join when either the group record carries a call or the call
                    // controller's active group is this one. The tap handler then decides
                    // separately what to do.
                    GroupDetailAction(Icons.Filled.Call, if (callRunning) R.string.join else R.string.call) {
                        // Only a call that is still active counts here. If the group record
                        // carries a call that is no longer active, the tap falls through to
                        // starting a new call.
                        val running = liveGroup.activeCall?.takeIf { it.isActive }
                        // Shared completion for join and start: a returned call opens the call UI,
                        // while a null call leaves the page and shows the error.
                        val opened = { call: VaskGroupCall?, error: String? -> if (call != null) onStartCall(liveGroup) else { profileActionError.value = error } }
                        when {
                            // Already in this very call's room, so the call UI is reopened without
                            // joining again.
                            running != null && callController.activeCall?.id == running.id && callController.isInRoom(myId) -> onStartCall(liveGroup)
                            running != null -> callController.joinCall(liveGroup.id, running.id, opened)
                            else -> callController.startCall(liveGroup.id, onDone = opened)
                        }
                    }
                    // The attachment list opens through the caller, with no state kept here.
                    GroupDetailAction(Icons.Filled.AttachFile, R.string.attachments, onOpenAttachments)
                    // The add-members action is offered only to managers, and to the creator.
                    if (canManage) {
                        GroupDetailAction(Icons.Filled.PersonAdd, R.string.add_members) {
                            // Resets the previous selection and error before the dialog opens, so
                            // a reopened dialog starts empty.
                            selectedNewMemberIds.clear()
                            profileActionError.value = null
                            // Asks for a fresh contact list. The candidates are recomputed from
                            // store.contacts on each composition of the dialog, so they follow
                            // whatever this load delivers.
                            store.loadContactsRemote()
                            showAddMembersDialog.value = true
                        }
                    }
                }
            }
        }
        // Rows are keyed by member id, so each row keeps its identity when members join, leave or
        // move.
        items(
            count = members.size,
            key = GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x2({ (it as VaskGroupMember).id }, members),
            contentType = GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x3(
                GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x1,
                members,
            ),
        ) { index ->
            val memberUserId = members[index].userId ?: members[index].user?.id
            // The member's avatar comes from the matching contact's local URI, and is null when
            // there is no user id or no such contact. My own row is flagged so its name is drawn
            // bold.
            GroupMemberRow(members[index], memberUserId?.let { store.contactForUserId(it)?.avatarLocalUri }, isMe = memberUserId == myId)
        }
    }

    // The rename confirm button is built from the store, the group, the typed text, the dialog
    // flag and the error slot. The field edits renameText directly.
    if (showRenameDialog.value) {
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = false },
            confirmButton = { GroupDetailScreenGroupDetailScreenClosure9(store, liveGroup, renameText, showRenameDialog, profileActionError)() },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.rename)) },
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.name)) },
                )
            },
        )
    }
    // Delete confirmation: its confirm button gets the busy flag, the error slot and onBack
    // together with the dialog flag.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = { GroupDetailScreenGroupDetailScreenClosure6(store, liveGroup, onBack, isGroupActionRunning, showDeleteConfirm, profileActionError)() },
            dismissButton = { GroupDetailScreenGroupDetailScreenClosure7(showDeleteConfirm)() },
            title = { Text(stringResource(R.string.delete_group)) },
            text = { Text(liveGroup.title) },
        )
    }
    // Leave confirmation: the confirm button stays disabled while any group action is running, so
    // a second tap cannot send a second leave request.
    if (showLeaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirm.value = false },
            confirmButton = {
                TextButton(
                    enabled = !isGroupActionRunning.value,
                    onClick = {
                        isGroupActionRunning.value = true
                        store.groupChatController.leaveGroup(liveGroup.id) { error ->
                            isGroupActionRunning.value = false
                            // The dialog closes whether the leave succeeded or failed.
                            showLeaveConfirm.value = false
                            // On success the screen navigates back. On failure it stays and the
                            // error appears in the header.
                            if (error != null) profileActionError.value = error else onBack()
                        }
                    },
                ) { Text(stringResource(R.string.leave_group), color = VaskColors.destructiveRed) }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(liveGroup.title) },
        )
    }
    // The candidate list is derived anew on every composition while the dialog is shown.
    if (showAddMembersDialog.value) {
        // Contacts already in the group are not offered again; bots cannot be added.
        val memberUserIds = members.mapNotNull { it.userId ?: it.user?.id }.toSet()
        // A contact's user id is targetUserId or else its id, the same value that is stored in the
        // selection. For example, a contact with id "c7" and targetUserId "u3" is hidden when "u3"
        // is already a member, and selecting it adds "u3".
        val candidates = store.contacts.filter { !it.isBot && (it.targetUserId ?: it.id) !in memberUserIds }
        // The confirm button receives the selection, its own busy flag addingMembers and the
        // dialog flag. The cancel button receives only the dialog flag.
        AlertDialog(
            onDismissRequest = { showAddMembersDialog.value = false },
            confirmButton = { AddMembersButton(store, liveGroup, selectedNewMemberIds, addingMembers, showAddMembersDialog, profileActionError)() },
            dismissButton = { AddMembersCancelButton(showAddMembersDialog)() },
            title = { Text(stringResource(R.string.add_members)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // With no candidates a single placeholder row is shown, and the list below
                    // adds nothing.
                    if (candidates.isEmpty()) {
                        item { Text(stringResource(R.string.no_contacts_yet), color = VaskColors.secondaryText) }
                    }
                    // Candidates are keyed by contact id, while selection uses the derived user
                    // id.
                    items(candidates.size, key = { candidates[it].id }) { index ->
                        val contact = candidates[index]
                        val userId = contact.targetUserId ?: contact.id
                        // The trailing Unit makes the lambda return Unit, so it fits both
                        // clickable and the checkbox callback. The if/else expression alone would
                        // return a Boolean.
                        val toggle = {
                            if (selectedNewMemberIds.contains(userId)) selectedNewMemberIds.remove(userId) else selectedNewMemberIds.add(userId)
                            Unit
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            VaskAvatar(contact.displayName, contact.avatarLocalUri, size = 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(contact.displayName, color = VaskColors.primaryText, modifier = Modifier.weight(1f))
                            // The checkbox ignores the value it is given and toggles, so a tap on
                            // the box and a tap on the row behave the same.
                            Checkbox(checked = selectedNewMemberIds.contains(userId), onCheckedChange = { toggle() })
                        }
                    }
                }
            },
        )
    }
}

/** One member: avatar, name and handle, and the role when it is not a plain member. */
@Composable
private fun GroupMemberRow(member: VaskGroupMember, avatarLocalUri: String?, isMe: Boolean) {
    // A member without a loaded user is shown as unknown, and that text also feeds the avatar's
    // name.
    val name = member.user?.displayName ?: stringResource(R.string.unknown)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VaskAvatar(name, avatarLocalUri, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = VaskColors.primaryText, fontWeight = if (isMe) FontWeight.Bold else FontWeight.Normal)
            // A blank handle draws no handle line at all.
            member.user?.handle?.takeIf { it.isNotBlank() }?.let {
                // Strips one leading @ before adding it, so both "@ana" and "ana" show as "@ana".
                Text("@" + it.removePrefix("@"), color = VaskColors.secondaryText, fontSize = 12.sp)
            }
        }
        // The role is compared as plain text: "member" shows nothing, and any other value, such as
        // "admin", is shown as it is.
        if (member.role != "member") {
            Text(member.role, color = VaskColors.secondaryText, fontSize = 12.sp)
        }
    }
}

/**
 * A round action button with its label underneath. The column and the button both run onClick, so
 * a tap on the label works too.
 */
@Composable
private fun GroupDetailAction(icon: androidx.compose.ui.graphics.vector.ImageVector, labelRes: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VaskCircleButton(icon, labelRes, onClick)
        Text(stringResource(labelRes), color = VaskColors.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Copies a picked image into [target]; null when it cannot be read. */
private fun copyPickedImage(context: Context, uri: Uri, target: File): File? = runCatching {
    // Inside runCatching, a null input stream leaves copyPickedImage itself with null. Any
    // exception thrown while opening or copying also becomes null through getOrNull.
    context.contentResolver.openInputStream(uri)?.use { input ->
        target.outputStream().use { input.copyTo(it) }
    } ?: return null
    // Reached only after the stream was fully copied and both streams were closed.
    target
}.getOrNull()
