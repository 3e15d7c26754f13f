package com.lorranex.android.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.ui.Screen

/**
 * Row body for a single call; actions that need a contact do nothing when contact is null.
 */
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallScreensCallsScreenClosure2x1x1x7x2(
    private val call: VaskVoiceCall,
    private val currentUserId: String?,
    private val contact: VaskContact?,
    private val displayName: String,
    private val navigate: (Screen) -> Unit,
    private val callBackContact: MutableState<Triple<String, String, Boolean>?>,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // The avatar is null when there is no contact, as is the local uri itself.
        CallHistoryRow(call, currentUserId, contact?.avatarLocalUri, displayName, {
            val c = contact
            if (c != null) {
                navigate(Screen.ContactDetail(c.id))
            }
        }, {
            val c = contact
            if (c != null) {
                // Setting this triple (contact id, name, video flag) is what requests a call back;
                // same video mode as the original call.
                callBackContact.value = Triple(c.id, displayName, call.isVideo)
            }
        })
    }
}
