/*
 * Opens a document from a Uri as paged HTML in Compose. On each new uri, VaskDocumentReaderScreen
 * runs a conversion on Dispatchers.IO, splits the returned HTML with splitHtmlPages and keeps the
 * pages, base URL, page index and error flag in remembered state. The current page renders through
 * VaskPagedWebView, under a bottom page-navigation row and a close button. The content-type checks
 * and htmlEscape are standalone helpers.
 */
package com.lorranex.android.chat

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Paged document viewer: converts the document to HTML off the main thread and shows it page by page. */
@Composable
fun VaskDocumentReaderScreen(
    uri: Uri,
    contentType: String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var htmlPages by remember { mutableStateOf<List<String>>(emptyList()) }
    var baseUrl by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf(0) }
    var loadError by remember { mutableStateOf(false) }

    // Restarts whenever uri changes. The assignments after withContext run back on the
    // composition's context, so writing Compose state there is fine.
    LaunchedEffect(uri) {
        val output = withContext(
            Dispatchers.IO,
            VaskBookReaderScreenVaskDocumentReaderScreenResultClosure1x1x1(contentType, context, uri),
        )
        // A null result or blank HTML counts as a failure. While htmlPages is still empty, the
        // when below then shows the error text.
        if (output != null && output.html.isNotBlank()) {
            htmlPages = splitHtmlPages(output.html)
            baseUrl = output.baseUrl
            // Resets to the first page so that an index left from an earlier document cannot point
            // past the new list.
            page = 0
        } else {
            loadError = true
        }
    }

    // Children draw in order, so the close button declared last sits above the page content.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFFBF9F5))) {
        // Pages take priority over the error flag, and the error flag over the loading text.
        when {
            htmlPages.isNotEmpty() -> {
                // Keyed on the page so each page gets its own WebView.
                key(page) {
                    // This branch only runs with at least one page, so size - 1 is at least 0 and
                    // the coerceIn range is valid.
                    VaskPagedWebView(baseUrl = baseUrl, html = htmlPages[page.coerceIn(0, htmlPages.size - 1)])
                }
                val canPrev = page > 0
                val canNext = page < htmlPages.size - 1
                // Pill-style page navigation at the bottom.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xCC1C1C1E)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Besides enabled = canPrev, onClick and the tint re-check the bounds from the
                    // current page value.
                    IconButton(
                        onClick = { if (page > 0) page = page - 1 },
                        enabled = canPrev,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowLeft,
                            contentDescription = "Previous",
                            tint = if (page > 0) Color.White else Color.White.copy(alpha = 0.3f),
                        )
                    }
                    // The index is zero-based, so page 0 of 3 pages reads "1 / 3".
                    Text(
                        text = "${page + 1} / ${htmlPages.size}",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                    IconButton(
                        onClick = { if (page < htmlPages.size - 1) page = page + 1 },
                        enabled = canNext,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = "Next",
                            tint = if (page < htmlPages.size - 1) Color.White else Color.White.copy(alpha = 0.3f),
                        )
                    }
                }
            }
            loadError -> {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    Text("Could not open this file", color = Color(0xFF444444), fontSize = 15.sp)
                }
            }
            else -> {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    Text("Loading…", color = Color(0xFF444444), fontSize = 15.sp)
                }
            }
        }
        // Close button anchored top-trailing.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(40.dp)
                .background(Color.Black.copy(alpha = 0.35f), shape = CircleShape),
            content = { Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = Color.White,
            ) },
        )
    }
}

/** Split an HTML document into pages by chunking the body, repeating the head and tail on every page.
 *  Cuts after the last closing `</p>`/`</h*>` that starts before maxChars, if there is one. */
private fun splitHtmlPages(html: String, maxChars: Int = 70_000): List<String> {
    // Uses the first </head> and the last </body>. If either is missing, or the span between them
    // (including the </head> tag) is at most maxChars, the document stays a single page.
    val headEnd = html.indexOf("</head>")
    val bodyEnd = html.lastIndexOf("</body>")
    if (headEnd < 0 || bodyEnd < 0 || bodyEnd - headEnd <= maxChars) return listOf(html)
    // head keeps the </head> tag and tail starts at </body>, so head + slice + tail is a complete
    // document for each page.
    val head = html.substring(0, headEnd + "</head>".length)
    val body = html.substring(headEnd + "</head>".length, bodyEnd)
    val tail = html.substring(bodyEnd)
    val pages = mutableListOf<String>()
    var cursor = 0
    while (cursor < body.length) {
        val windowEnd = (cursor + maxChars).coerceAtMost(body.length)
        val safeEnd = if (windowEnd < body.length) {
            // lastIndexOf with fromIndex windowEnd - 1 finds tags that start inside the window, so
            // the tag itself may end a few characters past windowEnd.
            val lastP = body.lastIndexOf("</p>", windowEnd - 1)
            val lastH = listOf("</h1>", "</h2>", "</h3>", "</hr>")
                .map { body.lastIndexOf(it, windowEnd - 1) }.maxOrNull() ?: -1
            val boundary = maxOf(lastP, lastH)
            // All four heading-side tags are 5 characters and </p> is 4, so the cut lands right
            // after the tag. For example, with cursor 0 and the last </p> at 69,990, safeEnd is
            // 69,994. If no tag starts after cursor, the cut falls at windowEnd regardless of
            // markup.
            if (boundary > cursor) boundary + (if (lastH > lastP) "</h1>".length else "</p>".length) else windowEnd
        } else {
            windowEnd
        }
        val slice = body.substring(cursor, safeEnd)
        pages.add(head + slice + tail)
        // safeEnd is always greater than cursor, so the loop always advances and ends.
        cursor = safeEnd
    }
    return pages
}

/**
 * The match ignores case through Locale.ROOT lowercasing. A null contentType compares unequal and
 * returns false; the same holds for the checks below.
 */
fun isEpubContentType(contentType: String?): Boolean =
    contentType?.lowercase(Locale.ROOT) == "application/epub+zip"

fun isDocxContentType(contentType: String?): Boolean =
    contentType?.lowercase(Locale.ROOT) == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

/**
 * Accepts either of two MIME types.
 */
fun isMobiContentType(contentType: String?): Boolean =
    contentType?.lowercase(Locale.ROOT) == "application/x-mobipocket-ebook" ||
        contentType?.lowercase(Locale.ROOT) == "application/vnd.amazon.ebook"

fun isPdfContentType(contentType: String?): Boolean =
    contentType?.lowercase(Locale.ROOT) == "application/pdf"

/** Shows one prepared HTML page in a WebView with JavaScript disabled. */
@Composable
private fun VaskPagedWebView(baseUrl: String?, html: String) {
    // factory creates and configures the WebView once for this call site, and update reloads the
    // HTML when baseUrl or html change. Because the caller keys on page, each page gets a fresh
    // WebView. A null baseUrl falls back to about:blank.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // With JavaScript off and the zoom fixed at 100 percent, file and content access
                // are on so that resources relative to baseUrl can load. The background repeats
                // the screen's colour.
                settings.javaScriptEnabled = false
                settings.textZoom = 100
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                setBackgroundColor(android.graphics.Color.parseColor("#FBF9F5"))
            }
        },
        update = { webView ->
            webView.loadDataWithBaseURL(baseUrl ?: "about:blank", html, "text/html", "UTF-8", null)
        },
    )
}

/**
 * The ampersand is replaced first so that the entities added afterwards are not escaped again,
 * e.g. "a<b&c" becomes "a&lt;b&amp;c".
 */
internal fun htmlEscape(input: String): String =
    input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
