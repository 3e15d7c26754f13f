/*
 * Back navigation: pops the top screen, leaving the last entry in place.
 */
package com.lorranex.android.contacts

import com.lorranex.android.ui.Screen

/** Leaves the top screen of the back stack; the root entry is never removed. */
fun popBackStack(stack: MutableList<Screen>) {
    if (stack.size > 1) stack.removeAt(stack.lastIndex)
}
