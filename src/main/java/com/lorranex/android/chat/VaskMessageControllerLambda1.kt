package com.lorranex.android.chat

/** Lookup that yields no value for any input. */
internal object VaskMessageControllerClosure : (String) -> Nothing? {
    /**
     * Always returns null, whatever string it is given.
     */
    override fun invoke(it: String): Nothing? = null
}
