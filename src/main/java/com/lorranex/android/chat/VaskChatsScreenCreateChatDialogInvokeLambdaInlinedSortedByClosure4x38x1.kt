/*
 * Orders contacts by displayName in ascending natural order through compareValues.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskContact

class VaskChatsScreenCreateChatDialogInvokeLambdaInlinedSortedByClosure4x38x1 : Comparator<VaskContact> {
    override fun compare(a: VaskContact, b: VaskContact): Int {
        return compareValues(a.displayName, b.displayName)
    }
}
