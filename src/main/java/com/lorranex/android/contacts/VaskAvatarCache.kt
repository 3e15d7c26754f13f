/*
 * Stores avatar images as files in one directory. Picked images are center-cropped, scaled and
 * saved as JPEG, while remote avatars are downloaded once into files named from the owner key and
 * the avatar URL. needsDownload, cachedUserAvatarUri and downloadAvatar compute the same name with
 * avatarFileName, so a cached file is found again without any index. Files under 1024 bytes are
 * treated as broken. The API token is attached only for requests to the API origin.
 */
package com.lorranex.android.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.lorranex.android.data.VaskContact
import com.lorranex.android.ui.decodeSampledBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

class VaskAvatarCache(
    private val context: Context,
    private val avatarDir: File,
    private val apiBaseUrl: () -> String,
) {
    /**
     * Any exception becomes null. The temp file is removed before the null check, so a failed
     * decode leaves no .raw file.
     */
    fun savePickedAvatar(uri: Uri): String? = runCatching {
        avatarDir.mkdirs()
        val tmp = File(avatarDir, "${UUID.randomUUID()}.raw")
        context.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { out -> input.copyTo(out) }
        }
            ?: return null

        val bitmap = normalizeAvatarBitmap(tmp.absolutePath, 1024)
        tmp.delete()
        if (bitmap == null) return null

        val out = File(avatarDir, "${UUID.randomUUID()}.jpg")
        out.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        }
        Uri.fromFile(out).toString()
    }.getOrNull()

    private fun normalizeAvatarBitmap(path: String, targetPx: Int): android.graphics.Bitmap? {
        // The sample target is twice the final size, 2048 for 1024.
        val decoded = decodeSampledBitmap(path, targetPx * 2) ?: return null
        val side = minOf(decoded.width, decoded.height)
        val cropped = android.graphics.Bitmap.createBitmap(
            decoded,
            (decoded.width - side) / 2,
            (decoded.height - side) / 2,
            side,
            side,
        )
        // createBitmap can return its source unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (cropped !== decoded) decoded.recycle()
        return if (side > targetPx) {
            val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, targetPx, targetPx, true)
            scaled
        } else {
            cropped
        }
    }

    /**
     * Returns true when a non-blank avatarUrl has no usable local file: the file is missing, under
     * 1024 bytes, older than seven days, or named for a different id or URL.
     */
    fun needsDownload(contact: VaskContact): Boolean {
        if (contact.avatarUrl.isNullOrBlank()) return false
        if (contact.avatarLocalUri.isNullOrBlank()) return true

        val localPath = Uri.parse(contact.avatarLocalUri).path.orEmpty()
        val localFile = File(localPath)
        if (!localFile.exists()) return true
        if (localFile.length() < 1024L) return true

        // 7 days is 604,800,000 ms.
        val maxAgeMs = 7L * 24L * 60L * 60L * 1000L
        if (System.currentTimeMillis() - localFile.lastModified() > maxAgeMs) return true

        val expectedName = avatarFileName(contact.id, contact.avatarUrl)
        return localFile.name != expectedName
    }

    // Cache file name: truncated SHA-256 of owner id and source URL.
    private fun avatarFileName(contactId: String, avatarUrl: String): String {
        val ext = when {
            avatarUrl.contains(".png", ignoreCase = true) -> "png"
            avatarUrl.contains("", ignoreCase = true) -> ""
            else -> "jpg"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((contactId + ":" + avatarUrl).toByteArray())
            .joinToString("") { "".format(it) }
            .take(24)
        return "$digest.$ext"
    }

    /**
     * Blank or null URLs return null without touching the cache.
     */
    fun downloadContactAvatar(token: String, contact: VaskContact): VaskCachedAvatar? {
        val url = contact.avatarUrl?.takeIf { it.isNotBlank() } ?: return null
        return downloadAvatar(
            token = token,
            key = contact.id,
            avatarUrl = url,
            previousLocalUri = contact.avatarLocalUri,
        )
    }

    /**
     * Checks only existence, not size or age as needsDownload does.
     */
    fun cachedUserAvatarUri(userId: String, avatarUrl: String): String? {
        if (avatarUrl.isBlank()) return null
        val file = File(avatarDir, avatarFileName(userId, avatarUrl))
        return if (file.exists()) Uri.fromFile(file).toString() else null
    }

    fun downloadUserAvatar(token: String, userId: String, avatarUrl: String): String? {
        if (avatarUrl.isBlank()) return null
        // Passing null as the previous URI means no older file is deleted.
        return downloadAvatar(
            token = token,
            key = userId,
            avatarUrl = avatarUrl,
            previousLocalUri = null,
        )?.localUri
    }

    private fun downloadAvatar(
        token: String,
        key: String,
        avatarUrl: String,
        previousLocalUri: String?,
    ): VaskCachedAvatar? = runCatching {
        // Absolute URLs are used as given, and other values are joined to the API base.
        val url = if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
            avatarUrl
        } else {
            "${apiBaseUrl().trimEnd(*charArrayOf())}/${avatarUrl.trimStart(*charArrayOf())}"
        }
        // The name uses the unresolved avatarUrl, matching the names computed in
        // cachedUserAvatarUri and needsDownload.
        val fileName = avatarFileName(key, avatarUrl)
        val target = File(avatarDir, fileName)

        // A file under 1024 bytes is dropped, so it is fetched again.
        if (target.exists() && target.length() < 1024L) {
            target.delete()
        }

        if (!target.exists()) {
            avatarDir.mkdirs()
            val requestUrl = URL(url)
            val sendToken = isApiOrigin(requestUrl)
            val connection = (requestUrl.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = !sendToken
                if (sendToken) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                connectTimeout = 10000
                readTimeout = 15000
            }
            try {
                val code = connection.responseCode
                // This returns from downloadAvatar, and the finally block still disconnects.
                if (code !in 200..299) return null
                // A download that breaks off leaves no partial file to be taken for the avatar.
                runCatching {
                    connection.inputStream.use { input ->
                        target.outputStream().use { out -> input.copyTo(out) }
                    }
                }.onFailure { target.delete() }.getOrThrow()
            } finally {
                connection.disconnect()
            }

            // The old file is removed only after the new one is written and only if its path
            // differs.
            if (!previousLocalUri.isNullOrBlank()) {
                val previous = runCatching {
                    File(Uri.parse(previousLocalUri).path.orEmpty())
                }.getOrNull()
                if (previous != null && previous.exists() && previous.absolutePath != target.absolutePath) {
                    previous.delete()
                }
            }
        }

        VaskCachedAvatar(contactId = key, avatarUrl = avatarUrl, localUri = Uri.fromFile(target).toString())
    }.getOrNull()

    // The API token is only sent to the same scheme, host and port as the API base URL.
    private fun isApiOrigin(url: URL): Boolean {
        // If the base does not parse, the token is never sent.
        val base = runCatching { URL(apiBaseUrl()) }.getOrNull() ?: return false
        val urlPort = if (url.port == -1) url.defaultPort else url.port
        val basePort = if (base.port == -1) base.defaultPort else base.port
        return url.protocol.equals(base.protocol, ignoreCase = true) &&
            url.host.equals(base.host, ignoreCase = true) &&
            urlPort == basePort
    }
}
