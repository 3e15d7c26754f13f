/*
 * Opens the document at uri and turns it into HTML with a parser picked by contentType, using the
 * FB2 parser for any type not matched as epub, docx or mobi.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Picks a parser by content type; yields null when the document can't be opened or parsed.
internal class VaskBookReaderScreenVaskDocumentReaderScreenResultClosure1x1x1(
    private val contentType: String?,
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> VaskEpubHtmlParser.HtmlResult? {
    override suspend fun invoke(scope: CoroutineScope): VaskEpubHtmlParser.HtmlResult? = runCatching {
        when {
            // use closes each stream after parsing, and a null stream from openInputStream skips
            // parsing and ends as null.
            isEpubContentType(contentType) -> context.contentResolver.openInputStream(uri)?.use { VaskEpubHtmlParser.toHtml(it, context) }
            isDocxContentType(contentType) -> context.contentResolver.openInputStream(uri)?.use(VaskDocxHtmlParser::toHtml)
            isMobiContentType(contentType) -> context.contentResolver.openInputStream(uri)?.use(VaskMobiHtmlParser::toHtml)
            else -> context.contentResolver.openInputStream(uri)?.use(VaskFB2HtmlParser::toHtml)
        }?.let { html ->
            when (html) {
                is VaskEpubHtmlParser.HtmlResult -> html
                is String -> VaskEpubHtmlParser.HtmlResult(html, null)
                else -> null
            }
        }
    }.getOrNull()
}
