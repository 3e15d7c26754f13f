package com.lorranex.android.data

import android.net.Uri
import com.lorranex.android.R
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskNodeSelector
import com.lorranex.android.ui.toFilePath
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Saves a picked avatar through the avatar cache; on failure reports an error and returns null. */
fun VaskLocalDataStore.saveAvatar(uri: Uri): String? {
    val name = avatarCache.savePickedAvatar(uri)
    if (name == null) {
        localErrorRes.value = R.string.error_avatar_save_failed
    }
    return name
}

/** Загрузка [avatarUrl] с бэка в [avatarDir], если локального кэша ещё нет. */
fun VaskLocalDataStore.downloadProfileAvatarIfNeeded(token: String) {
    val url = profile.value.avatarUrl?.takeIf { it.isNotBlank() } ?: return
    val existingLocal = profile.value.avatarLocalUri?.toFilePath()
    if (existingLocal != null && File(existingLocal).exists()) {
        return
    }
    runCatching {
        val absolute = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "${backendApiBaseUrl().trimEnd('/')}/${url.trimStart('/')}"
        }
        avatarDir.mkdirs()
        val out = File(avatarDir, "profile_avatar.jpg")
        val connection = URL(absolute).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        try {
            if (connection.responseCode !in 200..299) {
                return
            }
            connection.inputStream.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        val fileUri = Uri.fromFile(out).toString()
        mainHandler.post {
            profile.value = profile.value.copy(avatarLocalUri = fileUri)
            save()
        }
    }
}

/**
 * Stores an avatar that was just uploaded to the current production node on the other production
 * nodes too, so contacts served by another node see it. A backend outside the production nodes
 * has no peer. Runs on the caller's worker thread; a failed copy is skipped.
 */
internal fun VaskLocalDataStore.mirrorAttachmentToPeer(attachmentId: String, bytes: ByteArray) {
    val token = sessionToken() ?: return
    val nodes = VaskNodeSelector.productionNodes.map { it.apiBase }
    val current = backendApiBaseUrl()
    if (current !in nodes) return
    val file = File(context.cacheDir, "mirror-$attachmentId").apply { writeBytes(bytes) }
    nodes.filter { it != current }.forEach { peer ->
        runCatching { VaskBackendClient({ peer }, {}, { _, _ -> }, { socksProxy }).uploadProfileAvatar(token, file) }
    }
    file.delete()
}
