/*
 * A plain stand-in for a Sonos speaker (a device, not rebuilt): the UPnP description at
 * /description.xml and the SOAP controls the app sends, AVTransport (SetAVTransportURI, Play, Pause,
 * GetTransportInfo) and RenderingControl (SetVolume, GetVolume). Play fetches the URI it was given,
 * as a speaker would, and keeps what it read. It listens on port 1400, the speaker port the app
 * uses, of a loopback address of its own ([host], so that runs beside this one hold others); the app
 * reaches it through its own last-known-speaker setting (vask-local-settings: sonos.lastIp = [host])
 * when SSDP finds nothing.
 */
package stubs.outside

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlin.random.Random

class SonosSpeakerStandIn(val name: String, port: Int = 1400) {
    @Volatile var uri: String? = null
    @Volatile var state = "STOPPED"
    @Volatile var volume = 20
    /** The bytes read from the URI when playback started. */
    @Volatile var received = ByteArray(0)
    private val server = generateSequence { randomLoopbackHost() }
        .firstNotNullOf { runCatching { HttpServer.create(InetSocketAddress(it, port), 0) }.getOrNull() }
    val host: String = server.address.address.hostAddress

    init {
        // The description is served at /description.xml, while a Sonos speaker serves its own at
        // /xml/device_description.xml.
        server.createContext("/description.xml") { exchange -> exchange.use { reply(it, description()) } }
        server.createContext("/MediaRenderer/") { exchange ->
            exchange.use {
                val action = it.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
                val request = it.requestBody.readBytes().toString(Charsets.UTF_8)
                fun arg(tag: String) = Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(request)?.groupValues?.get(1)
                // The InstanceID, Speed and Channel arguments are ignored. Play reads the whole
                // URI before it answers, where a speaker answers at once and streams it. Stop and
                // every other action get a fault, though AVTransport defines Stop.
                // GetTransportInfo leaves out the CurrentSpeed that AVTransport returns.
                val out = when (action) {
                    "SetAVTransportURI" -> { uri = arg("CurrentURI")?.xmlUnescaped(); state = "STOPPED"; "" }
                    "Play" -> { received = fetch(uri ?: return@use reply(it, fault(), 500)); state = "PLAYING"; "" }
                    "Pause" -> { state = "PAUSED_PLAYBACK"; "" }
                    "GetTransportInfo" -> "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>"
                    "SetVolume" -> { volume = arg("DesiredVolume")?.toIntOrNull()?.coerceIn(0, 100) ?: return@use reply(it, fault(), 500); "" }
                    "GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
                    else -> return@use reply(it, fault(), 500)
                }
                reply(it, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                    "<u:${action}Response>$out</u:${action}Response></s:Body></s:Envelope>")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun fetch(uri: String): ByteArray {
        val connection = URL(uri).openConnection() as HttpURLConnection
        return try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }
    }

    private fun description() = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
        "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>$name</friendlyName>" +
        "<modelName>Stand-in speaker</modelName><UDN>uuid:RINCON_${name.hashCode().toUInt()}01400</UDN><deviceList><device><serviceList>" +
        "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/MediaRenderer/AVTransport/Control</controlURL></service>" +
        "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/MediaRenderer/RenderingControl/Control</controlURL></service>" +
        "</serviceList></device></deviceList></device></root>"

    /**
     * The fault has no detail with a UPnPError errorCode, which UPnP control faults carry.
     */
    private fun fault() = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>" +
        "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>"

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, xml: String, status: Int = 200) {
        val bytes = xml.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun String.xmlUnescaped() = replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
}

/** A random 127/8 address, so that servers of runs beside each other bind addresses of their own. */
fun randomLoopbackHost(): String = "127.${Random.nextInt(1, 255)}.${Random.nextInt(256)}.${Random.nextInt(1, 255)}"
