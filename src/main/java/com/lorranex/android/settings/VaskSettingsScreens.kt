/*
 * Compose screens for the settings area: a root settings page, profile and profile editing,
 * appearance, app language, invitations, device security and a generic detail page. Every screen
 * except AppLanguageScreen and SimpleSettingsDetail reads and writes through a shared
 * VaskLocalDataStore. Movement between screens goes through the navigate callback and onBack. Much
 * of each screen's content is handed to helper functions that receive the MutableState holders
 * themselves rather than the delegated values, so the helper and the screen work on the same state
 * objects. Two formatting helpers turn ISO-8601 instants into short strings for the invite cards
 * and return the raw input when parsing fails.
 */
package com.lorranex.android.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.logoutRemote
import com.lorranex.android.data.saveAvatar
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.SettingsSection
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.VaskRootScreen

@Composable
fun SettingsScreen(store: VaskLocalDataStore, navigate: (Screen) -> Unit) = VaskRootScreen(R.string.settings) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The avatar, name and handle are read from store.profile.value on each composition rather
        // than copied into local state.
        VaskAvatar(store.profile.value.displayName, store.profile.value.avatarLocalUri, size = 120.dp)
        Spacer(Modifier.height(8.dp))
        Text(store.profile.value.displayName, color = VaskColors.primaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Tap Vask ID to copy
        val context = androidx.compose.ui.platform.LocalContext.current
        // This lookup runs on every recomposition, and the non-null cast throws if the service
        // lookup returns null.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is fixed as "Vask ID", and a short toast confirms each copy.
        val copyToClipboard = { text: String ->
            clipboard.setPrimaryClip(ClipData.newPlainText("Vask ID", text))
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
        // The handle is preferred over the Vask ID. When the handle is non-null, the let returns a
        // non-null Unit, so the elvis branch is skipped. The ID is shown only when the handle is
        // null, and nothing is shown when both are null. For example, handle "ana" displays and
        // copies "@ana".
        store.profile.value.handle?.let { h ->
            Text("@$h",
                modifier = Modifier.clickable { copyToClipboard("@$h") },
                color = VaskColors.secondaryText, fontSize = 14.sp)
        } ?: store.profile.value.vaskId?.let { vid ->
            Text(vid,
                modifier = Modifier.clickable { copyToClipboard(vid) },
                color = VaskColors.secondaryText, fontSize = 14.sp)
        }
    }
    // The first section has no title and the second sits under the support heading; both only
    // receive navigate.
    SettingsSection(null, { VaskSettingsScreensSettingsScreenClosure1x2(navigate)(this) })
    SettingsSection(R.string.support, { VaskSettingsScreensSettingsScreenClosure1x3(navigate)(this) })
    Spacer(Modifier.height(24.dp))
    // The version label is a literal string, not read from build configuration.
    Text("Version 0.2.14 (build 84)", color = VaskColors.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(bottom = 16.dp))
}

/**
 * Duration.toHours truncates toward zero, so 90 minutes left gives "in 1 h". Thirty minutes left
 * gives 0, and an already-passed expiry gives a negative count; both show "soon". Any string
 * Instant.parse rejects is returned unchanged.
 */
internal fun formatInviteExpiry(iso: String): String = try {
    val expiry = java.time.Instant.parse(iso)
    val hrs = java.time.Duration.between(java.time.Instant.now(), expiry).toHours()
    if (hrs <= 0) "soon" else "in $hrs h"
} catch (_: Exception) { iso }

/**
 * The pattern yields an abbreviated month, day and four-digit year in the device locale and the
 * default time zone. Unparseable input is returned as given.
 */
internal fun formatInviteJoinDate(iso: String): String = try {
    val date = java.util.Date.from(java.time.Instant.parse(iso))
    java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.getDefault()).format(date)
} catch (_: Exception) { iso }

