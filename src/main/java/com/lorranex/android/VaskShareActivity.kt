/*
 * Receives content shared from another app and lets the user pick a chat or group to send it to.
 * The activity turns the incoming intent into a VaskSharePayload once in onCreate. It passes that
 * payload and the VaskLocalDataStore instance to VaskShareScreen, which waits for a session,
 * filters the store's chats and groups by a search query and draws them as ShareChatRow items.
 * Tapping a row calls the local send function, which uploads a file, shares a music card or sends
 * plain text, and the single sending state both blocks a second send and marks the busy row. A
 * null result code ends the screen, while any other code is shown as an error.
 */
package com.lorranex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.messagesFor
import com.lorranex.android.data.previewText
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskTheme
import kotlinx.coroutines.delay

/**
 * Holds three pieces of plain remembered state, so the query, the in-flight target and the last
 * error are not saved when the activity is recreated.
 */
@Composable
internal fun VaskShareScreen(
    store: VaskLocalDataStore,
    payload: VaskSharePayload,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // Id of the chat or group currently being sent to; null means no send is in flight.
    var sending by remember { mutableStateOf<String?>(null) }
    // Set only by the session timeout and by a failed send, and never reset to null here, so a
    // message stays until the next one replaces it.
    var errorText by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition, and it is cancelled if the screen leaves.
    LaunchedEffect(Unit) {
        // Wait up to 16 x 500 ms for the session token to become available.
        var attempts = 0
        // Stops at the first non-null token or after 16 checks, so the worst case waits about 8
        // seconds.
        while (store.sessionToken() == null && attempts < 16) {
            delay(500)
            attempts++
        }
        // Reached with a null token only after all attempts ran out; the error is shown and the
        // remote refresh is skipped, so the list keeps whatever the store already holds.
        if (store.sessionToken() == null) {
            errorText = context.getString(R.string.session_expired)
            return@LaunchedEffect
        }
        // Refreshes only when both lists are empty, so data the store already holds is not fetched
        // again on every share.
        if (store.chats.isEmpty() && store.groups.isEmpty()) {
            store.refreshCoreRemote()
        }
    }

    val chats = store.chats
    val groups = store.groups
    val contacts = store.contacts
    // A chat matches when the query is blank or its contact's display name contains the query
    // ignoring case, so "an" matches "Anna". A chat whose contact is missing from store.contacts
    // is listed only while the query is blank.
    val filteredChats = chats.filter { chat ->
        val contact = contacts.firstOrNull { it.id == chat.contactId }
        query.isBlank() || contact?.displayName?.contains(query, ignoreCase = true) == true
    }
    val filteredGroups = groups.filter { group ->
        query.isBlank() || group.title.contains(query, ignoreCase = true)
    }

    val primary = VaskColors.primaryText
    // The grey used for secondary text and borders is picked by the theme's dark flag.
    val secondary = Color(if (VaskColors.dark) 0xFF94A3B3 else 0xFF7A8695)
    val accentBlue = VaskColors.accentBlue

    fun trackPathFrom(raw: String): String? {
        // Trimming first keeps split from producing an empty leading token when the text starts
        // with whitespace.
        val trimmed = raw.trim()
        return trimmed.split(Regex("\\s+")).firstNotNullOfOrNull { token ->
            val uri = runCatching { Uri.parse(token) }.getOrNull() ?: return@firstNotNullOfOrNull null
            // Opaque URIs such as "mailto:x" have a null path and count as no match, so
            // getQueryParameter is never reached for them.
            val isYandex = uri.path?.contains("/yandex/") == true
            if (!isYandex) return@firstNotNullOfOrNull null
            // A missing or blank parameter yields null, which lets the scan move on to the next
            // token.
            uri.getQueryParameter("path")?.takeIf { it.isNotBlank() }
        }
    }

    // Sends the payload to one chat or group id, choosing the store call by payload shape, and
    // reports back through onResult.
    fun send(targetId: String) {
        // Only one send runs at a time, so taps on other rows are ignored until onResult clears
        // sending.
        if (sending != null) return
        sending = targetId
        // A null code means success: a toast is shown and onBack finishes the activity. Otherwise
        // the code is a string resource id and its text becomes the error.
        val onResult: (Int?) -> Unit = { code ->
            sending = null
            if (code == null) {
                Toast.makeText(context, R.string.share_sent, Toast.LENGTH_SHORT).show()
                onBack()
            } else {
                errorText = context.getString(code)
            }
        }
        val uri = payload.uri
        val text = payload.text
        // A file takes precedence, so when both a uri and text are shared, only the file is
        // uploaded and the text is not sent.
        if (uri != null) {
            val name = resolveDisplayName(context, uri)
            // Falls back to a generic binary type when the intent gave no type.
            val mime = payload.mimeType ?: "application/octet-stream"
            store.uploadAttachment(uri, name, mime, targetId, null, onResult)
            return
        }
        // Text that holds a qualifying link becomes a music card and is not sent as plain text.
        if (!text.isNullOrBlank()) {
            val trackPath = trackPathFrom(text)
            if (trackPath != null) {
                store.shareMusicCardRemote(trackPath, targetId, onResult)
            } else {
                store.sendTextRemote(text, targetId, onResult = onResult)
            }
            return
        }
        // Nothing to send, for example when the intent was not ACTION_SEND, so the lock is
        // released and no message is shown.
        sending = null
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(VaskColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = primary)
            }
            Text(
                stringResource(R.string.share_title),
                modifier = Modifier.weight(1f),
                color = primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(VaskColors.cardBackground, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Branch order matters: image and video types are checked before the generic file
            // icon, so "image/png" shows a thumbnail, and payloads without a uri show the text
            // icon.
            when {
                payload.uri != null && payload.mimeType?.startsWith("image") == true -> {
                    AsyncImage(
                        model = payload.uri,
                        contentDescription = null,
                        modifier = Modifier
                            .size(52.dp)
                            .background(VaskColors.elevatedBackground, RoundedCornerShape(10.dp)),
                    )
                }
                payload.uri != null && payload.mimeType?.startsWith("video") == true -> {
                    Icon(
                        Icons.Filled.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = accentBlue,
                    )
                }
                payload.uri != null -> {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = accentBlue,
                    )
                }
                else -> {
                    Icon(
                        Icons.Filled.TextFields,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = accentBlue,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A file's name is queried through resolveDisplayName on each recomposition; a
                // text share shows the share_text label instead.
                Text(
                    payload.uri?.let { resolveDisplayName(context, it) } ?: stringResource(R.string.share_text),
                    color = primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shown for text shares and for files that came with text, cut to two lines.
                payload.text?.takeIf { it.isNotBlank() }?.let { preview ->
                    Text(
                        preview,
                        color = secondary,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            textStyle = TextStyle(color = primary, fontSize = 15.sp),
            placeholder = {
                Text(
                    stringResource(R.string.share_search_hint),
                    color = secondary,
                    fontSize = 15.sp,
                )
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = accentBlue,
                focusedBorderColor = accentBlue,
                unfocusedBorderColor = secondary.copy(alpha = 0.4f),
            ),
        )
        Spacer(Modifier.height(8.dp))
        // The error sits between the search field and the list, so it stays visible while the user
        // picks another target.
        errorText?.let { message ->
            Text(
                message,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = VaskColors.destructiveRed,
                fontSize = 13.sp,
            )
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (filteredChats.isNotEmpty()) {
                // The "chat-" and "group-" key prefixes keep keys unique even if a chat and a
                // group share an id, which LazyColumn requires.
                item(key = "header-contacts") { SectionLabel(stringResource(R.string.nav_chats), secondary) }
                items(filteredChats, key = { "chat-" + it.id }) { chat ->
                    val c = contacts.firstOrNull { it.id == chat.contactId }
                    ShareChatRow(
                        title = c?.displayName ?: stringResource(R.string.unknown_sender),
                        avatarUrl = c?.avatarUrl ?: "",
                        subtitle = store.messagesFor(chat.id).lastOrNull()?.previewText(),
                        sending = sending == chat.id,
                        titleColor = primary,
                        subtitleColor = secondary,
                        accent = accentBlue,
                        onClick = { send(chat.id) },
                    )
                }
            }
            if (filteredGroups.isNotEmpty()) {
                item(key = "header-groups") { SectionLabel(stringResource(R.string.groups_title), secondary) }
                items(filteredGroups, key = { "group-" + it.id }) { group ->
                    ShareChatRow(
                        title = group.title,
                        avatarUrl = "",
                        subtitle = null,
                        sending = sending == group.id,
                        titleColor = primary,
                        subtitleColor = secondary,
                        accent = accentBlue,
                        onClick = { send(group.id) },
                    )
                }
            }
            // Also shown before the first refresh completes and while the session wait is still
            // running, since both lists are empty then.
            if (filteredChats.isEmpty() && filteredGroups.isEmpty()) {
                item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.share_no_chats),
                            color = secondary,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(title: String, secondary: Color) {
    Text(
        title,
        color = secondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 18.dp, top = 14.dp, bottom = 4.dp),
    )
}

@Composable
internal fun ShareChatRow(
    title: String,
    avatarUrl: String?,
    subtitle: String?,
    sending: Boolean,
    titleColor: Color,
    subtitleColor: Color,
    accent: Color,
    onClick: () -> Unit,
) {
    // Only the row being sent to is disabled; other rows stay clickable but are stopped by the
    // guard at the start of send.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !sending, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VaskAvatar(title, avatarUrl, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = titleColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = subtitleColor, fontSize = 12.sp)
            }
        }
        // The "sending" label replaces the round send button for the busy row only.
        if (sending) {
            Text(
                stringResource(R.string.share_sending),
                color = accent,
                fontSize = 13.sp,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Send,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Returns a name for a shared uri: the provider's DISPLAY_NAME if it has one, else the last path
 * segment, else "attachment".
 */
internal fun resolveDisplayName(context: Context, uri: Uri): String {
    // Any exception from the query, such as a permission error, becomes null and falls through to
    // the path-based name.
    val name = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider has no display name column.
                if (idx >= 0) cursor.getString(idx) else null
            } else null
        }
    }.getOrNull()
    if (!name.isNullOrBlank()) return name
    return uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
}


/** What another app shared: a file [uri] or a [text], with the [mimeType] the share intent gave. */
data class VaskSharePayload(
    val uri: Uri?,
    val text: String?,
    val mimeType: String?,
)

/**
 * The share target: reads ACTION_SEND's EXTRA_STREAM uri or EXTRA_TEXT and the type, and shows
 * [VaskShareScreen] in the app's theme; going back finishes the activity.
 */
class VaskShareActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place before the window and content are
        // created.
        setTheme(R.style.Theme_VAI92)
        super.onCreate(savedInstanceState)
        // Uses the application context so the store does not hold on to this activity.
        val store = VaskLocalDataStore.getInstance(applicationContext)
        // Read once from the launching intent; the screen keeps this payload for its whole life.
        val payload = sharePayloadFrom(intent)
        setContent {
            // The appearance and theme are read from the store so the share screen matches the
            // rest of the app.
            VaskTheme(appearanceMode = store.appearanceMode.value, themeStyle = store.themeStyle.value) {
                // Passing ::finish means both the back arrow and a successful send close the
                // activity.
                VaskShareScreen(store, payload, onBack = ::finish)
            }
        }
    }

    /**
     * The suppression covers the untyped getParcelableExtra used below API 33.
     */
    @Suppress("DEPRECATION")
    private fun sharePayloadFrom(intent: Intent?): VaskSharePayload {
        // A non-SEND intent yields no uri or text but keeps its type, so send will find nothing to
        // do.
        if (intent?.action != Intent.ACTION_SEND) return VaskSharePayload(null, null, intent?.type)
        val uri = if (android.os.Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            // The safe cast turns an EXTRA_STREAM that is not a Uri into null instead of throwing.
            intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
        }
        // Both extras are read, so a share can carry a file and a caption, though send uses only
        // the file then.
        return VaskSharePayload(uri, intent.getStringExtra(Intent.EXTRA_TEXT), intent.type)
    }
}
