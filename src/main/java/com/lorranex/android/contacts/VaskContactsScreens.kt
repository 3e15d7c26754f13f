/*
 * Holds the contacts screens: the searchable list, adding by lookup, a contact's page and that
 * contact's attachments. Each reads from and writes through the shared local data store, which
 * exposes loading and error state and takes callbacks for remote work. Navigation leaves through
 * onNavigate or onBack with Screen values, so no screen here owns the back stack. Search text,
 * busy flags and error resource ids live in remembered Compose state.
 */
package com.lorranex.android.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.chat.VaskAttachmentListItem
import com.lorranex.android.chat.VaskVideoPlayerDialog
import com.lorranex.android.chat.openDownloadedAttachment
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.messagesFor
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.VaskEmptyState
import com.lorranex.android.ui.VaskListDetailScreen
import com.lorranex.android.ui.VaskSearchField

/**
 * The contact list, sorted by name, with a search over names and handles. A row opens the
 * contact's page; the add button opens [Screen.AddContact]. The list is refreshed on entry.
 */
@Composable
fun ContactsScreen(
    store: VaskLocalDataStore,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { store.loadContactsRemote() }
    // Recomputed on every recomposition. A blank query keeps everyone, and handles are matched
    // with one leading @ removed from the query, so "@ann" and "ann" match the same handle. Names
    // are lowercased for sorting, so case does not change the order.
    val contacts = store.contacts
        .filter { contact ->
            query.isBlank() ||
                contact.displayName.contains(query, ignoreCase = true) ||
                contact.handle.orEmpty().contains(query.removePrefix("@"), ignoreCase = true)
        }
        .sortedBy { it.displayName.lowercase() }
    VaskListDetailScreen(
        titleRes = R.string.contacts,
        onBack = onBack,
        actions = { VaskCircleButton(Icons.Filled.PersonAdd, R.string.add_contact) { onNavigate(Screen.AddContact) } },
    ) {
        // A fixed key keeps the search field's item stable as the rows below change.
        item(key = "search") {
            Box(Modifier.padding(horizontal = 16.dp)) {
                VaskSearchField(value = query, placeholder = R.string.search, onValueChange = { query = it })
            }
        }
        // Read into a local so the non-null value can be used inside the error item.
        val errorRes = store.contactsErrorRes.value
        // Order matters: matching contacts win over loading and error, so a failed refresh still
        // shows cached rows; a search with no hits falls through to loading, error or the empty
        // state.
        when {
            contacts.isNotEmpty() -> contacts.forEach { contact ->
                item(key = contact.id) { ContactRow(contact) { onNavigate(Screen.ContactDetail(contact.id)) } }
            }
            store.contactsLoading.value -> item(key = "loading") { Box(Modifier.padding(16.dp)) { VaskLoadingCard() } }
            errorRes != null -> item(key = "error") {
                // Retry forces a remote reload.
                Box(Modifier.padding(16.dp)) { VaskRemoteErrorCard(errorRes) { store.loadContactsRemote(force = true) } }
            }
            else -> item(key = "empty") { VaskEmptyState(Icons.Filled.Person, R.string.no_contacts_yet, null) }
        }
    }
}

/**
 * Adds a contact by lookup: a @handle, an ID or a name, sent to the server through the store's
 * addContactRemote. Success goes back to the list; a failure shows its message.
 */
@Composable
fun AddContactScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit,
) {
    // The lookup text survives configuration changes; the busy flag and the error do not.
    var lookup by rememberSaveable { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Holds a string resource id from the store's callback, or null when no error is shown.
    var errorRes by remember { mutableStateOf<Int?>(null) }
    VaskDetailScreen(titleRes = R.string.add_contact, onBack = onBack) {
        VaskCard {
            Text(stringResource(R.string.add_contact_hint), color = VaskColors.secondaryText, fontSize = 14.sp)
            // Any edit to the text clears the previous error.
            OutlinedTextField(
                value = lookup,
                onValueChange = {
                    lookup = it
                    errorRes = null
                },
                singleLine = true,
                placeholder = { Text(stringResource(R.string.handle)) },
                modifier = Modifier.fillMaxWidth(),
            )
            errorRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
            // Disabled while the text is blank or a request is in flight, so only one add runs at
            // a time.
            Button(
                onClick = {
                    adding = true
                    errorRes = null
                    store.addContactRemote(lookup) { error ->
                        adding = false
                        // A null error means success and returns to the list; otherwise the error
                        // shows and the text stays for another try.
                        if (error == null) onBack() else errorRes = error
                    }
                },
                enabled = lookup.isNotBlank() && !adding,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (adding) R.string.loading else R.string.add_contact))
            }
        }
    }
}

/**
 * A contact's page: picture, name, handle and ID, with Message (opens or creates the 1:1 chat),
 * audio and video call, and the attachments exchanged with the contact.
 */
