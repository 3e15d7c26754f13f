/*
 * Talks to the server's attachment and music library endpoints over HttpURLConnection and keeps
 * downloaded files under one local root folder. Every upload goes through uploadMultipart, which
 * streams a content Uri as a multipart file part with optional duration and text parts. Each
 * upload method then maps the JSON reply to a message, group message or vault item. Downloads
 * build their target with fileUnderRoot, which refuses paths that resolve outside the root, and
 * then copy the response body into it, mostly through saveTo. Every request carries the bearer
 * token passed in by the caller.
 */
package com.lorranex.android.data

import android.content.Context
import android.net.Uri
import com.lorranex.android.ui.sanitizeFileName
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * The base URL suppliers are called on every request, so a changed server address takes effect
 * without rebuilding the repository. When nodeBaseUrlForChat returns null, chat traffic falls back
 * to apiBaseUrl.
 */
class VaskAttachmentRepository(
    private val context: Context,
    private val apiBaseUrl: () -> String,
    private val nodeBaseUrlForChat: (String) -> String?,
    private val attachmentRootDir: File,
) {
    fun selectedSizeBytes(uri: Uri): Long? {
        // A failure to open the Uri and a null descriptor both give null. A negative length, which
        // marks an unknown size, is dropped as well.
        return runCatching { context.contentResolver.openAssetFileDescriptor(uri, "")?.use { it.length } }
            .getOrNull()
            ?.takeIf { it >= 0 }
    }

    fun uploadChatAttachment(
        token: String,
        uri: Uri,
        displayName: String,
        contentType: String,
        chatId: String,
        currentUserId: String,
        durationSeconds: Int? = null,
        caption: String? = null,
    ): VaskAttachmentUploadMessageResult {
        // A chat upload goes to the chat's own node when one is known; for example, chat c1 posts
        // to that node's chats/c1/attachments. Otherwise it goes to the main API.
        val response = uploadMultipart(
            token = token,
            uri = uri,
            fileName = displayName,
            contentType = contentType,
            path = "chats/$chatId/attachments",
            baseUrl = nodeBaseUrlForChat(chatId) ?: apiBaseUrl(),
            duration = durationSeconds,
            text = caption,
        )
        // A non-2xx reply returns its status with no message, and the body is not parsed.
        if (response.statusCode !in 200..299) {
            return VaskAttachmentUploadMessageResult(response.statusCode, null)
        }

        // On success the reply must hold a message object. If it is missing, getJSONObject throws
        // JSONException, which propagates to the caller.
        val json = JSONObject(response.body)
        val message = json.getJSONObject("message").toMessageOrNull(currentUserId = currentUserId)
        return VaskAttachmentUploadMessageResult(response.statusCode, message)
    }

    fun uploadGroupAttachment(
        token: String,
        uri: Uri,
        displayName: String,
        contentType: String,
        groupId: String,
        durationSeconds: Int? = null,
        caption: String? = null,
    ): VaskGroupAttachmentUploadResult {
        // Group uploads always use apiBaseUrl, with no per-node lookup.
        val response = uploadMultipart(
            token = token,
            uri = uri,
            fileName = displayName,
            contentType = contentType,
            path = "groups/$groupId/attachments",
            duration = durationSeconds,
            text = caption,
        )
        if (response.statusCode !in 200..299) {
            return VaskGroupAttachmentUploadResult(response.statusCode, null)
        }

        // Unlike the chat path, a missing message object gives a null message rather than an
        // exception.
        val message = JSONObject(response.body).optJSONObject("message")?.toGroupMessageOrNull()
        return VaskGroupAttachmentUploadResult(response.statusCode, message)
    }

    fun uploadVaultAttachment(
        token: String,
        uri: Uri,
        displayName: String,
        contentType: String,
        vaultId: String,
    ): VaskAttachmentUploadVaultItemResult {
        // Vault uploads send only the file part, never a duration or caption.
        val response = uploadMultipart(
            token = token,
            uri = uri,
            fileName = displayName,
            contentType = contentType,
            path = "vaults/$vaultId/attachments",
        )
        if (response.statusCode !in 200..299) {
            return VaskAttachmentUploadVaultItemResult(response.statusCode, null)
        }

        return VaskAttachmentUploadVaultItemResult(
            statusCode = response.statusCode,
            item = JSONObject(response.body).getJSONObject("item").toVaultItemOrNull(),
        )
    }

    fun downloadAttachment(
        token: String,
        attachmentId: String,
        fileName: String,
        subdirectory: String,
        chatId: String? = null,
    ): Uri? {
        // The file is named subdirectory/attachmentId-sanitizedName. A subdirectory or id that
        // resolves outside the root gives null before any request is made.
        val target = fileUnderRoot("$subdirectory/$attachmentId-${sanitizeFileName(fileName)}") ?: return null
        target.parentFile?.mkdirs()

        val baseUrl = chatId?.let { nodeBaseUrlForChat(it) } ?: apiBaseUrl()
        val connection = (URL("$baseUrl/attachments/$attachmentId/download").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (connection.responseCode !in 200..299) return null

        // There is no existence check here, so each call downloads again and overwrites the
        // target.
        connection.saveTo(target)
        return Uri.fromFile(target)
    }

    fun findExistingDownload(attachmentId: String, fileName: String): Uri? {
        // A blank id is rejected because the prefix fallback below would otherwise match any name
        // starting with a dash.
        if (attachmentId.isBlank()) return null
        val suffix = "$attachmentId-${sanitizeFileName(fileName)}"
        val entries = mutableListOf<File>()
        // Only the attachments folder and the direct subfolders of groups are searched, one level
        // deep.
        val chatFolder = File(attachmentRootDir, "attachments")
        if (chatFolder.isDirectory) chatFolder.listFiles()?.let { entries.addAll(it) } // 下面会过滤文件。
        val groupRoot = File(attachmentRootDir, "groups")
        if (groupRoot.isDirectory) {
            groupRoot.listFiles().orEmpty().filter { it.isDirectory }.forEach { folder ->
                folder.listFiles()?.let { entries.addAll(it) }
            }
        }
        val files = entries.filter { it.isFile }
        // An exact name match wins. Otherwise any file with the same id prefix is returned, such
        // as 42-old.pdf when asked for id 42 and report.pdf. Among several such files, directory
        // listing order decides which one is returned.
        return files.firstOrNull { it.name == suffix }?.let(Uri::fromFile)
            ?: files.firstOrNull { it.name.startsWith("$attachmentId-") }?.let(Uri::fromFile)
    }

    fun downloadGroupAttachment(token: String, groupId: String, attachmentId: String, fileName: String): Uri? {
        val target = fileUnderRoot("groups/$groupId/$attachmentId-${sanitizeFileName(fileName)}") ?: return null
        target.parentFile?.mkdirs()
        // A file already on disk is returned without contacting the server.
        if (target.exists()) return Uri.fromFile(target)

        val connection = (URL("${apiBaseUrl()}/groups/$groupId/attachments/$attachmentId/download").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (connection.responseCode !in 200..299) return null

        connection.saveTo(target)
        return Uri.fromFile(target)
    }

    /**
     * When the id or name escapes the root, this throws IllegalArgumentException instead of
     * returning null.
     */
    fun libraryTrackFile(trackId: String, fileName: String): File {
        return fileUnderRoot("library/$trackId-${sanitizeFileName(fileName)}")
            ?: throw IllegalArgumentException("Invalid track id")
    }

    fun listLibraryTracks(token: String): List<VaskLibraryTrackDto> {
        val connection = (URL("${apiBaseUrl()}/library/tracks").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        // Any non-2xx status yields an empty list, the same result as a library with no tracks.
        if (connection.responseCode !in 200..299) return emptyList()

        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val items = JSONObject(body).optJSONArray("tracks") ?: return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                // Entries that are not objects are skipped, so they do not fail the whole list.
                val item = items.optJSONObject(index) ?: continue
                // Blank artist and album become null, and a missing durationMs becomes 0. hasCover
                // is true only when coverUrl is present, not JSON null and not blank.
                add(
                    VaskLibraryTrackDto(
                        id = item.optString(""),
                        title = item.optString("title"),
                        artist = item.optString("artist").takeIf { it.isNotBlank() },
                        album = item.optString("album").takeIf { it.isNotBlank() },
                        durationMs = item.optLong("durationMs", 0L),
                        fileName = item.optString("fileName"),
                        contentType = item.optString("contentType"),
                        source = item.optString("source"),
                        createdAt = item.optString("createdAt"),
                        hasCover = !item.isNull("coverUrl") && !item.optString("coverUrl").isNullOrBlank(),
                    ),
                )
            }
        }
    }

    fun uploadLibraryTrack(token: String, uri: Uri, displayName: String, contentType: String): Int? {
        val response = uploadMultipart(
            token = token,
            uri = uri,
            fileName = displayName,
            contentType = contentType,
            path = "library/tracks",
        )
        // The result is inverted compared with other methods: null means success and a status code
        // means failure. For example, a 413 reply returns 413, while 201 returns null.
        return if (response.statusCode !in 200..299) response.statusCode else null
    }

    fun downloadLibraryTrack(token: String, trackId: String, fileName: String): Uri? {
        val target = libraryTrackFile(trackId, fileName)
        target.parentFile?.mkdirs()
        // A cached file is returned as is, with no size or freshness check.
        if (target.exists()) return Uri.fromFile(target)

        val connection = (URL("${apiBaseUrl()}/library/tracks/$trackId/download").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (connection.responseCode !in 200..299) return null

        connection.inputStream.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return Uri.fromFile(target)
    }

    fun deleteLibraryTrack(token: String, trackId: String): Boolean {
        val connection = (URL("${apiBaseUrl()}/library/tracks/$trackId").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            setRequestProperty("Authorization", "Bearer $token")
        }
        // Only a 2xx status counts as deleted, and the body is never read.
        return connection.responseCode in 200..299
    }

    /**
     * Covers are always stored as trackId.jpg in library/covers, whatever type the server sends.
     */
    fun libraryCoverFile(trackId: String): File {
        return fileUnderRoot("library/covers/$trackId.jpg")
            ?: throw IllegalArgumentException("Invalid track id")
    }

    // A download that breaks off leaves no partial file to be found as downloaded later.
    private fun HttpURLConnection.saveTo(target: File) {
        // The exception is rethrown after the delete, so callers fail instead of returning a Uri.
        runCatching {
            inputStream.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }.onFailure { target.delete() }.getOrThrow()
    }

    /**
     * Both paths are made canonical, so .. segments are resolved before the comparison. For
     * example, with root /r the path ../x resolves beside /r and gives null. The trailing
     * separator on the prefix also rejects /r2 and the root itself.
     */
    private fun fileUnderRoot(relativePath: String): File? {
        val target = File(attachmentRootDir, relativePath)
        val basePath = File(attachmentRootDir, "").canonicalPath
        val targetPath = target.canonicalPath
        val prefix = basePath.trimEnd(File.separatorChar) + File.separator
        return target.takeIf { targetPath.startsWith(prefix) }
    }

    fun downloadLibraryCover(token: String, trackId: String): File? {
        val target = libraryCoverFile(trackId)
        target.parentFile?.mkdirs()
        if (target.exists()) return target

        val connection = (URL("${apiBaseUrl()}/library/tracks/$trackId/cover").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (connection.responseCode !in 200..299) return null

        connection.saveTo(target)
        return target
    }

    fun importLibraryFromChats(token: String): Int {
        val connection = (URL("${apiBaseUrl()}/library/tracks/import").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
        }
        // A failed request and an unreadable or malformed body both give 0, the same as importing
        // nothing.
        if (connection.responseCode !in 200..299) return 0

        return runCatching {
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optInt("imported", 0)
        }.getOrDefault(0)
    }

    private fun uploadMultipart(
        token: String,
        uri: Uri,
        fileName: String,
        contentType: String,
        path: String,
        baseUrl: String = apiBaseUrl(),
        duration: Int? = null,
        text: String? = null,
    ): MultipartResponse {
        // The random UUID makes it unlikely that the boundary appears inside the file bytes.
        val boundary = "VaskBoundary-${UUID.randomUUID()}"
        val connection = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Connecting may take 20 seconds, while reading the reply may take 30 * 60_000 =
            // 1,800,000 ms, which is 30 minutes.
            connectTimeout = 20000
            readTimeout = 30 * 60_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        // The body is written by hand with the file part first. Each later part starts with CRLF,
        // which ends the previous part's data before the next boundary line.
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray())
            output.write(
                "Content-Disposition: form-data; name=\"file\"; filename=\"${sanitizeFileName(fileName)}\"\r\n"
                    .toByteArray(),
            )
            output.write("Content-Type: $contentType\r\n\r\n".toByteArray())
            // If the resolver returns null, the file part is sent empty rather than failing.
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.copyTo(output)
            }
            // The duration is sent only when it is positive; null, zero and negative values leave
            // the part out.
            if (duration != null && duration > 0) {
                output.write("\r\n--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"duration\"\r\n\r\n".toByteArray())
                output.write(duration.toString().toByteArray())
            }
            // The caption is trimmed and cut to its first 2000 characters, and a blank caption
            // leaves out the text part.
            val cleanText = text?.trim()?.take(2000)
            if (!cleanText.isNullOrEmpty()) {
                output.write("\r\n--$boundary\r\n".toByteArray())
                output.write("Content-Disposition: form-data; name=\"text\"\r\n\r\n".toByteArray())
                output.write(cleanText.toByteArray())
            }
            // The closing boundary, with two trailing dashes, ends the multipart body.
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }

        // Reading responseCode sends the request. Error replies come from errorStream, and if that
        // is null the body becomes an empty string.
        val status = connection.responseCode
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        return MultipartResponse(status, body)
    }

    private data class MultipartResponse(
        val statusCode: Int,
        val body: String,
    )
}
