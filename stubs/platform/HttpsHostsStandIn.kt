/*
 * A stand-in for the names of the outside hosts the app calls at fixed https addresses (lrclib.net,
 * YouTube's oEmbed, Yandex Disk's public API, the game hosts): a JVM-wide URL handler for https,
 * installed once, sends the URLs of a host given to redirect() to a loopback base, and every other
 * https URL keeps Java's own handler. The table is kept in system properties, since the handler
 * outlives the class loaders of Robolectric's sandboxes. The app's URLs stay as they are.
 */
package stubs.platform

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object HttpsHostsStandIn {
    private const val PREFIX = "vask.https.redirect."
    private const val INSTALLED = "vask.https.redirects"

    /** Sends https://<host or one of its subdomains><file> to <base><file>; a null base ends that. */
    @Synchronized
    fun redirect(host: String, base: String?) {
        install()
        if (base == null) System.clearProperty(PREFIX + host) else System.setProperty(PREFIX + host, base.trimEnd('/'))
    }

    private fun install() {
        if (System.getProperty(INSTALLED) != null) return
        // A URL made before the factory keeps Java's own https handler; the others are resolved against it.
        val java = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun getDefaultPort() = 443

                override fun openConnection(u: URL): URLConnection = openConnection(u, null)

                override fun openConnection(u: URL, proxy: Proxy?): URLConnection {
                    val host = System.getProperties().stringPropertyNames().filter { it.startsWith(PREFIX) }
                        .map { it.removePrefix(PREFIX) }.firstOrNull { u.host == it || u.host.endsWith(".$it") }
                    val base = host?.let { System.getProperty(PREFIX + it) }
                    // A redirected URL opens over plain http, so its connection is no
                    // HttpsURLConnection and no TLS takes place, unlike at the real host.
                    val target = if (base != null) URL(base + u.file) else URL(java, u.toString())
                    return if (proxy == null) target.openConnection() else target.openConnection(proxy)
                }
            }
        }
        System.setProperty(INSTALLED, "true")
    }
}
