/*
 * Shows a local PDF full screen, in two stages. The screen first reads only the page count, and
 * until it arrives it shows a loading or failure message. Once the count is known, each visible
 * list item launches its own effect to render one page. Every count or render call opens and
 * closes its own file descriptor and PdfRenderer, so no renderer is shared and calls need no
 * order.
 */
package com.lorranex.android.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen in-app reader for a local PDF uri. The page count is read on the IO dispatcher, then every page is
 * rendered to a bitmap off the main thread and shown in a vertically scrolling LazyColumn, with a close button in the
 * top-end corner.
 */
@Composable
fun VaskPdfReaderScreen(uri: Uri, onClose: () -> Unit) {
    val context = LocalContext.current
    // Zero means the count is not known yet, which selects the loading branch below.
    var pages by remember { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(uri) {
        val count = withContext(Dispatchers.IO) { countPages(context, uri) }
        // A null count (open failed) and a count of zero both end in the failure message, so an
        // empty document never shows an empty list.
        if (count != null && count > 0) pages = count else failed = true
    }
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF2A2A2E))) {
        // The pages check comes first, and the effect sets only one of pages and failed, so at
        // most one branch applies.
        when {
            pages > 0 -> LazyColumn(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Items are composed lazily, so a page is rendered only when its item enters
                // composition.
                items(pages) { index -> PdfPageImage(uri, index) }
            }
            failed -> Box(modifier = Modifier.align(Alignment.Center)) { Text("Could not open this PDF", color = Color(0xFFBBBBBB), fontSize = 15.sp) }
            else -> Box(modifier = Modifier.align(Alignment.Center)) { Text("Loading…", color = Color(0xFFBBBBBB), fontSize = 15.sp) }
        }
        // This is declared after the content in the same Box, so it draws over the list.
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(40.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape)
        ) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
    }
}

@Composable
private fun PdfPageImage(uri: Uri, pageIndex: Int) {
    val context = LocalContext.current
    var bmp by remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    // The bitmap stays null while rendering runs, and it also stays null if rendering fails, so
    // the placeholder then remains.
    LaunchedEffect(pageIndex) {
        bmp = withContext(Dispatchers.IO) { renderPage(context, uri, pageIndex) }
    }
    // A delegated property can't be smart-cast, so the local copy lets the non-null branch use it
    // directly.
    val current = bmp
    if (current != null) {
        Image(bitmap = current.asImageBitmap(), contentDescription = "PDF page ${pageIndex + 1}", modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
    } else {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
            Text("…", color = Color(0xFF999999), fontSize = 14.sp)
        }
    }
}

/** Number of pages of the PDF at [uri]; null when it can't be opened. */
private fun countPages(context: android.content.Context, uri: Uri): Int? = runCatching {
    // A null descriptor yields null through the safe call, and any exception is turned into null
    // by runCatching.
    context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
        android.graphics.pdf.PdfRenderer(fd).use { renderer -> renderer.pageCount }
    }
}.getOrNull()

/**
 * Page [pageIndex] of the PDF at [uri] as a bitmap about 1080 px wide on a white background; null
 * when the file or the page can't be read.
 */
private fun renderPage(context: android.content.Context, uri: Uri, pageIndex: Int): android.graphics.Bitmap? = runCatching {
    context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
        android.graphics.pdf.PdfRenderer(fd).use { renderer ->
            renderer.openPage(pageIndex).use { page ->
                val scale = 1080f / page.width.coerceAtLeast(1)
                val bitmap = android.graphics.Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    android.graphics.Bitmap.Config.ARGB_8888,
                )
                // A new ARGB_8888 bitmap starts transparent, so without this fill, unpainted areas
                // would show the dark screen background.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                // With no clip and no transform, the whole page is scaled to fill the bitmap.
                page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The bitmap outlives the page, renderer and descriptor, which are closed as the
                // use blocks exit.
                bitmap
            }
        }
    }
}.getOrNull()
