/*
 * Drives onboarding as one composable whose integer step picks the screen: a welcome choice, then
 * either an invite-code check or a login form, account details, a profile screen and finally a
 * permissions screen. All typed values, the step, status labels and the busy flag live in
 * rememberSaveable state that every step reads and writes, so moving between steps keeps what was
 * entered. Local checks and the store's remote calls report through one error slot holding a
 * string resource id. Remote work goes through loginRemote and activateRemote, whose callbacks set
 * that slot and clear the busy flag. PermissionRow draws each row on the permissions screen with
 * an optional coloured status.
 */
package com.lorranex.android.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.loginRemote
import com.lorranex.android.data.saveAvatar
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import java.util.Locale

/**
 * Reads all input from saved state and redraws the matching step whenever step changes. Values 0
 * to 3 have their own branch and any other value shows the permissions screen. The function holds
 * no result of its own: success of a remote call is left to the store, and only the callback's
 * Int? value comes back here.
 */
@Composable
fun VaskOnboardingFlow(store: VaskLocalDataStore) {
    val context = LocalContext.current
    // An Int can be saved by rememberSaveable without a custom Saver. It only changes in the
    // button handlers below.
    var step by rememberSaveable { mutableStateOf(0) }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    var handle by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Decides whether step 1 shows the invite-code form or the login form. The two welcome buttons
    // set it.
    var isRegistering by rememberSaveable { mutableStateOf(false) }
    var displayName by rememberSaveable { mutableStateOf("") }
    var avatarUri by rememberSaveable { mutableStateOf<String?>(null) }
    // One error slot shared by every step, holding a string resource id or null. Local checks and
    // the remote callbacks set it, and it is cleared when a check passes or a request starts.
    var validationRes by rememberSaveable { mutableStateOf<Int?>(null) }
    // Null shows no status label on the row; otherwise the value is R.string.enabled or
    // R.string.denied from the launcher callbacks or the direct checks.
    var microphoneStatusRes by rememberSaveable { mutableStateOf<Int?>(null) }
    var notificationStatusRes by rememberSaveable { mutableStateOf<Int?>(null) }
    // True while a loginRemote or activateRemote call is outstanding. It disables the submit
    // buttons and is set back to false only inside the request callback.
    var isActivating by rememberSaveable { mutableStateOf(false) }
    // A cancelled pick delivers a null uri and changes nothing. A picked image goes to saveAvatar,
    // and avatarUri changes only when that returns a non-null string, so a null result keeps the
    // previous avatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) store.saveAvatar(uri)?.let { avatarUri = it }
    }
    // Both permission launchers are registered during composition and launched only from the
    // buttons on the permissions screen. The user's answer maps straight to a status label.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        microphoneStatusRes = if (granted) R.string.enabled else R.string.denied
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationStatusRes = if (granted) R.string.enabled else R.string.denied
    }

    // The status and navigation bar padding keeps the card clear of the system bars. A further
    // 20dp margin surrounds the centred card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VaskColors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        VaskCard {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each branch draws the full content of one step inside the same card and column,
                // so spacing stays 14dp on every screen.
                when (step) {
                    0 -> {
                        VaskAvatar("Vask", size = 96.dp)
                        Text("Vask", color = VaskColors.primaryText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = stringResource(R.string.private_access),
                            color = VaskColors.secondaryText,
                        )
                        // Both welcome buttons go to step 1; they differ only in the isRegistering
                        // value that picks the form shown there.
                        Button(
                            onClick = {
                                isRegistering = true
                                step = 1
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.create_account)) }
                        TextButton(
                            onClick = {
                                isRegistering = false
                                step = 1
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.i_have_an_account)) }
                    }
                    1 -> {
                        // The same step number serves both paths, so the heading follows
                        // isRegistering rather than the step.
                        Text(
                            if (isRegistering) stringResource(R.string.create_account) else stringResource(R.string.log_in),
                            color = VaskColors.primaryText,
                            fontSize = 25.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (isRegistering) {
                            // Input is uppercased on every keystroke, so typing "ab12cd34ef" is
                            // stored and shown as "AB12CD34EF".
                            OutlinedTextField(
                                value = inviteCode,
                                onValueChange = { inviteCode = it.uppercase() },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.invite_code)) },
                                singleLine = true,
                            )
                            validationRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
                            // Only the trimmed length is checked locally. "AB12-CD34" (9
                            // characters) shows the error, while any 10 or more characters clear
                            // it and open step 2. The code itself is not sent until account
                            // creation.
                            Button(
                                onClick = {
                                    if (inviteCode.trim().length < 10) {
                                        validationRes = R.string.enter_invite_code_error
                                    } else {
                                        validationRes = null
                                        step = 2
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.continue_text)) }
                            // Leaves the registration path for the welcome step with isRegistering
                            // cleared, where the user can choose to log in.
                            TextButton(
                                onClick = {
                                    isRegistering = false
                                    step = 0
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.i_have_an_account)) }
                        } else {
                            // Handle and password share their state with step 2, so switching
                            // between logging in and registering keeps what was typed.
                            OutlinedTextField(
                                value = handle,
                                onValueChange = { handle = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.handle)) },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.password)) },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            )
                            validationRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
                            // Normalises the handle before checking: "  @Alice " trims to
                            // "@Alice", loses the leading @ and lowercases to "alice" (5
                            // characters, past the minimum of 3). The password is checked
                            // untrimmed and needs at least 8 characters.
                            Button(
                                onClick = {
                                    val cleanHandle = handle.trim().removePrefix("@").lowercase()
                                    if (cleanHandle.length < 3) {
                                        validationRes = R.string.enter_handle_error
                                    } else if (password.length < 8) {
                                        validationRes = R.string.enter_password_error
                                    } else if (!isActivating) {
                                        validationRes = null
                                        // Writes the cleaned handle back so the field and any
                                        // later step use the same value the request was sent with.
                                        handle = cleanHandle
                                        // Set before the call. Together with the else-if guard, a
                                        // second click that lands before recomposition disables
                                        // the button sends no second request.
                                        isActivating = true
                                        // The callback's value replaces the error slot, with null
                                        // clearing it, and ends the busy state. This function
                                        // changes no step afterwards.
                                        store.loginRemote(cleanHandle, password) {
                                            validationRes = it
                                            isActivating = false
                                        }
                                    }
                                },
                                enabled = !isActivating,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.log_in)) }
                            // Back returns to step 0 but keeps the typed handle and password in
                            // saved state.
                            TextButton(onClick = { step = 0 }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.back)) }
                        }
                    }
                    // The account step collects handle, password, display name and an optional
                    // photo, then creates the account in one remote call.
                    2 -> {
                        Text(stringResource(R.string.create_account), color = VaskColors.primaryText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        OutlinedTextField(
                            value = handle,
                            onValueChange = { handle = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.handle)) },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.password)) },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        )
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.display_name)) },
                            singleLine = true,
                        )
                        // Falls back to the name "Vask" while the display name is blank, so the
                        // preview always has a name to render.
                        VaskAvatar(displayName.ifBlank { "Vask" }, avatarUri, 72.dp)
                        // Image-only picker; its result flows through the picker callback above
                        // into avatarUri, which this preview then shows.
                        TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text(stringResource(R.string.choose_photo_optional)) }
                        validationRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
                        // Checks run in order and only the first failure is shown: handle (3+
                        // characters after cleaning), password (8+), then a non-blank display
                        // name.
                        Button(
                            onClick = {
                                val cleanHandle = handle.trim().removePrefix("@").lowercase()
                                val cleanName = displayName.trim()
                                if (cleanHandle.length < 3) {
                                    validationRes = R.string.enter_handle_error
                                } else if (password.length < 8) {
                                    validationRes = R.string.enter_password_error
                                } else if (cleanName.isBlank()) {
                                    validationRes = R.string.enter_name_error
                                } else if (!isActivating) {
                                    validationRes = null
                                    handle = cleanHandle
                                    isActivating = true
                                    // The invite code is trimmed and uppercased again at submit
                                    // time, so " ab12cd34ef " is sent as "AB12CD34EF".
                                    store.activateRemote(inviteCode.trim().uppercase(), cleanHandle, password, cleanName, avatarUri) {
                                        validationRes = it
                                        isActivating = false
                                    }
                                }
                            },
                            enabled = !isActivating,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.create_account)) }
                        // Going back keeps isRegistering true, so step 1 shows the invite-code
                        // form with the code still filled in.
                        TextButton(onClick = { step = 1 }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.back)) }
                    }
                    // The profile step saves the trimmed name and current avatar through
                    // updateProfile and moves to step 4 without any remote call.
                    3 -> {
                        Text(stringResource(R.string.set_up_profile), color = VaskColors.primaryText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        VaskAvatar(displayName.ifBlank { "Vask" }, avatarUri, 96.dp)
                        TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text(stringResource(R.string.choose_photo)) }
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.display_name)) },
                            singleLine = true,
                        )
                        validationRes?.let { Text(stringResource(it), color = VaskColors.destructiveRed, fontSize = 13.sp) }
                        Button(
                            onClick = {
                                val cleanName = displayName.trim()
                                if (cleanName.isBlank()) {
                                    validationRes = R.string.enter_name_error
                                } else {
                                    validationRes = null
                                    // Stores the trimmed name so the avatar preview and later
                                    // activation use the same text that was saved.
                                    displayName = cleanName
                                    store.updateProfile(cleanName, avatarUri)
                                    step = 4
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.continue_text)) }
                    }
                    else -> {
                        // The permissions screen; its grants are optional, and Continue works with
                        // any status.
                        Text(stringResource(R.string.enable_vask_features), color = VaskColors.primaryText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        PermissionRow(Icons.Filled.Mic, R.string.microphone, R.string.voice_messages_and_calls, microphoneStatusRes)
                        PermissionRow(Icons.Filled.Notifications, R.string.notifications, R.string.messages_and_incoming_calls, notificationStatusRes)
                        // The photos row always gets a null status, so it never shows a label.
                        // Images are chosen through the photo picker launched on earlier steps.
                        PermissionRow(Icons.Filled.Photo, R.string.photos_and_files, R.string.only_when_you_choose, null)
                        Button(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    microphoneStatusRes = R.string.enabled
                                } else {
                                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.allow_microphone)) }
                        Button(
                            onClick = {
                                // Notifications need a runtime permission only from Android 13 on
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                        notificationStatusRes = R.string.enabled
                                    } else {
                                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                } else {
                                    // On these older versions the label is set to enabled without
                                    // any request.
                                    notificationStatusRes = R.string.enabled
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.allow_notifications)) }
                        // Sends activateRemote whether the permission labels are null, enabled or
                        // denied. The same busy flag and guard as the other submits prevent
                        // overlapping requests.
                        Button(
                            onClick = {
                                if (!isActivating) {
                                    isActivating = true
                                    validationRes = null
                                    // Passes the saved fields as they stand. The callback result
                                    // becomes the error text, and clearing the busy flag
                                    // re-enables the button.
                                    store.activateRemote(inviteCode, handle, password, displayName, avatarUri) {
                                        validationRes = it
                                        isActivating = false
                                    }
                                }
                            },
                            enabled = !isActivating,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.continue_text)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one permission line: an avatar built from the title with the icon, the title and detail
 * text taking the remaining width, and an optional trailing status.
 */
@Composable
fun PermissionRow(icon: ImageVector, titleRes: Int, detailRes: Int, statusRes: Int?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        VaskAvatar(stringResource(titleRes), icon = icon, size = 42.dp)
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(titleRes), color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold)
            Text(stringResource(detailRes), color = VaskColors.secondaryText, fontSize = 13.sp)
        }
        // The status label is red only for R.string.denied and accent blue for any other id. A
        // null status draws nothing.
        statusRes?.let { Text(stringResource(it), color = if (it == R.string.denied) VaskColors.destructiveRed else VaskColors.accentBlue, fontSize = 13.sp) }
    }
}