@Composable
fun ProfileScreen(store: VaskLocalDataStore, navigate: (Screen) -> Unit, onBack: () -> Unit) {
    // Plain remember, not rememberSaveable, so a configuration change resets the flag and closes
    // the sign-out dialog.
    val confirmSignOutState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmSignOutState
    // The edit action only navigates; it does not pass the current profile along.
    VaskDetailScreen(R.string.profile, onBack = onBack, actions = { VaskCircleButton(Icons.Filled.Edit, R.string.edit_profile) { navigate(Screen.EditProfile) } }) {
        VaskCard({ VaskSettingsScreensProfileScreenClosure2x1(store)(this) })
        // The section receives the MutableState holder, so it shares the exact state that the
        // dialog check below reads.
        SettingsSection(null, { VaskSettingsScreensProfileScreenClosure2x2(confirmSignOutState)(this) })
    }
    // The dialog is composed outside VaskDetailScreen. Both buttons clear the flag first, and only
    // confirm calls logoutRemote, which receives onBack.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text(stringResource(R.string.sign_out_title)) },
            text = { Text(stringResource(R.string.sign_out_confirm_body)) },
            confirmButton = { TextButton(onClick = { confirmSignOut = false; store.logoutRemote(onBack) }) { Text(stringResource(R.string.sign_out_action)) } },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

@Composable
fun EditProfileScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    // rememberSaveable keeps the draft name and avatar across configuration changes. They are
    // seeded from the profile only on first composition, so later profile updates do not overwrite
    // edits in progress.
    val nameState = rememberSaveable { mutableStateOf(store.profile.value.displayName) }
    var name by nameState
    val avatarUriState = rememberSaveable { mutableStateOf(store.profile.value.avatarLocalUri) }
    var avatarUri by avatarUriState
    val isSavingState = rememberSaveable { mutableStateOf(false) }
    var isSaving by isSavingState

    // A null uri, such as a cancelled picker, is ignored. A null result from saveAvatar also
    // leaves the previous avatar in place.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) { val saved = store.saveAvatar(uri); if (saved != null) avatarUri = saved } }

    VaskDetailScreen(R.string.edit_profile, onBack = onBack) {
        // The card gets the picker launcher and both state holders, so it shares the same name and
        // avatar state as the text field and save button.
        VaskCard({ VaskSettingsScreensEditProfileScreenClosure1x1(pickMedia, nameState, avatarUriState)(this) })
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.name)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Button(onClick = {
            if (!isSaving) {
                isSaving = true
                // The callback always clears isSaving and publishes errRes to store.localErrorRes.
                // A null errRes means success and leaves the screen; otherwise the user stays with
                // the draft intact.
                store.syncProfileRemote(name, avatarUri) { errRes ->
                    isSaving = false
                    store.localErrorRes.value = errRes
                    if (errRes == null) onBack()
                }
            }
        }, enabled = !isSaving, modifier = Modifier.fillMaxWidth(), content = { VaskSettingsScreensEditProfileScreenClosure1x4(isSavingState)(this) })
    }
}

@Composable
fun AppearanceScreen(store: VaskLocalDataStore, onBack: () -> Unit) =
    VaskDetailScreen(R.string.appearance, onBack = onBack) {
        // Both blocks receive only the store.
        VaskCard({ VaskSettingsScreensAppearanceScreenClosure1x1(store)(this) })
        SettingsSection(R.string.color_scheme, { VaskSettingsScreensAppearanceScreenClosure1x2(store)(this) })
    }

@Composable
fun AppLanguageScreen(onBack: () -> Unit) =
    VaskDetailScreen(R.string.app_language, onBack = onBack) {
        Icon(Icons.Filled.Language, null, tint = VaskColors.secondaryText)
        Text(stringResource(R.string.language_message), color = VaskColors.secondaryText, fontSize = 14.sp, lineHeight = 21.sp)
    }

