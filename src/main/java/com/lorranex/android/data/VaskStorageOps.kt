/*
 * Measures and clears app-private media folders: audio under both the internal and external files
 * dirs, wallpapers, and avatars. Sizes come from File.length of regular files, summed per
 * category.
 */
package com.lorranex.android.data

import java.io.File

fun VaskLocalDataStore.localStorageSummary(): VaskLocalStorageSummary {
    var avatarCount = 0
    var avatarBytes = 0L
    var otherCount = 0
    var otherBytes = 0L
    var audioCount = 0
    var audioBytes = 0L

    // isAudio wins over isAvatar. Every call here passes isAvatar as false, so non-audio folders
    // count as other files.
    fun countDir(dir: File, isAvatar: Boolean, isAudio: Boolean) {
        if (!dir.exists()) return
        dir.walkTopDown().forEach { f ->
            if (f.isFile) {
                when {
                    isAudio -> {
                        audioCount++
                        audioBytes += f.length()
                    }
                    isAvatar -> {
                        avatarCount++
                        avatarBytes += f.length()
                    }
                    else -> {
                        otherCount++
                        otherBytes += f.length()
                    }
                }
            }
        }
    }

    val internalFiles = context.filesDir
    countDir(File(internalFiles, "audio"), isAvatar = false, isAudio = true)
    context.getExternalFilesDir(null)?.let { ext ->
        val extAudio = File(ext, "audio")
        // Skips the external audio folder when it is the same path as the internal one, so nothing
        // is counted twice.
        if (extAudio != File(internalFiles, "audio")) {
            countDir(extAudio, isAvatar = false, isAudio = true)
        }
    }
    countDir(File(internalFiles, "wallpapers"), isAvatar = false, isAudio = false)
    // Only direct children are counted here, so files in subfolders of avatars are ignored.
    File(internalFiles, "avatars").let { dir ->
        if (dir.exists()) {
            dir.listFiles()?.forEach { f ->
                if (f.isFile) {
                    avatarCount++
                    avatarBytes += f.length()
                }
            }
        }
    }

    // Avatars are reported as photos, and wallpapers as files.
    return VaskLocalStorageSummary(
        photoCount = avatarCount,
        photosBytes = avatarBytes,
        fileCount = otherCount,
        filesBytes = otherBytes,
        voiceCount = audioCount,
        voiceBytes = audioBytes,
    )
}

fun VaskLocalDataStore.clearLocalMediaCache() {
    fun clearDir(dir: File) {
        if (dir.exists()) {
            dir.deleteRecursively()
            // Recreates the emptied folder; folders that did not exist are left absent.
            dir.mkdirs()
        }
    }
    clearDir(File(context.filesDir, "audio"))
    context.getExternalFilesDir(null)?.let { ext ->
        clearDir(File(ext, "audio"))
    }
    clearDir(File(context.filesDir, "avatars"))
    clearDir(File(context.filesDir, "wallpapers"))
}