@Composable
fun ContactDetailScreen(
    store: VaskLocalDataStore,
    contactId: String,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit,
) {
    // Looked up on each recomposition; a missing contact gets a not-found page and nothing else.
    val contact = store.contact(contactId)
    var busy by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    if (contact == null) {
        VaskDetailScreen(titleRes = R.string.contacts, onBack = onBack) {
            VaskEmptyState(Icons.Filled.Person, R.string.contact_not_found, null)
        }
        return
    }
    // An existing 1:1 chat opens at once with no network call; otherwise a remote open starts only
    // if none is pending, and navigation follows only when a chat arrives with no error.
    val openChat = {
        val existing = store.chatForContact(contactId)
        if (existing != null) {
            onNavigate(Screen.ChatThread(existing.id))
        } else if (!busy) {
            busy = true
            errorRes = null
            store.openChatRemote(contactId) { chat, error ->
                busy = false
                // Null on success, so a successful retry also clears an old message.
                errorRes = error
                if (chat != null && error == null) onNavigate(Screen.ChatThread(chat.id))
            }
        }
    }
    // mediaType goes through as given, audio or video from the buttons below; only an error comes
    // back, replacing the message.
    val call = { mediaType: String ->
        errorRes = null
        store.startVoiceCall(contactId, mediaType) { error -> errorRes = error }
    }
    VaskListDetailScreen(title = contact.displayName, onBack = onBack) {
        item(key = "header") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                VaskAvatar(contact.displayName, contact.avatarLocalUri, size = 96.dp)
                Text(contact.displayName, color = VaskColors.primaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Shown with exactly one leading @ whether or not the stored handle has one; a
                // blank handle or ID is hidden.
                contact.handle?.takeIf { it.isNotBlank() }?.let {
                    Text("@" + it.removePrefix("@"), color = VaskColors.secondaryText, fontSize = 14.sp)
                }
                contact.vaskId?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = VaskColors.secondaryText, fontSize = 13.sp)
                }
                errorRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp, textAlign = TextAlign.Center) }
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), modifier = Modifier.padding(top = 8.dp)) {
                    ContactAction(Icons.AutoMirrored.Filled.Chat, R.string.message, openChat)
                    // Calls are offered only for contacts that are not bots; message and
                    // attachments always show.
                    if (!contact.isBot) {
                        ContactAction(Icons.Filled.Call, R.string.audio_call) { call("audio") }
                        ContactAction(Icons.Filled.Videocam, R.string.video_call) { call("video") }
                    }
                    ContactAction(Icons.Filled.AttachFile, R.string.attachments) { onNavigate(Screen.ContactAttachments(contactId)) }
                }
            }
        }
    }
}

/**
 * The files, photos, videos and voice messages of the 1:1 chat with a contact, newest first.
 * Tapping one downloads it (once) and opens it.
 */
@Composable
fun ContactAttachmentsScreen(
    store: VaskLocalDataStore,
    contactId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Null when no 1:1 chat exists yet; the screen then shows only the empty state.
    val chat = store.chatForContact(contactId)
    var openingId by remember { mutableStateOf<String?>(null) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    var videoUri by remember { mutableStateOf<String?>(null) }
    // Keyed on the chat id, so messages load when the chat appears or changes, not on every
    // recomposition.
    LaunchedEffect(chat?.id) { chat?.let { store.loadMessagesRemote(it.id) } }
    // Keeps messages that carry an attachment and have not been deleted.
    val attachments = chat?.let { store.messagesFor(it.id) }.orEmpty()
        .filter { it.attachmentId != null && it.deletedAt == null }
        .sortedByDescending { it.createdAt }
    // Falls back to the attachments label when the contact is missing.
    val title = store.contact(contactId)?.displayName ?: stringResource(R.string.attachments)
    VaskListDetailScreen(title = title, onBack = onBack) {
        errorRes?.let { res -> item(key = "error") { Box(Modifier.padding(horizontal = 16.dp)) { VaskInlineErrorIndicator(res) } } }
        if (attachments.isEmpty()) {
            item(key = "empty") { VaskEmptyState(Icons.Filled.AttachFile, R.string.attachments, null) }
        }
        attachments.forEach { message ->
            item(key = message.id) {
                // The file name falls back to a fixed text when the message has none.
                VaskAttachmentListItem(
                    fileName = message.attachmentFileName ?: "attachment",
                    contentType = message.attachmentContentType,
                    sizeBytes = message.attachmentByteSize,
                    detail = null,
                    busy = openingId == message.id,
                ) {
                    // One download at a time: taps are ignored while any attachment is opening,
                    // and openingId marks that row busy.
                    if (openingId != null) return@VaskAttachmentListItem
                    openingId = message.id
                    errorRes = null
                    // The callback clears the busy row and sets or clears the error; a returned
                    // uri is opened, and a value passed back by the opener is shown in the video
                    // dialog.
                    store.downloadAttachment(message) { uri, error ->
                        openingId = null
                        errorRes = error
                        if (uri != null) {
                            openDownloadedAttachment(context, store, uri, message.attachmentContentType) { videoUri = it }
                        }
                    }
                }
            }
        }
    }
    // The player dialog shows whenever a video uri is set; dismissing it clears the uri.
    videoUri?.let { VaskVideoPlayerDialog(uri = it, onDismiss = { videoUri = null }) }
}

/**
 * Tappable row with avatar and name; the handle line appears only for a non-blank handle, always
 * with one leading @.
 */
@Composable
private fun ContactRow(contact: VaskContact, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VaskAvatar(contact.displayName, contact.avatarLocalUri, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.displayName, color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            contact.handle?.takeIf { it.isNotBlank() }?.let {
                Text("@" + it.removePrefix("@"), color = VaskColors.secondaryText, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Round action button with a caption below it; the same resource id goes to both the button and
 * the caption text.
 */
@Composable
private fun ContactAction(icon: ImageVector, labelRes: Int, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        VaskCircleButton(icon, labelRes, onClick)
        Text(stringResource(labelRes), color = VaskColors.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
