/*
 * Draws the body of a media-generation dialog: a prompt field, chips for kind, provider and
 * quality, and then either a generate action with progress or a preview of the result. Every input
 * and outcome lives in MutableState objects supplied by the caller. The chips and the text field
 * write directly into that state, and the generate buttons hand the same objects to
 * generateVaskMedia. Whether result is null decides which lower section is drawn. While sending is
 * true, an upload of the result is running, and the close, send and regenerate controls are
 * disabled. A successful upload calls onDismiss, and a failed one puts a string-resource message
 * into errorText.
 */
package com.lorranex.android.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors

/**
 * Because it implements the composable function type, an instance can be passed wherever
 * composable content is expected. The state fields are shared with the caller, so writes made here
 * are seen outside the dialog, and outside writes recompose it.
 */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1(
    private val secondaryColor: Color,
    private val primaryColor: Color,
    private val accentColor: Color,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val context: Context,
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val onDismiss: () -> Unit,
    private val generating: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val prompt: MutableState<String>,
    private val kind: MutableState<String>,
    private val provider: MutableState<String>,
    private val quality: MutableState<String>,
    private val errorText: MutableState<String?>,
    private val result: MutableState<VaskGeneratedMedia?>,
    private val progress: MutableFloatState
) : @Composable () -> Unit {

    /**
     * Every state value is read during composition, so a change to any of them, such as progress
     * ticking or result arriving, redraws the affected parts.
     */
    @Composable
    override fun invoke() {
        // imePadding comes before verticalScroll, so the column first shrinks above the soft
        // keyboard and can still scroll when its content is taller than the space that is left.
        Column(
            modifier = Modifier
                .padding(horizontal = 18.dp, vertical = 16.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title takes weight 1f, which pushes the close button to the far right of the
            // header row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(20.dp), tint = accentColor)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.gen_title), modifier = Modifier.weight(1f), color = primaryColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // This close button is disabled during both generation and upload, so the dialog
                // cannot be dismissed in the middle of an operation. Its icon content is a
                // separate closure that is given secondaryColor.
                IconButton(
                    onClick = onDismiss,
                    enabled = !generating.value && !sending.value,
                    content = { VaskImageGenDialogVaskImageGenDialogClosure3x1x1x1x1(secondaryColor)() }
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.gen_prompt_label), color = secondaryColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The prompt is capped at 2000 characters. For example, pasting 2500 characters stores
            // only the first 2000, so the state never holds more than the cap.
            OutlinedTextField(
                value = prompt.value,
                onValueChange = { newValue -> prompt.value = newValue.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = primaryColor, fontSize = 15.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accentColor,
                    unfocusedBorderColor = secondaryColor.copy(alpha = 0.4f),
                    cursorColor = accentColor
                ),
                placeholder = { VaskImageGenDialogVaskImageGenDialogClosure3x1x1x3(secondaryColor)() }
            )
            Spacer(Modifier.height(8.dp))
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.gen_kind), color = secondaryColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every chip receives !generating.value, so selections cannot change
                // mid-generation. Image is always offered, while animation and video appear only
                // when the provider is "other".
                GenChip(stringResource(R.string.gen_kind_image), kind.value == "image", accentColor, !generating.value) { kind.value = "image" }
                if (provider.value == "other") {
                    GenChip(stringResource(R.string.gen_kind_animation), kind.value == "animation", accentColor, !generating.value) { kind.value = "animation" }
                    GenChip(stringResource(R.string.gen_kind_video), kind.value == "video", accentColor, !generating.value) { kind.value = "video" }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.gen_provider), color = secondaryColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Choosing standard forces kind back to image, because the animation and video
                // chips disappear under standard and a hidden non-image kind would otherwise stay
                // selected. For example, other plus video becomes standard plus image.
                GenChip(stringResource(R.string.gen_provider_standard), provider.value == "standard", accentColor, !generating.value) {
                    provider.value = "standard"
                    if (kind.value != "image") kind.value = "image"
                }
                // Choosing other keeps the current kind, since image is still offered under that
                // provider.
                GenChip(stringResource(R.string.gen_provider_other), provider.value == "other", accentColor, !generating.value) {
                    provider.value = "other"
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.gen_quality), color = secondaryColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                GenChip(stringResource(R.string.gen_quality_fast), quality.value == "fast", accentColor, !generating.value) { quality.value = "fast" }
                GenChip(stringResource(R.string.gen_quality_best), quality.value == "best", accentColor, !generating.value) { quality.value = "best" }
            }
            // The value is copied to a local so the smart cast to non-null can be used for the
            // Text call.
            val err = errorText.value
            if (err != null) {
                Spacer(Modifier.height(8.dp))
                Text(err, color = VaskColors.destructiveRed, fontSize = 13.sp)
            }
            Spacer(Modifier.height(14.dp))
            // With no result, the generate or progress section is shown, and with a result the
            // preview and its actions replace it.
            val media = result.value
            if (media == null) {
                if (generating.value) {
                    // Progress is passed as a lambda, so the indicator reads floatValue when it
                    // draws.
                    LinearProgressIndicator(
                        progress = { progress.floatValue },
                        modifier = Modifier.fillMaxWidth(),
                        color = accentColor,
                        trackColor = accentColor.copy(alpha = 0.15f)
                    )
                    Spacer(Modifier.height(8.dp))
                    val stage = progress.floatValue
                    // Подпись стадии выбирается по доле прогресса, процент показывается не выше 90
                    val stageText = stringResource(
                        when {
                            // Worked values: 0.2 shows the request label with 20, 0.5 shows the
                            // generating label with 50, and 0.95 shows the processing label with
                            // 90.
                            stage < 0.35f -> R.string.gen_stage_request
                            stage < 0.7f -> R.string.gen_stage_generating
                            else -> R.string.gen_stage_processing
                        },
                        (stage * 100).toInt().coerceAtMost(90)
                    )
                    Text(stageText, modifier = Modifier.fillMaxWidth(), color = secondaryColor, fontSize = 13.sp, textAlign = TextAlign.Center)
                } else {
                    // The prompt is trimmed before the check, so a prompt of only spaces or
                    // newlines keeps the button disabled.
                    val canGenerate = prompt.value.trim().isNotEmpty()
                    // The keyboard controller and focus manager are passed along with all the
                    // shared state to generateVaskMedia.
                    Button(
                        onClick = { generateVaskMedia(keyboardController, focusManager, generating, context, prompt, errorText, result, store, kind, provider, quality, progress) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canGenerate,
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                    ) { Text(stringResource(R.string.gen_generate)) }
                }
            } else {
                // The preview is a square at full width, clipped to rounded corners. Its
                // background color depends on VaskColors.dark and fills any area the image does
                // not cover.
                AsyncImage(
                    model = media.file,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).background(Color(if (VaskColors.dark) 0xFF1D242E else 0xFFF2F5F9))
                )
                Spacer(Modifier.height(12.dp))
                // The callback is remembered with media among its keys, so a new result rebuilds
                // it and it uploads the current file. sending and errorText are not keys because
                // the same state objects are captured each time.
                val onSend: () -> Unit = remember(store, media, chatId, onDismiss, context) {
                    {
                        // Setting sending before the upload locks the send, regenerate and close
                        // buttons right away. The completion callback clears it again on both
                        // success and failure.
                        sending.value = true
                        // The upload receives the file converted with toUriCompat, its display
                        // name and MIME type, the target chatId and null as the fifth argument.
                        store.uploadAttachment(
                            media.file.toUriCompat(),
                            media.displayName,
                            media.mimeType,
                            chatId,
                            null
                        ) { err ->
                            sending.value = false
                            // A null err means the upload succeeded and the dialog closes.
                            // Otherwise err is resolved with getString as a string resource id and
                            // shown above the preview.
                            if (err == null) {
                                onDismiss()
                            } else {
                                errorText.value = context.getString(err)
                            }
                        }
                    }
                }
                // Disabling send while an upload runs stops a second tap from starting another
                // upload of the same media.
                val canSend = !sending.value
                // The button content closure receives the sending state itself rather than its
                // current value.
                Button(
                    onClick = onSend,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                    content = { VaskImageGenDialogVaskImageGenDialogClosure3x1x1x11(sending)(this) }
                )
                Spacer(Modifier.height(8.dp))
                // The regenerate and close buttons split the row equally with weight 1f each. They
                // share a background color that follows VaskColors.dark.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    val btnBg = if (VaskColors.dark) Color(0xFF27313C) else Color(0xFFE8EDF3)
                    // Regenerate calls generateVaskMedia with the same arguments as the first
                    // generate button, so a new run works on the same shared result and progress
                    // state. Its enabled flag depends only on sending.
                    Button(
                        onClick = { generateVaskMedia(keyboardController, focusManager, generating, context, prompt, errorText, result, store, kind, provider, quality, progress) },
                        modifier = Modifier.weight(1f),
                        enabled = !sending.value,
                        colors = ButtonDefaults.buttonColors(containerColor = btnBg),
                        content = { VaskImageGenDialogVaskImageGenDialogClosure3x1x1x12x2(primaryColor)(this) }
                    )
                    // Unlike the header close button, this one checks only sending, not
                    // generating.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        enabled = !sending.value,
                        colors = ButtonDefaults.buttonColors(containerColor = btnBg),
                        content = { VaskImageGenDialogVaskImageGenDialogClosure3x1x1x12x3(secondaryColor)(this) }
                    )
                }
            }
        }
    }
}