@Composable
fun InviteScreen(store: VaskLocalDataStore, navigate: (Screen) -> Unit, onBack: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The expiry selection starts at 24 and, like the rest of this screen's state, uses remember,
    // so it resets on configuration change.
    val selectedExpiryState = remember { mutableStateOf(24) }
    var invitations by remember { mutableStateOf<List<com.lorranex.android.data.VaskInvitation>>(emptyList()) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val newCodeState = remember { mutableStateOf<String?>(null) }
    val newCode by newCodeState
    // The token is read once per composition and passed to the cards; loadInvites reads its own
    // fresh token instead.
    val token = store.currentSessionToken()

    // The work runs on a new Thread each call. Without a session token it returns before touching
    // loading or error. Otherwise it clears the error, replaces the whole list on success, or
    // builds a message such as "Invites Error: IOException — timeout". loading is reset after
    // either outcome.
    val loadInvites: () -> Unit = {
        Thread {
            val sessionToken = store.currentSessionToken() ?: return@Thread
            loading = true; error = null
            runCatching { store.invitationRepository.listInvites(sessionToken) }
                .onSuccess { invitations = it }
                .onFailure { t -> error = "Invites Error: ${t.javaClass.simpleName} — ${t.message ?: "unknown"}" }
            loading = false
        }.start()
    }

    // The Unit key makes this load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadInvites() }

    VaskDetailScreen(R.string.invite, onBack = onBack) {
        VaskCard({ VaskSettingsScreensInviteScreenClosure2x1(navigate)(this) })

        // The create card gets loadInvites plus the expiry, loading, error and new-code holders,
        // so it works on the same state this screen reads below.
        VaskCard({ VaskSettingsScreensInviteScreenClosure2x2(token, store, loadInvites, selectedExpiryState, loadingState, errorState, newCodeState)(this) })

        // Show created code
        newCode?.let { code ->
            Spacer(Modifier.height(16.dp))
            // This card appears only while newCode is non-null.
            VaskCard({ VaskSettingsScreensInviteScreenClosure2x3x1(code, context)(this) })
        }

        // The error text shares errorState with the cards, so an error from either the list load
        // or a card shows here.
        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = VaskColors.destructiveRed, fontSize = 13.sp) }

        // Active invites
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.active_invitations), color = VaskColors.secondaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // Status is matched by exact string, so any value other than "active" or "used" is never
        // shown.
        invitations.filter { it.status == "active" }.forEach { inv ->
            VaskCard({ VaskSettingsScreensInviteScreenClosure2x6x1(token, store, inv, loadInvites, errorState)(this) })
            Spacer(Modifier.height(8.dp))
        }
        // This message also shows before the first load completes and after a failed load, since
        // the list is still empty then.
        if (invitations.none { it.status == "active" }) {
            Text(stringResource(R.string.no_active_invitations), color = VaskColors.secondaryText, fontSize = 13.sp)
        }
        val usedInvites = invitations.filter { it.status == "used" }
        // The joined section is omitted entirely when no invitation has status "used".
        if (usedInvites.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.joined_from_invites), color = VaskColors.secondaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            usedInvites.forEach { inv ->
                VaskCard({ VaskSettingsScreensInviteScreenClosure2x8x1(inv)(this) })
                Spacer(Modifier.height(8.dp))
            }
        }

    }
}

@Composable
fun SecurityScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    // Initial key state comes from the store on first composition. A missing fingerprint is stored
    // as an empty string, not null.
    val privateKeyExistsState = remember { mutableStateOf(store.devicePrivateKeyExists()) }
    var privateKeyExists by privateKeyExistsState
    val fingerprintState = remember { mutableStateOf(store.devicePublicKeyFingerprint() ?: "") }
    var fingerprint by fingerprintState
    // Status and last-error are kept as string resource ids, starting at the unknown and none
    // strings.
    val backendStatusResState = remember { mutableStateOf(R.string.unknown) }
    val lastErrorResState = remember { mutableStateOf(R.string.none) }
    val isWorkingState = remember { mutableStateOf(false) }
    val confirmRegenerateState = remember { mutableStateOf(false) }
    var confirmRegenerate by confirmRegenerateState

    // Re-reads the local device key state from the store
    fun refreshLocal() {
        privateKeyExists = store.devicePrivateKeyExists()
        fingerprint = store.devicePublicKeyFingerprint() ?: ""
    }

    VaskDetailScreen(R.string.security, onBack = onBack) {
        SettingsSection(R.string.device_encryption, { VaskSettingsScreensSecurityScreenClosure1x1(privateKeyExistsState, backendStatusResState, fingerprintState)(this) })
        // This section receives every state holder, so it can update the same status, error, key
        // and dialog state that the other sections and the dialog read.
        SettingsSection(R.string.my_device_encryption_status, { VaskSettingsScreensSecurityScreenClosure1x2(store, isWorkingState, backendStatusResState, lastErrorResState, privateKeyExistsState, fingerprintState, confirmRegenerateState)(this) })
        SettingsSection(null, { VaskSettingsScreensSecurityScreenClosure1x3(lastErrorResState)(this) })
    }

    // The confirm button is built from the same holders as the status section, so regenerating can
    // update status, error and key state directly. Cancel only clears the flag.
    if (confirmRegenerate) {
        AlertDialog(
            onDismissRequest = { confirmRegenerate = false },
            title = { Text(stringResource(R.string.regenerate_device_key_title)) },
            text = { Text(stringResource(R.string.regenerate_device_key_body)) },
            confirmButton = { VaskSettingsScreensSecurityScreenClosure3(store, backendStatusResState, lastErrorResState, privateKeyExistsState, fingerprintState, confirmRegenerateState)() },
            dismissButton = {
                TextButton(onClick = { confirmRegenerate = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

@Composable
fun SimpleSettingsDetail(titleRes: Int, bodyRes: Int, icon: ImageVector, onBack: () -> Unit) =
    VaskDetailScreen(titleRes, onBack = onBack) {
        // Title, icon and body are all passed straight to the card content; the title is also used
        // for the screen header.
        VaskCard({ VaskSettingsScreensSimpleSettingsDetailClosure1x1(titleRes, icon, bodyRes)(this) })
    }
