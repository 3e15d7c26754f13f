/*
 * Builds the two checklist dialogs: one to compose or edit a checklist, one to view and tick a
 * posted one. The composer keeps its title, pending entry text and entry list in remembered state
 * and hands them all to a content object that renders the fields. addDraftItem applies the length
 * and count limits when pending text becomes an entry. The viewer holds no state: every toggle
 * leaves through its callback, so the ticks shown come only from the items the caller passes back
 * in.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorranex.android.R
import com.lorranex.android.data.VaskChecklistItem
import com.lorranex.android.ui.VaskColors
import java.util.UUID

/**
 * Adds the draft as a new unchecked entry when it is not blank and the list holds fewer than 50
 * entries, then lets the caller clear the field.
 */
internal fun addDraftItem(draft: String, items: SnapshotStateList<VaskChecklistItem>, onAdded: () -> Unit) {
    // Trimming first makes whitespace-only drafts count as empty, and stored text never starts or
    // ends with spaces.
    val text = draft.trim()
    // At the cap nothing is added and onAdded is not called, so with 50 entries a new draft stays
    // in the field.
    if (text.isEmpty() || items.size >= 50) return
    // A random UUID gives each entry its own id for list keys; a 600-character draft keeps only
    // its first 500 characters.
    items.add(VaskChecklistItem(id = UUID.randomUUID().toString(), text = text.take(500)))
    // Runs only after a successful add, so the caller clears the field only when the draft was
    // used.
    onAdded()
}

/**
 * Dialog to write a new checklist, or to edit one when [initialItems] are given: a title, up to 50
 * entries, and a publish button that hands the trimmed title and the entries to [onPublish].
 * It cannot be closed while [publishing].
 */
@Composable
fun VaskChecklistCreateDialog(
    publishing: Boolean,
    onDismiss: () -> Unit,
    onPublish: (String, List<VaskChecklistItem>) -> Unit,
    initialTitle: String = "",
    initialItems: List<VaskChecklistItem> = emptyList(),
) {
    // Filled from initialItems once, on first composition; later changes to initialItems are not
    // picked up.
    val items = remember { mutableStateListOf<VaskChecklistItem>().apply { addAll(initialItems) } }
    val listState = rememberLazyListState()
    // Title starts from initialTitle and the pending entry text starts empty; both keep their
    // values across recompositions.
    val titleState = remember { mutableStateOf(initialTitle) }
    val draftState = remember { mutableStateOf("") }
    // Back and outside taps do nothing while publishing, so the dialog cannot vanish mid-send.
    Dialog(onDismissRequest = { if (!publishing) onDismiss() }) {
        Surface(shape = RoundedCornerShape(22.dp), color = VaskColors.cardBackground) {
            // The submit label reads save when initialItems is not empty and send otherwise, so
            // editing a checklist with no entries shows send.
            VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1(
                primaryColor = VaskColors.primaryText,
                secondaryColor = VaskColors.secondaryText,
                accentColor = VaskColors.accentBlue,
                items = items,
                listState = listState,
                initialItems = initialItems,
                onDismiss = onDismiss,
                publishing = publishing,
                titleState = titleState,
                draftState = draftState,
                onPublish = onPublish,
                submitTitleRes = if (initialItems.isNotEmpty()) R.string.save else R.string.send,
            ).invoke()
        }
    }
}

/**
 * A checklist message opened full size: its title, how many entries are done, and the entries;
 * tapping one toggles it through [onToggleItem]. [onEdit], when given, offers editing.
 */
@Composable
fun VaskChecklistDialog(
    title: String?,
    items: List<VaskChecklistItem>,
    onToggleItem: (VaskChecklistItem, Boolean) -> Unit,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)? = null,
) {
    // Theme colours are read once and passed to the header, the count and every entry row.
    val primary = VaskColors.primaryText
    val secondary = VaskColors.secondaryText
    val accent = VaskColors.accentBlue
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(22.dp), color = VaskColors.cardBackground) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.List, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    // A null or blank title falls back to the generic new-checklist string.
                    Text(
                        title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.checklist_new),
                        color = primary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = secondary)
                    }
                }
                // Counts done entries against all of them; three entries with one checked pass 1
                // and 3 to the format string.
                Text(
                    stringResource(R.string.checklist_count, items.count { it.checked }, items.size),
                    color = secondary,
                    fontSize = 12.sp,
                )
                // With no entries the list is skipped, leaving only the header and the count.
                if (items.isNotEmpty()) {
                    // Capped at 380 dp tall, so a long list scrolls inside the dialog instead of
                    // stretching it.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                        // Rows are keyed by entry id; a duplicate id would make the lazy list
                        // throw.
                        items(items.size, key = { items[it].id }) { index ->
                            VaskChecklistDialogVaskChecklistDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure5x1x18x17x16x4(
                                items,
                                onToggleItem,
                                items,
                                secondary,
                                accent,
                                primary,
                            )(this, index)
                        }
                    }
                }
                // The edit button appears only when a callback is given, right-aligned below the
                // entries.
                if (onEdit != null) {
                    TextButton(onClick = onEdit, modifier = Modifier.align(Alignment.End)) {
                        Text(stringResource(R.string.checklist_edit), color = accent)
                    }
                }
            }
        }
    }
}
