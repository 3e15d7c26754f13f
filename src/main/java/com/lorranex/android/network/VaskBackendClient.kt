/*
 * Sends authenticated HTTP requests to a backend whose base URL is read from the `apiBaseUrl`
 * supplier and trimmed on every call, so a changed URL applies to the next request. Each request
 * method checks that the base is not blank, fires `onRequestStarted` with a short "METHOD /path"
 * label, opens a connection through `openConnection` (proxied when `proxyProvider` yields a
 * proxy), and sends a bearer token. It then writes a JSON or multipart body, reads the status, and
 * parses the response text as a `JSONObject`. Outside `acquireKnigavuheAudio`, a 2xx status
 * reports `onRequestFinished(code, null)`, and any other status reports `"http_<code>"` and throws
 * `VaskHttpException`. The node-preference helpers wrap `authenticatedJson` and turn every failure
 * into null or false.
 */
package com.lorranex.android.network

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no per-request state: every method builds its own connection, so calls share only the
 * suppliers and callbacks given here. `onRequestFinished` receives the HTTP status and either null
 * on success or an error tag such as "http_404".
 */
class VaskBackendClient(
    private val apiBaseUrl: () -> String,
    private val onRequestStarted: (String) -> Unit,
    private val onRequestFinished: (Int, String?) -> Unit,
    private val proxyProvider: (() -> Proxy?)? = null
) {
    /**
     * Trims the supplier's value but does not check for blank, unlike the request methods, which
     * fail fast on a blank base.
     */
    fun baseUrl(): String = apiBaseUrl().trim()

    /**
     * Any throwable from the request becomes null: a blank base URL, a network error, a non-2xx
     * `VaskHttpException` or a JSON parse error. Callers therefore cannot tell "no preference
     * stored" apart from "request failed".
     */
    fun fetchNodePreference(token: String): String? {
        val response = runCatching {
            authenticatedJson(path = "me/node-preference", method = "GET", token = token)
        }.getOrNull() ?: return null
        // `isNull` is true both when the key is absent and when it holds JSON null. For example,
        // {} gives null, {"nodePreference":null} gives null and {"nodePreference":"eu"} gives
        // "eu".
        return if (response.isNull("nodePreference")) null else response.optString("nodePreference")
    }

    /**
     * Counts as saved only when the server echoes the same value back. Sending "eu" and getting
     * {"nodePreference":"eu"} gives true; an echo of "us", a missing key (which reads as ""), or
     * any exception gives false.
     */
    fun saveNodePreference(token: String, value: String): Boolean {
        return runCatching {
            authenticatedJson(
                path = "me/node-preference",
                method = "PUT",
                token = token,
                body = JSONObject().put("nodePreference", value)
            )
        }.map { it.optString("nodePreference") == value }.getOrDefault(false)
    }

    /**
     * The general JSON request used by the preference helpers; it is public, so other callers can
     * use any path and method. `baseUrlOverride` targets another server for one call without
     * touching the supplier, and it is trimmed and blank-checked the same way.
     */
    fun authenticatedJson(
        path: String,
        method: String,
        token: String,
        body: JSONObject? = null,
        baseUrlOverride: String? = null
    ): JSONObject {
        // The override wins even when it is blank after trimming. In that case the check below
        // fails instead of falling back to the supplier.
        val base = (baseUrlOverride ?: apiBaseUrl()).trim()
        // `check` throws `IllegalStateException` before any callback fires, so a missing URL never
        // shows up as a started request.
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        val url = "$base/$path"
        // Non-GET requests always carry a JSON body, empty when none is given.
        val effectiveBody = body ?: if (method == "GET") null else JSONObject()
        // The label carries only the method and path, never the host or the token.
        onRequestStarted("$method /$path")
        val connection = openConnection(url)
        connection.requestMethod = method
        // These 10 s connect and 15 s read limits are shorter than the 20–30 s and 60–420 s used
        // by the dedicated methods below.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        // The Content-Type header and output mode are set only when there is a body. A bodiless
        // GET therefore sends neither.
        if (effectiveBody != null) {
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { output ->
                output.write(effectiveBody.toString().toByteArray(Charsets.UTF_8))
            }
        }
        // Reading `responseCode` sends the request and waits for the status. An `IOException` here
        // (timeout, refused connection) propagates without `onRequestFinished` being called.
        val code = connection.responseCode
        if (code !in 200..299) {
            // Reads the error text on a best-effort basis: a null error stream or a read failure
            // yields "", so the exception below is still thrown with the real status.
            val errorText = runCatching { connection.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
            onRequestFinished(code, "http_$code")
            // This is the only place in the class where `VaskHttpException` also receives the full
            // request URL; the other methods pass at most the code and body.
            throw VaskHttpException(code, errorText, url)
        }
        // Success is reported before the body is parsed. A 2xx response with empty or non-object
        // text therefore throws `JSONException` after a success callback.
        onRequestFinished(code, null)
        return InputStreamReader(connection.inputStream, Charsets.UTF_8).buffered().use { reader ->
            JSONObject(reader.readText())
        }
    }

    /**
     * Sends the WAV as a single multipart/form-data part named "file". It uses the longer 30 s
     * connect and 60 s read timeouts because the upload and server processing can take time.
     */
    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun uploadVoiceWav(token: String, wavBytes: ByteArray): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /translator/voice")

        // A fresh random boundary per request makes it practically impossible for the delimiter to
        // appear inside the audio bytes, which would end the part early.
        val boundary = "VaskBoundary-${UUID.randomUUID()}"
        val connection = openConnection("$base/translator/voice")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000

        // Writes the parts in a required order: the opening delimiter, the part headers, a blank
        // line (the double CRLF), the raw bytes, then CRLF and the closing delimiter ending in
        // "--". Closing the stream through `use` finishes the request body before the status is
        // read.
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Disposition: form-data; name=\"file\"; filename=\"voice-sample.wav\"\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Type: audio/wav\r\n\r\n".toByteArray(Charsets.UTF_8))
            output.write(wavBytes)
            output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }

        val code = connection.responseCode
        // Picks the body stream by status. The success stream is read on 2xx, the error stream
        // otherwise, and a null stream becomes "".
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            // The exception carries the status and the server's error text, but not the URL.
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        // The success body must be a JSON object; an empty 2xx body throws `JSONException` here.
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun uploadGroupAvatar(token: String, groupId: String, file: File): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /groups/$groupId/avatar")

        val boundary = "VaskBoundary-${UUID.randomUUID()}"
        val connection = openConnection("$base/groups/$groupId/avatar")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Disposition: form-data; name=\"file\"; filename=\"vask-group-avatar.jpg\"\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
            // Streams the file with `copyTo` instead of loading it into memory. Its input stream
            // is closed before the closing delimiter is written.
            file.inputStream().use { input ->
                input.copyTo(output)
            }
            output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }

        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun uploadProfileAvatar(token: String, file: File): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /me/avatar")
        val boundary = "VaskBoundary-${UUID.randomUUID()}"
        val connection = openConnection("$base/me/avatar")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Disposition: form-data; name=\"file\"; filename=\"vask-avatar.jpg\"\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
            file.inputStream().use { input -> input.copyTo(output) }
            output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun createMusicCard(token: String, path: String, chatId: String): JSONObject {
        return postJson(
            label = "POST /yandex/public/music-card",
            token = token,
            path = "yandex/public/music-card",
            body = JSONObject().put("path", path).put("chatId", chatId)
        )
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun forwardMessage(token: String, messageId: String, targetChatId: String): JSONObject {
        return postJson(
            label = "POST /messages/$messageId/forward",
            token = token,
            path = "messages/$messageId/forward",
            body = JSONObject().put("targetChatId", targetChatId)
        )
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    private fun postJson(label: String, token: String, path: String, body: JSONObject): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted(label)
        val connection = openConnection("$base/$path")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val response = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, response)
        }
        onRequestFinished(code, null)
        return JSONObject(response)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun createChecklist(token: String, chatId: String, title: String, items: List<String>): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /chats/$chatId/checklist")
        val connection = openConnection("$base/chats/$chatId/checklist")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(JSONObject().put("title", title).put("items", JSONArray(items)).toString().toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(IOException::class, JSONException::class)
    fun acquireKnigavuheAudio(
        token: String,
        chatId: String,
        messageId: String,
        sourceId: String,
        acquisitionId: String,
        format: String
    ): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /bots/books/acquire-audio")
        val connection = openConnection("$base/bots/books/acquire-audio")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(JSONObject()
                .put("chatId", chatId)
                .put("messageId", messageId)
                .put("sourceId", sourceId)
                .put("acquisitionId", acquisitionId)
                .put("format", format)
                .toString()
                .toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        // A missing response stream is treated as an empty object.
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        } ?: "{}"
        // Disconnects only after the body has been read into memory, so the returned text does not
        // depend on the open connection.
        connection.disconnect()
        // A non-2xx status surfaces as `IllegalStateException` with only the status in its
        // message, not as `VaskHttpException`. The body read above is discarded in that case.
        if (code !in 200..299) throw IllegalStateException("acquire-audio failed: HTTP $code")
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun acquireBookAttachment(
        token: String,
        chatId: String,
        messageId: String,
        sourceId: String,
        acquisitionId: String,
        format: String
    ): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /bots/books/acquire")
        val connection = openConnection("$base/bots/books/acquire")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        connection.outputStream.use { output ->
            output.write(JSONObject()
                .put("chatId", chatId)
                .put("messageId", messageId)
                .put("sourceId", sourceId)
                .put("acquisitionId", acquisitionId)
                .put("format", format)
                .toString()
                .toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun toggleChecklistItem(token: String, chatId: String, messageId: String, itemId: String, checked: Boolean): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("PATCH /chats/$chatId/messages/$messageId/checklist")
        val connection = openConnection("$base/chats/$chatId/messages/$messageId/checklist")
        connection.requestMethod = "PATCH"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(JSONObject().put("itemId", itemId).put("checked", checked).toString().toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun updateChecklist(token: String, chatId: String, messageId: String, title: String, items: List<JSONObject>): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("PUT /chats/$chatId/messages/$messageId/checklist")
        val connection = openConnection("$base/chats/$chatId/messages/$messageId/checklist")
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(JSONObject().put("title", title).put("items", JSONArray(items)).toString().toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun updateGroupChecklist(token: String, groupId: String, messageId: String, title: String, items: List<JSONObject>): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("PUT /groups/$groupId/messages/$messageId/checklist")
        val connection = openConnection("$base/groups/$groupId/messages/$messageId/checklist")
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.outputStream.use { output ->
            output.write(JSONObject().put("title", title).put("items", JSONArray(items)).toString().toByteArray(Charsets.UTF_8))
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun deleteGroupMessage(token: String, groupId: String, messageId: String): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("DELETE /groups/$groupId/messages/$messageId")
        val connection = openConnection("$base/groups/$groupId/messages/$messageId")
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun deleteChat(token: String, chatId: String): JSONObject = deleteWithAuth(token, "chats/$chatId", "DELETE /chats/$chatId")

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun deleteGroup(token: String, groupId: String): JSONObject = deleteWithAuth(token, "groups/$groupId", "DELETE /groups/$groupId")

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun deleteVault(token: String, vaultId: String): JSONObject = deleteWithAuth(token, "vaults/$vaultId", "DELETE /vaults/$vaultId")

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    private fun deleteWithAuth(token: String, path: String, label: String): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted(label)
        val connection = openConnection("$base/$path")
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        // `isBlank` also covers whitespace-only bodies; for example, "\n" returns {}.
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun generateMedia(token: String, kind: String, provider: String, quality: String, prompt: String): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        onRequestStarted("POST /ai/generate-media")
        val connection = openConnection("$base/ai/generate-media")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.connectTimeout = 30_000
        connection.readTimeout = 420_000
        connection.outputStream.use { output ->
            output.write(
                JSONObject()
                    .put("kind", kind)
                    .put("provider", provider)
                    .put("quality", quality)
                    .put("prompt", prompt)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            )
        }
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    fun fetchLinkPreview(token: String, url: String): JSONObject {
        val base = apiBaseUrl().trim()
        check(base.isNotBlank()) { "Missing Vask backend URL" }
        // The label omits the query, so the previewed URL never reaches the callback.
        onRequestStarted("GET /links/preview")
        val endpoint = "$base/links/preview?url=${URLEncoder.encode(url, "UTF-8")}"
        val connection = openConnection(endpoint)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.let { input ->
            InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            onRequestFinished(code, "http_$code")
            throw VaskHttpException(code, body)
        }
        onRequestFinished(code, null)
        return JSONObject(body)
    }

    // Without a proxy the default connection settings apply.
    @Throws(IOException::class)
    private fun openConnection(url: String): HttpURLConnection {
        // The provider is invoked for every connection, so the proxy can change between requests.
        // A null provider or a null result opens a direct connection using the default settings.
        val proxy = proxyProvider?.invoke()
        return if (proxy != null) {
            URL(url).openConnection(proxy) as HttpURLConnection
        } else {
            URL(url).openConnection() as HttpURLConnection
        }
    }

}
