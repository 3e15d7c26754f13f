/*
 * Finds UPnP media speakers on the local network and drives them over SOAP. discover runs an SSDP
 * multicast search first. If that finds nothing it probes the IP remembered in shared preferences,
 * and if that also fails it sweeps the Wi-Fi /24 subnet. Every candidate goes through
 * fetchDescription, which parses the device description XML into a SonosSpeaker carrying absolute
 * control URLs. The control methods post SOAP envelopes to those URLs. The only state kept between
 * calls is the remembered IP, which discover both reads and writes under one preference key.
 */
package com.lorranex.android.media

import android.content.Context
import android.util.Log
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.URL

object SonosClient {
    /**
     * Each of these strings is used both as the SOAP body namespace and as the SOAPACTION prefix;
     * soap also compares against RC to choose the endpoint URL.
     */
    private const val AV = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"

    /**
     * Blocks the calling thread for several seconds because of sleeps, socket waits and possibly
     * the full sweep, and returns an empty list when nothing answers. With the default 3500 ms,
     * the three sends take about 750 ms before the receive deadline even starts.
     */
    fun discover(context: Context? = null, timeoutMs: Long = 3500): List<SonosSpeaker> {
        val found = mutableListOf<SonosSpeaker>()
        // Bound to local port 1900 outside the try, so a failure to bind propagates to the caller
        // instead of yielding an empty list.
        val socket = MulticastSocket(1900)
        var joined: NetworkInterface? = null
        try {
            socket.reuseAddress = true
            socket.timeToLive = 4
            // The one-second receive timeout lets the loop below wake up and check the deadline
            // even when no replies arrive.
            socket.soTimeout = 1000

            val group = InetAddress.getByName("239.255.255.250")
            // Bind the socket and the group join to the first wlan* interface, if any.
            val wifi = try {
                // The chosen interface is also set as the outgoing multicast interface, so the
                // searches leave through Wi-Fi rather than through whichever route the system
                // would pick.
                NetworkInterface.getNetworkInterfaces().toList()
                    .firstOrNull {
                        it.isUp && !it.isLoopback &&
                            (it.name.startsWith("wlan"))
                    }
                    ?.also { socket.networkInterface = it }
            } catch (_: Exception) { null }
            joined = wifi
            if (wifi != null) {
                try {
                    // Joins on the specific interface first; on any Throwable it falls back to the
                    // interface-less join, but joined still holds wifi, so the finally block
                    // attempts the leave either way.
                    socket.joinGroup(java.net.InetSocketAddress(group, 1900), wifi)
                } catch (_: Throwable) {
                    @Suppress("DEPRECATION")
                    try { socket.joinGroup(group) } catch (_: Throwable) { /* best-effort */ }
                }
            } else {
                @Suppress("DEPRECATION")
                try { socket.joinGroup(group) } catch (_: Throwable) { /* best-effort */ }
            }

            // MX: 2 asks responders to spread their replies over up to two seconds, which fits
            // inside the default receive window.
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n\r\n"
            val bytes = search.toByteArray()
            // The search is sent three times so that one lost UDP datagram does not hide replies;
            // the duplicate answers are dropped by the USN check below.
            repeat(3) {
                socket.send(DatagramPacket(bytes, bytes.size, group, 1900))
                Thread.sleep(250)
            }

            val buf = ByteArray(8192)
            val deadline = System.currentTimeMillis() + timeoutMs
            val seen = HashSet<String>()
            while (System.currentTimeMillis() < deadline) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    // Only the received length is decoded, so leftover bytes from an earlier,
                    // longer packet in the shared buffer are ignored.
                    val reply = String(packet.data, 0, packet.length)
                    // Deduplicate replies by USN, then fetch the description.
                    val loc = upnpHeader(reply, "LOCATION") ?: continue
                    val usn = upnpHeader(reply, "USN") ?: continue
                    // HashSet.add returns false for a USN already seen, so a device answering all
                    // three searches is fetched only once.
                    if (!seen.add(usn)) continue
                    fetchDescription(loc)?.let { found += it }
                } catch (_: java.net.SocketTimeoutException) {
                    // shared SO_TIMEOUT just means nothing for this slice;
                    // keep draining the deadline.
                } catch (_: Exception) {
                    // Any error other than a timeout ends collection early while keeping the
                    // speakers found so far.
                    break
                }
            }
        } finally {
            try {
                val leaveAddr = java.net.InetSocketAddress(
                    java.net.InetAddress.getByName("239.255.255.250"), 1900)
                // Creates a fresh group address here because group is scoped to the try block.
                if (joined != null) socket.leaveGroup(leaveAddr, joined)
            } catch (_: Throwable) { /* socket may already be closed */ }
            socket.close()
        }
        // Try the remembered last-good IP only if multicast discovery found nothing.
        if (found.isEmpty()) {
            // Uses a shorter 1500 ms timeout because this is a single direct probe of the
            // remembered IP.
            rememberLastSpeakerIp(context)?.let { ip ->
                runCatching {
                    fetchDescription("http://$ip:1400/description.xml", timeoutMs = 1500)
                }.getOrNull()?.let { found += it }
            }
        }

        if (found.isEmpty()) {
            // Full /24 sweep: knock on UDP 9, ping every host, read the
            // kernel ARP table, then fetchDescription over the union of
            // pinged hosts, ARP hosts and the whole subnet.
            val myIp = localWifiIpv4()
            Log.d("VaskSonos", "SSDP empty, sweeping /24 from ${myIp ?: "null"}")
            if (myIp != null) {
                val base = myIp.substringBeforeLast('.')
                // 1. Knock on UDP 9 (discard) of every host in the /24.
                val knock = java.net.DatagramSocket()
                try {
                    val pkt = ByteArray(1)
                    // A single packet object is reused, with only its address reassigned on each
                    // iteration.
                    val sa = java.net.DatagramPacket(
                        pkt, 1,
                        java.net.InetAddress.getByName("$base.1"),
                        9
                    )
                    for (octet in 1..254) {
                        sa.address = java.net.InetAddress.getByName("$base.$octet")
                        try { knock.send(sa) } catch (_: Throwable) { /* per-host fail benign */ }
                    }
                } catch (_: Exception) {
                    /* knock is best-effort */
                } finally { knock.close() }
                // 2. Pause before the ping pass.
                Thread.sleep(1200)
                // 3. Ping the full /24 in parallel, then read /proc/net/arp.
                val reachable = java.util.concurrent.ConcurrentLinkedQueue<String>()
                // With 254 hosts over 16 threads and 400 ms per ping, the pass needs about 16
                // rounds, so roughly 6.4 s in the worst case.
                val pingPool = java.util.concurrent.Executors.newFixedThreadPool(16)
                try {
                    val pingTasks = (1..254).map { octet ->
                        val ip = "$base.$octet"
                        pingPool.submit {
                            runCatching {
                                if (java.net.InetAddress.getByName(ip).isReachable(400)) reachable.add(ip)
                            }
                        }
                    }
                    // Each get waits up to 2 s in turn, and runCatching swallows timeouts;
                    // shutdownNow then interrupts any pings still running.
                    pingTasks.forEach { runCatching { it.get(2, java.util.concurrent.TimeUnit.SECONDS) } }
                } finally { pingPool.shutdownNow() }
                Log.d("VaskSonos", "ping live=${reachable.size}")
                val arpHosts = readArpHosts().filter { it.startsWith(base) }
                // 4. Union of pinged hosts + ARP hosts + the full /24 list,
                // each probed on TCP 1400 through an 8-thread pool.
                val candidates = (reachable.toList() + arpHosts + (1..254).map { "$base.$it" })
                    .distinct()
                // distinct keeps the first occurrence, so hosts that answered a ping come first,
                // then ARP hosts, then the remaining addresses; tasks are read in that same order,
                // which decides which speaker is found first.
                val descPool = java.util.concurrent.Executors.newFixedThreadPool(8)
                try {
                    val tasks = candidates.map { ip ->
                        descPool.submit<SonosSpeaker?> {
                            runCatching {
                                fetchDescription("http://$ip:1400/description.xml", timeoutMs = 1500)
                            }.getOrNull()
                        }
                    }
                    for (t in tasks) {
                        // A null result comes from a timeout, a host that is not listening, or a
                        // description without a friendlyName; all of these are skipped.
                        val s = runCatching { t.get(5, java.util.concurrent.TimeUnit.SECONDS) }.getOrNull()
                        if (s != null) found += s
                    }
                } finally { descPool.shutdownNow() }
                Log.d("VaskSonos", "sweep $base arp=${arpHosts.size} found=${found.map { it.ip }}")
            }
        }
        // The IP saved is the first speaker in found, before deduplication, so the next call can
        // try it directly.
        if (found.isNotEmpty()) saveLastSpeakerIp(context, found.first().ip)
        // distinctBy keeps the first speaker for each id, which removes the same device reached
        // through more than one candidate address.
        return found.distinctBy { it.id }
    }

    // Last speaker IP saved by a successful discover, or null.
    private fun rememberLastSpeakerIp(context: Context?): String? {
        // With no context there is nowhere to read from, so the remembered-IP step is skipped.
        if (context == null) return null
        return try {
            context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
                ?.getString("sonos.lastIp", null)
        } catch (_: Exception) { null }
    }

    private fun saveLastSpeakerIp(context: Context?, ip: String) {
        if (context == null) return
        try {
            // apply writes asynchronously, and any failure is swallowed, so discover's result
            // never depends on the save.
            context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
                ?.edit()?.putString("sonos.lastIp", ip)?.apply()
        } catch (_: Exception) { /* best-effort */ }
    }

    // Read the kernel ARP table via /proc/net/arp. Format per line:
    //   "IP address   HW type  Flags  HW address     Mask  Device"
    //   "192.168.1.13 0x1      0x2    aa:bb:cc:..    *     wlan0"
    // We keep entries with flags=0x2 (COMPLETE) and return their IPs.
    private fun readArpHosts(): List<String> {
        return try {
            val file = java.io.File("/proc/net/arp")
            file.readLines().drop(1) // skip header row
                .mapNotNull { line ->
                    val parts = line.trim().split("\\s+".toRegex())
                    // ip, hwtype, flags, hwaddr, mask, iface
                    if (parts.size < 4) null
                    else {
                        val ip = parts[0]
                        val flags = parts[2]
                        // Keep only COMPLETE entries (0x2).
                        if (flags == "0x2") ip else null
                    }
                }
        } catch (_: Exception) { emptyList() }
    }

    // Private-range IPv4 of a Wi-Fi interface (wlan/wifi/ap); otherwise the
    // first private-range IPv4 found on any other up, non-loopback interface.
    private fun localWifiIpv4(): String? {
        return try {
            val ifs = java.net.NetworkInterface.getNetworkInterfaces()
            var fallback: String? = null
            // Returns on the first Wi-Fi match, so a Wi-Fi address wins even if an interface like
            // rmnet0 with a 10.x address is enumerated earlier; that earlier address is kept only
            // as the fallback.
            for (iface in ifs.toList()) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name
                val isWifi = name.startsWith("wlan") || name.startsWith("wifi") || name.startsWith("ap")
                for (addr in iface.inetAddresses.toList()) {
                    if (addr !is java.net.Inet4Address) continue
                    // Link-local 169.254.x.x addresses are skipped, so an interface without a DHCP
                    // lease is not used as the sweep base.
                    if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                    val host = addr.hostAddress ?: continue
                    val isPrivate = host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("172.")
                    if (!isPrivate) continue
                    if (isWifi) return host
                    if (fallback == null) fallback = host
                }
            }
            android.util.Log.d("VaskSonos", "localWifiIpv4 fallback=$fallback")
            fallback
        } catch (_: Exception) { null }
    }

    /**
     * Returns the body only on HTTP 200; any other status, a timeout or a malformed URL gives
     * null.
     */
    private fun readDescription(timeoutMs: Int, url: String): String? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
            }
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
    }

    /**
     * Returns null when neither document can be read or the XML has no friendlyName, so callers
     * can use null to mean "not a speaker".
     */
    fun fetchDescription(location: String, timeoutMs: Int = 5000): SonosSpeaker? {
        // Try the given location first; if it has no friendlyName, fall back
        // to /xml/device_description.xml.
        var xml = readDescription(timeoutMs, location)
        if (xml == null || !xml.contains("<friendlyName>")) {
            val alt = if (location.contains("/description.xml")) {
                location.replace("/description.xml", "/xml/device_description.xml")
            } else null
            if (alt != null) xml = readDescription(timeoutMs, alt)
            android.util.Log.d(
                "VaskSonos",
                "fetch $location alt=$alt xml=${xml?.length ?: 0}"
            )
        }
        if (xml == null) return null
        return try {
            val base = URL(location)
            // Regexes are used instead of an XML parser, so only the first match of each tag
            // counts and surrounding namespaces or attributes are not interpreted.
            val name = firstCapture(xml, "<friendlyName>(.*?)</friendlyName>") ?: return null
            val model = firstCapture(xml, "<modelName>(.*?)</modelName>") ?: "Sonos"
            // Falls back to the location string so that the speaker always has a non-null
            // identifier.
            val udn = firstCapture(xml, "<UDN>(.*?)</UDN>") ?: location
            val host = base.host
            // URL.port is -1 when the location has no explicit port, so 1400 is used in that case.
            val port = if (base.port > 0) base.port else 1400
            val originScheme = "http://$host:$port"
            // DOT_MATCHES_ALL with a lazy .*? captures the first controlURL after this
            // serviceType, across line breaks.
            val avPath = firstCapture(xml, "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>.*?<controlURL>(.*?)</controlURL>") ?: "/MediaRenderer/AVTransport/Control"
            val rcPath = firstCapture(xml, "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>.*?<controlURL>(.*?)</controlURL>") ?: "/MediaRenderer/RenderingControl/Control"
            SonosSpeaker(udn, name, model, host, port, if (avPath.startsWith("/")) originScheme + avPath else avPath, if (rcPath.startsWith("/")) originScheme + rcPath else rcPath)
        } catch (_: Exception) { null }
    }

    fun setTransport(speaker: SonosSpeaker, uri: String) {
        // The URI is escaped because envelope inserts the body verbatim; the result is discarded,
        // so a failed call is silent.
        soap(speaker, AV, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>${uri.xmlEscaped()}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
    }

    /**
     * Returns the raw SOAP response body, or null on a non-2xx status or a network error.
     */
    fun play(speaker: SonosSpeaker): String? = soap(speaker, AV, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
    fun pause(speaker: SonosSpeaker): String? = soap(speaker, AV, "Pause", "<InstanceID>0</InstanceID>")

    /**
     * The volume is inserted as given, with no range check on this side.
     */
    fun setVolume(speaker: SonosSpeaker, volume: Int) {
        soap(speaker, RC, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>$volume</DesiredVolume>")
    }

    fun getVolume(speaker: SonosSpeaker): Int? {
        val body = soap(speaker, RC, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>") ?: return null
        // Returns null when the call fails, the tag is missing, or its text is not an integer.
        return firstCapture(body, "<CurrentVolume>(.*?)</CurrentVolume>")?.toIntOrNull()
    }

    fun transportState(speaker: SonosSpeaker): String? {
        val body = soap(speaker, AV, "GetTransportInfo", "<InstanceID>0</InstanceID>") ?: return null
        // Returns the raw state text exactly as the device reports it.
        return firstCapture(body, "<CurrentTransportState>(.*?)</CurrentTransportState>")
    }

    private fun soap(speaker: SonosSpeaker, service: String, action: String, body: String): String? {
        // Any service other than RC is sent to the AVTransport URL.
        val endpoint = if (service == RC) speaker.renderingControlURL else speaker.avTransportURL
        return try {
            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 6000
                doOutput = true
                setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                // The header value is quoted as "service#action", for example
                // "urn:schemas-upnp-org:service:AVTransport:1#Play".
                setRequestProperty("SOAPACTION", "\"$service#$action\"")
            }
            // The request is written and closed before responseCode is read, because reading the
            // code sends the request and waits for the reply.
            conn.outputStream.use { it.write(envelope(action, service, body).toByteArray()) }
            if (conn.responseCode !in 200..299) null else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
    }

    /**
     * body is placed inside the action element unescaped, so callers must escape any text they
     * pass in.
     */
    private fun envelope(action: String, service: String, body: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "  <s:Body>\n" +
            "    <u:$action xmlns:u=\"$service\">\n" +
            "$body\n" +
            "    </u:$action>\n" +
            "  </s:Body>\n" +
            "</s:Envelope>"

    private fun upnpHeader(text: String, name: String): String? =
        text.split("\r\n").firstNotNullOfOrNull { line ->
            val idx = line.split(":", limit = 2)
            if (idx.size == 2 && idx[0].trim().equals(name, true)) idx[1].trim() else null
        }

    private fun firstCapture(text: String, pattern: String): String? =
        try {
            val regex = Regex(pattern, RegexOption.DOT_MATCHES_ALL)
            // Returns group 1 of the first match, or null when nothing matches or the pattern
            // fails to compile.
            regex.find(text)?.groupValues?.getOrNull(1)
        } catch (_: Exception) { null }

    /**
     * The & is replaced first so that the entities added afterwards are not escaped twice; for
     * example, a&b<c becomes a&amp;b&lt;c, and single quotes are left as they are.
     */
    private fun String.xmlEscaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
