/*
 * A stand-in for the route to the game hosts (*.games-host.example) for sockets that java.net.URL's
 * handler does not see (the app's OkHttp web socket to wss://<host>/ws): these names do not resolve on
 * this machine and their certificate is not to be had. While started, a JVM default ProxySelector
 * sends only those hosts to a small CONNECT proxy on loopback, which answers the tunnel with TLS under
 * a certificate for *.games-host.example made at start by the JDK's keytool, and relays the plain
 * bytes to the game host stand-in's port. The JVM trusts that certificate (javax.net.ssl.trustStore
 * points at a store with it and the certificates the JVM trusted before). stop() puts the previous
 * selector and trust store settings back.
 */
package stubs.games

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

class GameHostsTlsStandIn(private val domain: String, private val targetPort: Int) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val sockets = Collections.synchronizedSet(HashSet<Socket>())
    private var server: ServerSocket? = null
    private var dir: File? = null
    private var previousSelector: ProxySelector? = null
    private val previousProperties = HashMap<String, String?>()

    private fun ours(host: String?) = host != null && (host == domain || host.endsWith(".$domain"))

    fun start() {
        val dir = Files.createTempDirectory("game-hosts-tls").toFile().also { dir = it }
        val keys = File(dir, "host.p12")
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "host",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=*.$domain",
            "-ext", "SAN=dns:*.$domain,dns:$domain", "-keystore", keys.path, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.bufferedReader().readText()
        check(keytool.waitFor() == 0) { "keytool: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }

        // The trust store: what the JVM trusts now, and this certificate.
        val trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trusted.forEachIndexed { i, certificate -> trust.setCertificateEntry("ca$i", certificate) }
        trust.setCertificateEntry("game-hosts", keyStore.getCertificate("host"))
        val trustFile = File(dir, "trust.p12").apply { outputStream().use { trust.store(it, PASSWORD.toCharArray()) } }
        setProperty("javax.net.ssl.trustStore", trustFile.path)
        setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        setProperty("javax.net.ssl.trustStorePassword", PASSWORD)

        val server = ServerSocket(0, 50, loopback).also { server = it }
        thread(isDaemon = true, name = "game-hosts-proxy") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { tunnel(client, tls) }
            }
        }
        val previous = ProxySelector.getDefault().also { previousSelector = it }
        val proxy = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(loopback, server.localPort)))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = if (ours(uri.host)) proxy else previous?.select(uri) ?: listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {
                if (!ours(uri.host)) previous?.connectFailed(uri, address, e)
            }
        })
    }

    fun stop() {
        if (server == null) return
        ProxySelector.setDefault(previousSelector)
        previousProperties.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        previousProperties.clear()
        server?.close()
        server = null
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } } }
        dir?.deleteRecursively()
    }

    private fun setProperty(name: String, value: String) {
        if (name !in previousProperties) previousProperties[name] = System.getProperty(name)
        System.setProperty(name, value)
    }

    /** Reads one CONNECT request; for a game host, answers 200, takes TLS and relays to the target port. */
    private fun tunnel(client: Socket, tls: SSLContext) {
        sockets += client
        try {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val b = input.read()
                if (b < 0) return
                head.append(b.toChar())
            }
            val request = head.lineSequence().first().split(' ')
            // Only the host is kept, so every tunnel reaches targetPort whatever port the CONNECT
            // names, while a real route would reach the port asked for.
            val host = request.getOrNull(1)?.substringBeforeLast(':')
            // Any request but a CONNECT to a game host gets 403 and the socket is closed, because
            // this proxy routes nothing else.
            if (request[0] != "CONNECT" || !ours(host)) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val secure = (tls.socketFactory.createSocket(client, host, client.port, true) as SSLSocket).apply { useClientMode = false }
            val target = Socket(loopback, targetPort).also { sockets += it }
            thread(isDaemon = true) {
                runCatching { secure.inputStream.copyTo(target.getOutputStream()) }
                runCatching { target.shutdownOutput() }
            }
            runCatching { target.getInputStream().copyTo(secure.outputStream) }
            runCatching { secure.close() }
            runCatching { target.close() }
            sockets -= target
        } finally {
            runCatching { client.close() }
            sockets -= client
        }
    }

    private companion object {
        const val PASSWORD = "changeit"
    }
}
