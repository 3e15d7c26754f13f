package com.lorranex.android.data

import android.os.Handler
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Owns one data file; writes go through a sibling temp file to avoid leaving partial content.
 */
class VaskLocalPersistence(
    private val dataFile: File,
) {
    // One writer thread at most, which ends once the queue has been idle for a second.
    private val writeExecutor = ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue())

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
        // Runs on a single writer thread; calls are written one at a time in request order.
        writeExecutor.execute {
            runCatching { writeText(text) }
                .onFailure {
                    // Failure callback is delivered on the handler's thread, never on the writer
                    // thread.
                    mainHandler.post {
                        onFailure()
                    }
                }
        }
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
