/*
 * A key function that returns null for every item it receives.
 */
package com.lorranex.android.media

internal object NamedListNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
