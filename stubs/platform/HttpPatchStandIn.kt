// Stand-in for a trait of Android's own HttpURLConnection: it sends PATCH requests, which the JDK's
// refuses. Robolectric runs the app's HTTP code on the JDK's connection, so tests and runs add PATCH
// to its list of methods once, with HttpPatchStandIn.install().
package stubs.platform

import java.net.HttpURLConnection

object HttpPatchStandIn {
    @Suppress("UNCHECKED_CAST")
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        // With PATCH in the JDK's static list, setRequestMethod("PATCH") no longer throws
        // ProtocolException.
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }
}
