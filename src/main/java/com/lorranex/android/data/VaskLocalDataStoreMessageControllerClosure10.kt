/*
 * Wraps a VaskLocalDataStore held as Any, casting it on each call, as a three-argument function
 * calling registerChecklistOverride.
 */
package com.lorranex.android.data

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
internal class VaskLocalDataStoreMessageControllerClosure10(private val receiver: Any) : Function3<String, String, Boolean, Unit> {
    override fun invoke(p0: String, p1: String, p2: Boolean) {
        (receiver as VaskLocalDataStore).registerChecklistOverride(p0, p1, p2)
    }
}
