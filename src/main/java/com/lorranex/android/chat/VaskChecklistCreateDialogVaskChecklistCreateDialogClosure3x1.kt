/*
 * Renders the body of a dialog for creating or editing a checklist: a header, a title field, an
 * entry field with an add button, a counter, the entry list and the cancel and create buttons. The
 * class implements a composable function type, so an instance can be passed wherever a content
 * lambda is expected, and each recomposition reruns invoke. It keeps no state of its own. Title,
 * draft text, entries and scroll position live in the state objects passed in, so they survive
 * recomposition and the caller sees every edit. The publishing flag locks the close, cancel and
 * create buttons while onPublish is in progress.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskChecklistItem
import com.lorranex.android.ui.VaskColors

/**
 * Inhalt des Checklist-Erstelldialogs: Titel + Einträge + Anlegen.
 */
internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1(
    private val primaryColor: Color,
    private val secondaryColor: Color,
    private val accentColor: Color,
    private val items: SnapshotStateList<VaskChecklistItem>,
    private val listState: LazyListState,
    private val initialItems: List<VaskChecklistItem>,
    private val onDismiss: () -> Unit,
    private val publishing: Boolean,
    private val titleState: MutableState<String>,
    private val draftState: MutableState<String>,
    private val onPublish: (String, List<VaskChecklistItem>) -> Unit,
    private val submitTitleRes: Int,
) : @Composable () -> Unit {
    /**
     * Reads titleState, draftState, items and publishing, so Compose recomposes this body whenever
     * any of them changes.
     */
    @Composable
    override fun invoke() {
        // imePadding keeps the fields and buttons above the soft keyboard while typing.
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 18.dp, vertical = 16.dp)
                    .imePadding(),
        ) {
            // The header row holds an icon, the heading text and a close button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.List,
                    contentDescription = null,
                    tint = accentColor,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                // The heading switches on initialItems rather than on the live items list. Opening
                // with existing entries shows checklist_edit, and that heading stays even if every
                // entry is removed later. With no initial entries it shows checklist_new.
                Text(
                    text =
                        stringResource(
                            if (initialItems.isNotEmpty()) R.string.checklist_edit else R.string.checklist_new,
                        ),
                    color = primaryColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The close button calls the same onDismiss as the cancel button and is disabled
                // while publishing, so the dialog cannot be dropped mid-publish.
                IconButton(
                    onClick = onDismiss,
                    enabled = !publishing,
                    content = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x1x1(secondaryColor)() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // Title input, capped at 200 characters by take(200). Pasting 250 characters keeps the
            // first 200 and silently drops the rest.
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = primaryColor, fontSize = 15.sp),
                placeholder = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x3(secondaryColor)() },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        cursorColor = accentColor,
                        focusedBorderColor = accentColor,
                        unfocusedBorderColor = secondaryColor.copy(alpha = 0.4f),
                    ),
            )
            Spacer(Modifier.height(10.dp))

            // Entry input row: typing fills draftState, and adding hands it to addDraftItem.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The draft is capped at 500 characters. The keyboard's Done action makes the same
                // addDraftItem call as the add button, passing the draft text, the entry list and
                // a callback that resets the draft to an empty string.
                OutlinedTextField(
                    value = draftState.value,
                    onValueChange = { draftState.value = it.take(500) },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = primaryColor, fontSize = 15.sp),
                    placeholder = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x4x3(secondaryColor)() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions =
                        KeyboardActions(onDone = { addDraftItem(draftState.value, items) { draftState.value = "" } }),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            cursorColor = accentColor,
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = secondaryColor.copy(alpha = 0.4f),
                        ),
                )
                Spacer(Modifier.width(8.dp))
                // Enabled only when the trimmed draft has text and fewer than 50 entries exist. A
                // draft of three spaces trims to empty and disables it. At 49 entries the button
                // is still enabled, and at 50 it is not.
                Button(
                    onClick = { addDraftItem(draftState.value, items) { draftState.value = "" } },
                    enabled = draftState.value.trim().isNotEmpty() && items.size < 50,
                    modifier = Modifier.padding(top = 4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
            Spacer(Modifier.height(4.dp))
            // The counter is formatted with the current size and the fixed limit of 50. With 3
            // entries the arguments are 3 and 50.
            Text(
                text = stringResource(R.string.checklist_count, items.size, 50),
                color = secondaryColor,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))

            // The list is only composed when there is at least one entry, so an empty checklist
            // takes no vertical space.
            if (items.isNotEmpty()) {
                // The fixed 200dp height lets the list scroll inside the dialog instead of growing
                // it. The externally held listState keeps the scroll position across
                // recompositions.
                LazyColumn(
                    modifier = Modifier.height(200.dp),
                    state = listState,
                ) {
                    // Jeder Eintrag wird über seine id als Schlüssel geführt.
                    items(
                        items.size,
                        key =
                            VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x2(
                                { item: VaskChecklistItem -> item.id },
                                items,
                            ),
                        contentType =
                            VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x3(
                                VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x1,
                                items,
                            ),
                        itemContent = {
                            VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x4(
                                items,
                                primaryColor,
                                items,
                                secondaryColor,
                            )(this, it)
                        },
                    )
                }
                // The gap below the list exists only together with the list.
                Spacer(Modifier.height(8.dp))
            }

            // The action buttons are aligned to the end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // The cancel button also calls onDismiss and is locked while publishing. Its
                // background colour depends on VaskColors.dark.
                Button(
                    onClick = onDismiss,
                    enabled = !publishing,
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color(if (VaskColors.dark) 0xFF27313C else 0xFFE8EDF3),
                        ),
                    content = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x6x1(secondaryColor)(this) },
                )
                Spacer(Modifier.width(10.dp))
                // Creating needs at least one entry and no publish in progress. An empty title
                // does not block it.
                val canCreate = !publishing && items.isNotEmpty()
                // The title is trimmed before publishing, so "  Groceries " becomes "Groceries".
                // toList hands over a new plain list rather than the live SnapshotStateList, so
                // later edits to items do not change the list already passed to onPublish. The
                // button content is built from publishing and submitTitleRes.
                Button(
                    onClick = { onPublish(titleState.value.trim(), items.toList()) },
                    enabled = canCreate,
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                    content = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x6x3(publishing, submitTitleRes)(this) },
                )
            }
        }
    }
}
