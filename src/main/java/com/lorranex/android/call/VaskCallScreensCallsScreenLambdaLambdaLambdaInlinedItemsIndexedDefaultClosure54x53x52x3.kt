package com.lorranex.android.call

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorranex.android.R
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.Screen

/**
 * Row content for an indexed lazy list: picks the card for the history entry at the given index.
 * `items` and `historyItems` are separate lists, so the trailing spacer depends on both having the
 * same size.
 */
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
class VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x3(
    private val items: List<CallsHistoryItem>,
    private val currentUserId: String,
    private val contactsByUserId: Map<String, VaskContact>,
    private val historyItems: List<CallsHistoryItem>,
    private val store: VaskLocalDataStore,
    private val navigate: (Screen) -> Unit,
    private val callBackContactDelegate: MutableState<Triple<String, String, Boolean>?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if `index` falls outside `items`, so the list must cover every index the lazy
        // list hands in.
        val item = items[index]
        when (item) {
            is CallsHistoryItem.Room -> {
                VaskCallHistoryCard {
                    VaskCallScreensCallsScreenClosure2x1x1x7x1(
                        item,
                        contactsByUserId,
                        currentUserId,
                        store
                    )(this)
                }
            }

            is CallsHistoryItem.Direct -> {
                val call = item.call
                val otherUserId = call.remoteUserId(currentUserId)
                // Null when the other participant is not among the contacts; the card then
                // receives no contact.
                val contact = contactsByUserId[otherUserId]
                // Prefer the saved contact name, then the name carried by the call
                val peerName =
                    contact?.displayName?.takeIf { displayName -> displayName.isNotBlank() }
                        ?: call.remoteDisplayName(currentUserId)
                            .ifBlank { stringResource(R.string.unknown) }
                VaskCallHistoryCard {
                    VaskCallScreensCallsScreenClosure2x1x1x7x2(
                        call,
                        currentUserId,
                        contact,
                        peerName,
                        navigate,
                        callBackContactDelegate
                    )(this)
                }
            }
        }
        // The spacer follows only the final entry of `historyItems`; if that list is empty,
        // `lastIndex` is -1 and no row gets it.
        if (index == historyItems.lastIndex) {
            Spacer(Modifier.height(18.dp))
        }
    }

}
