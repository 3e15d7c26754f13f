package com.lorranex.android.data

import android.os.Handler
import java.io.File
import java.io.IOException

/**
 * Owns one data file; writes go through a sibling temp file to avoid leaving partial content.
 */
class VaskLocalPersistence(
    private val dataFile: File,
) {
    fun exists(): Boolean = dataFile.exists()

    @Throws(IOException::class)
    fun readText(): String = dataFile.readText()

    @Throws(IOException::class)
    fun writeText(text: String) {
        // The temp file sits in the same directory so the rename stays on one filesystem.
        val tempFile = File(dataFile.parentFile, "${dataFile.name}.tmp")
        tempFile.writeText(text)
        // Fall back to writing in place when the atomic rename is not possible.
        if (!tempFile.renameTo(dataFile)) {
            // On rename failure the temp copy is discarded and the plain write may be interrupted
            // midway.
            tempFile.delete()
            dataFile.writeText(text)
        }
    }

    fun writeTextAsync(
        text: String,
        mainHandler: Handler,
        onFailure: () -> Unit,
    ) {
        // Runs on a new thread per call; concurrent calls can race on the same temp file.
        Thread {
            runCatching { writeText(text) }
                .onFailure {
                    // Failure callback is delivered on the handler's thread, never on the writer
                    // thread.
                    mainHandler.post {
                        onFailure()
                    }
                }
        }.start()
    }

    fun lastModified(): Long = dataFile.lastModified()

    fun delete() {
        dataFile.delete()
    }

    fun moveCorruptAside(filesDir: File) {
        // Timestamp suffix keeps successive corrupt copies from overwriting each other; rename
        // result is ignored.
        val corruptFile = File(filesDir, "vask-local-data.corrupt-${System.currentTimeMillis()}.json")
        dataFile.renameTo(corruptFile)
    }
}
