/*
 * Shows an app-update prompt driven by the observable state in VaskAppUpdate. VaskUpdateGate
 * checks for updates when it enters composition and every 15 minutes after that. It then draws
 * nothing, a full-screen blocking gate when the update is required, or a dismissible top banner
 * when one is only available. Both variants share UpdateButton, which reads the same state to show
 * progress, disable itself while downloading and start the update through the host Activity. The
 * banner's dismissal lives only in remembered composition state, so it resets whenever the gate
 * leaves composition.
 */
package com.lorranex.android.update

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Глобальная обработка обновлений; внутренний поллер периодически проверяет
 * наличие новой версии.
 *
 * - required → полноэкранный гейт, пользователь не может продолжить;
 * - optional → неблокирующая плашка сверху, закрываемая.
 */
@Composable
fun VaskUpdateGate() {
    val context = LocalContext.current
    // Null when the context is not an Activity; UpdateButton then stays disabled and its click
    // does nothing.
    val activity = context as? Activity
    val info by VaskAppUpdate.state
    // Read once through remember, so every comparison below uses this cached code and it is not
    // refreshed while the gate stays composed.
    val current = remember { VaskAppUpdate.currentVersionCode(context) }
    // Only hides the optional banner; the check below ignores it once required(current) is true,
    // so a required update still shows after a dismissal.
    var dismissed by remember { mutableStateOf(false) }

    // Проверка обновлений при входе + поллер, чтобы ловить версию с
    // сервера, пока пользователь использует приложение.
    LaunchedEffect(Unit) {
        // With the Unit key this runs once per entry into composition. The loop stops when leaving
        // composition cancels the effect, because delay throws on cancellation and isActive turns
        // false.
        VaskAppUpdate.check(context, true)
        while (isActive) {
            // 15 × 60,000 ms = 900,000 ms, so the state is checked again every 15 minutes.
            delay(15 * 60_000L)
            VaskAppUpdate.check(context, true)
        }
    }

    // Either available or required is enough to go on; when neither holds, nothing is drawn.
    if (!info.available(current) && !info.required(current)) return
    if (dismissed && !info.required(current)) return

    val locale = Locale.getDefault()
    // Only the "ru" language code selects messageRu; every other locale falls back to messageEn.
    val message = if (locale.language == "ru") info.messageRu else info.messageEn

    if (info.required(current)) {
        // Полноэкранный гейт поверх всего: закрыть/обойти нельзя.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(VaskColors.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.update_required_title),
                    color = VaskColors.primaryText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                // The formatted version line is used when the message is null, empty or only
                // whitespace. For example, latestCode 42 and current 40 fill its two format
                // arguments.
                Text(
                    message?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.update_version_line, info.latestCode, current),
                    color = VaskColors.secondaryText,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(24.dp))
                UpdateButton(activity)
            }
        }
        // Returning here keeps the optional banner below from being drawn on top of the gate.
        return
    }

    // Опциональное обновление — плашка сверху, над контентом, не блокирует.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(VaskColors.cardBackground)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the text all remaining width, which pushes the button and the
            // dismiss action to the row's end.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(R.string.update_available_title),
                    color = VaskColors.primaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    message?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.update_version_line, info.latestCode, current),
                    color = VaskColors.secondaryText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            UpdateButton(activity, compact = true)
            // The dismiss action is hidden while a check is running.
            if (!info.checking) {
                TextButton(onClick = { dismissed = true }) {
                    Text(stringResource(R.string.update_dismiss), color = VaskColors.secondaryText)
                }
            }
        }
    }
}

@Composable
private fun UpdateButton(activity: Activity?, compact: Boolean = false) {
    val info by VaskAppUpdate.state
    // busy covers both checking and downloading, but the button is disabled only while
    // downloading. During a check it shows the spinner and can still be clicked.
    val busy = info.checking || info.downloading
    Button(
        onClick = { activity?.let { VaskAppUpdate.startUpdate(it) } },
        enabled = activity != null && !info.downloading,
        colors = ButtonDefaults.buttonColors(containerColor = VaskColors.accentBlue),
        shape = RoundedCornerShape(12.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.height(16.dp),
                strokeWidth = 2.dp,
                color = androidx.compose.ui.graphics.Color.White,
            )
            // The downloading label appears only during a download; a check shows the spinner
            // alone.
            if (info.downloading) {
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.update_downloading), fontWeight = FontWeight.SemiBold)
            }
        } else {
            Text(
                stringResource(R.string.update_action),
                fontWeight = FontWeight.SemiBold,
                fontSize = if (compact) 13.sp else 15.sp,
            )
        }
    }
    // The error line appears only under the full-size gate button; the compact banner button never
    // shows it.
    if (info.error != null && !compact) {
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.update_failed), color = VaskColors.secondaryText, fontSize = 12.sp)
    }
}
