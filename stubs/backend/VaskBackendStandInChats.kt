/*
 * Part of the backend stand-in (see VaskBackendStandIn.kt): the chat helpers the app calls beyond
 * plain messages. No outside service is reached; each answer is made from its input:
 * - ai/voice-translate streams the voice message back as WAV segments (16 kHz mono, one sample per
 *   byte of the stored audio), one JSON line per second of sound;
 * - ai/image-translate describes the image it is sent (format, size in pixels and bytes);
 * - ai/generate-media draws a picture (PNG) or an animation (GIF) with one stripe per word of the
 *   prompt, in colours taken from the words; it makes no video;
 * - yandex/public/music-card posts a music card for the shared track path into the chat or group;
 * - the books bot (handle "books") answers a text with a card for the book it names ("Author - Title"),
 *   and bots/books/acquire and acquire-audio make the book (FB2 or EPUB) and its audiobook parts
 *   (silent MP3) from that card;
 * - the food bot (handle "food") answers a text with a wellness poll about it, and
 *   bots/food/wellness-answer records the answer to one of its polls.
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.backend.VaskBackendStandIn.Account
import stubs.backend.VaskBackendStandIn.Attachment
import stubs.backend.VaskBackendStandIn.Blob
import stubs.backend.VaskBackendStandIn.Fail
import stubs.backend.VaskBackendStandIn.Message
import stubs.backend.VaskBackendStandIn.Req

internal fun VaskBackendStandIn.chatRoutes(app: Javalin) {
    val books = bot("books", "Books")
    val food = bot("food", "Food")
    app.after("/chats/{chatId}/messages") { ctx ->
        if (ctx.method() == POST && ctx.statusCode() == 200) synchronized(lock) {
            answerBookQuery(ctx.pathParam("chatId"), books)
            answerWithWellnessPoll(ctx.pathParam("chatId"), food)
        }
    }
    app.on(POST, "/bots/food/wellness-answer") {
        val key = body.str("key") ?: throw Fail(400, "key_required")
        val value = body.str("value") ?: throw Fail(400, "value_required")
        val poll = messages.values.filter { it.authorId == food.id && me.id in chats[it.conversationId]?.userIds.orEmpty() }
            .mapNotNull { it.payload?.optJSONArray("polls") }
            .flatMap { polls -> (0 until polls.length()).map(polls::getJSONObject) }
            .firstOrNull { it.optString("key") == key } ?: throw Fail(404, "poll_not_found")
        val options = poll.getJSONArray("options")
        if ((0 until options.length()).none { options.optString(it) == value }) throw Fail(400, "invalid_value")
        val answer = JSONObject().put("userId", me.id).put("question", poll.getString("text")).put("value", value).put("answeredAt", now())
        services.wellnessAnswers[key] = answer
        JSONObject().put("answer", answer)
    }

    app.on(POST, "/ai/voice-translate") {
        val id = body.str("attachmentId") ?: throw Fail(400, "attachment_required")
        val attachment = (attachments[id] ?: messages[id]?.attachment)?.takeIf { it.blob.contentType.startsWith("audio/") }
            ?: throw Fail(404, "not_found")
        val allowed = attachment.chatId?.let { me.id in chats[it]?.userIds.orEmpty() } ?: attachment.groupId?.let { groups[it]?.members?.containsKey(me.id) }
        if (allowed != true) throw Fail(404, "not_found")
        val lines = attachment.blob.bytes.toList().chunked(16_000).joinToString("\n") { second ->
            val pcm = ByteArray(second.size * 2)
            second.forEachIndexed { i, byte -> pcm[i * 2 + 1] = (byte.toInt() - 128).toByte() }
            JSONObject().put("type", "segment").put("audioBase64", Base64.getEncoder().encodeToString(wav(pcm))).toString()
        }
        Blob("$lines\n".toByteArray(), "application/x-ndjson")
    }
    app.on(POST, "/ai/image-translate") {
        val image = body.str("imageBase64")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: throw Fail(400, "image_required")
        val language = body.str("targetLanguage") ?: "en"
        val format = when {
            image.size > 3 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte() -> "JPEG"
            image.size > 3 && image[1] == 'P'.code.toByte() && image[2] == 'N'.code.toByte() -> "PNG"
            else -> "unknown"
        }
        val picture = runCatching { ImageIO.read(image.inputStream()) }.getOrNull()
        val size = picture?.let { "${it.width}x${it.height}, " }.orEmpty()
        JSONObject().put("translated", "[$language] No text found in the $format image ($size${image.size} bytes)")
    }
    app.on(POST, "/ai/generate-media") {
        val prompt = body.str("prompt") ?: throw Fail(400, "prompt_required")
        val side = if (body.optString("quality") == "advanced") 256 else 64
        val words = prompt.split(Regex("\\s+")).filter { it.isNotBlank() }
        fun frame(shift: Int) = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB).apply {
            val stripe = (side + words.size - 1) / words.size
            for (y in 0 until side) for (x in 0 until side) setRGB(x, y, Color(words[(y / stripe + shift) % words.size].hashCode() and 0xFFFFFF).rgb)
        }
        val out = ByteArrayOutputStream()
        val contentType = when (body.optString("kind")) {
            "image" -> "image/png".also { ImageIO.write(frame(0), "png", out) }
            "gif" -> "image/gif".also {
                val writer = ImageIO.getImageWritersByFormatName("gif").next()
                ImageIO.createImageOutputStream(out).use { stream ->
                    writer.output = stream
                    writer.prepareWriteSequence(null)
                    words.indices.forEach { writer.writeToSequence(IIOImage(frame(it), null, null), null) }
                    writer.endWriteSequence()
                }
            }
            else -> throw Fail(422, "kind_not_supported")
        }
        JSONObject().put("contentType", contentType).put("base64", Base64.getEncoder().encodeToString(out.toByteArray()))
    }

    app.on(POST, "/yandex/public/music-card") {
        val path = body.str("path") ?: throw Fail(400, "path_required")
        // The share screen's groups send the group's id as the chatId.
        val group = groups[body.optString("chatId")]?.takeIf { it.members.containsKey(me.id) }
        val chat = if (group == null) myChat(body.optString("chatId")) else null
        val name = path.trimEnd('/').substringAfterLast('/').substringBeforeLast('.')
        val folder = path.trimEnd('/').substringBeforeLast('/', "").substringAfterLast('/')
        val message = Message(newId(), group?.id ?: chat!!.id, group != null, me.id, "musicCard", now())
        message.text = name
        message.payload = JSONObject().put("path", path).put("title", name.substringAfter(" - ")).put("hasCover", false)
            .put("artist", if (" - " in name) name.substringBefore(" - ") else folder)
        if (group != null) added(group, message) else added(chat!!, message)
    }

    /** The card message, the card and the format that {chatId, messageId, sourceId, acquisitionId} name. */
    fun Req.bookFormat(): Triple<Message, JSONObject, JSONObject> {
        val message = myMessage(body.optString("chatId"), body.optString("messageId"))
        val cards = message.payload?.optJSONArray("cards") ?: throw Fail(404, "book_not_found")
        for (i in 0 until cards.length()) {
            val card = cards.getJSONObject(i).takeIf { it.optString("sourceId") == body.optString("sourceId") } ?: continue
            val formats = card.getJSONArray("formats")
            for (f in 0 until formats.length()) {
                val format = formats.getJSONObject(f)
                if (format.optString("acquisitionId") == body.optString("acquisitionId")) return Triple(message, card, format)
            }
        }
        throw Fail(404, "book_not_found")
    }

    app.on(POST, "/bots/books/acquire") {
        val (message, card, format) = bookFormat()
        val title = card.getString("title")
        val authors = card.getJSONArray("authors").join(", ").replace("\"", "")
        val file = when (format.getString("format")) {
            "fb2" -> fb2(title, authors, card.getString("fallbackText"))
            "epub" -> epub(title, authors, card.getString("fallbackText"))
            else -> throw Fail(422, "format_not_supported")
        }
        val fileName = "${title.replace(Regex("[^\\p{L}\\p{N} ]"), "_")}.${format.getString("format")}"
        val attachment = Attachment(newId(), Blob(file, format.getString("mediaType"), fileName), null, chatId = message.conversationId)
        attachments[attachment.id] = attachment
        card.put("acquired", JSONObject().put("format", format.getString("format")).put("fileName", fileName)
            .put("contentType", format.getString("mediaType")).put("byteSize", file.size).put("attachmentId", attachment.id))
        changed(message, "book")
    }
    app.on(POST, "/bots/books/acquire-audio") {
        val (_, card, format) = bookFormat()
        val words = card.getString("title").split(' ').filter { it.isNotBlank() }
        val base = "http://${ctx.host()}/bots/books/audio/${format.getString("acquisitionId")}"
        val parts = JSONArray((1..words.size.coerceIn(2, 4)).map { "$base/$it.mp3" })
        JSONObject().put("audio", JSONObject().put("url", parts.getString(0)).put("parts", parts)
            .put("title", card.getString("title")).put("artist", card.getJSONArray("authors").join(", ").replace("\"", "")))
    }
    // The parts are fetched straight from the host, without the session, as from a file host.
    app.on(GET, "/bots/books/audio/{acquisitionId}/{part}", open = true) {
        val seconds = path("part").substringBefore('.').toIntOrNull() ?: throw Fail(404, "not_found")
        // Silent MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz, mono: 417 bytes and 26 ms each.
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte() }
        Blob(ByteArray(frame.size * seconds * 38) { frame[it % frame.size] }, "audio/mpeg")
    }
}

/** A bot's account, which users add as a contact by its handle. */
private fun VaskBackendStandIn.bot(handle: String, name: String): Account = synchronized(lock) {
    accounts.values.firstOrNull { it.handle == handle }
        ?: Account(newId(), handle, newId(), name, handle, now()).also { accounts[it.id] = it }
}

/** The bot answers the latest text a user sent it with a card for the book it names. */
private fun VaskBackendStandIn.answerBookQuery(chatId: String, bot: Account) {
    val chat = chats[chatId]?.takeIf { bot.id in it.userIds } ?: return
    val query = messages.values.lastOrNull { it.conversationId == chat.id }?.takeIf { it.authorId != bot.id }?.text?.trim() ?: return
    val author = query.substringBefore(" - ", "").trim()
    val title = query.substringAfter(" - ").trim()
    fun format(format: String, mediaType: String, action: String) = JSONObject().put("format", format).put("mediaType", mediaType)
        .put("action", action).put("acquisitionId", newId()).put("title", format.uppercase())
    val card = JSONObject().put("id", newId()).put("title", title).put("authors", JSONArray(listOfNotNull(author.takeIf { it.isNotEmpty() })))
        .put("sourceId", "vask-books").put("sourceName", "Vask books").put("fallbackText", "$title${if (author.isEmpty()) "" else " by $author"}")
        .put("formats", JSONArray(listOf(
            format("fb2", "application/x-fictionbook+xml", "acquire"),
            format("epub", "application/epub+zip", "acquire"),
            format("mp3", "audio/mpeg", "acquire_audio"),
        )))
    val reply = Message(newId(), chat.id, false, bot.id, "book_card_list", now())
    reply.text = card.getString("fallbackText")
    reply.payload = JSONObject().put("kind", "book_card_list").put("query", query).put("cards", JSONArray().put(card))
    added(chat, reply)
}

/** The food bot answers the latest text a user sent it with a poll on how they feel after it. */
private fun VaskBackendStandIn.answerWithWellnessPoll(chatId: String, bot: Account) {
    val chat = chats[chatId]?.takeIf { bot.id in it.userIds } ?: return
    val meal = messages.values.lastOrNull { it.conversationId == chat.id }?.takeIf { it.authorId != bot.id }?.text?.trim() ?: return
    val reply = Message(newId(), chat.id, false, bot.id, "text", now())
    reply.text = "How do you feel after \u201c$meal\u201d?"
    reply.payload = JSONObject().put("kind", "wellness_poll").put("polls", JSONArray().put(JSONObject().put("key", newId())
        .put("text", reply.text).put("options", JSONArray(listOf("Great", "Fine", "Heavy", "Unwell")))))
    added(chat, reply)
}

private fun fb2(title: String, authors: String, text: String): ByteArray {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return """<?xml version="1.0" encoding="UTF-8"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"><description><title-info>
<author><last-name>${esc(authors)}</last-name></author><book-title>${esc(title)}</book-title></title-info></description>
<body><title><p>${esc(title)}</p></title><section><p>${esc(text)}</p></section></body></FictionBook>""".toByteArray()
}

private fun epub(title: String, authors: String, text: String): ByteArray {
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        fun entry(name: String, content: String) { zip.putNextEntry(ZipEntry(name)); zip.write(content.toByteArray()); zip.closeEntry() }
        entry("mimetype", "application/epub+zip")
        entry("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
        entry("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>${esc(title)}</dc:title><dc:creator>${esc(authors)}</dc:creator></metadata>
<manifest><item id="text" href="text.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""")
        entry("OEBPS/text.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>")
    }
    return out.toByteArray()
}

/** A WAV file of 16-bit mono PCM at 16 kHz. */
private fun wav(pcm: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    fun int(value: Int, size: Int) = repeat(size) { out.write((value shr (8 * it)) and 0xFF) }
    out.write("RIFF".toByteArray()); int(36 + pcm.size, 4); out.write("WAVEfmt ".toByteArray())
    int(16, 4); int(1, 2); int(1, 2); int(16_000, 4); int(32_000, 4); int(2, 2); int(16, 2)
    out.write("data".toByteArray()); int(pcm.size, 4); out.write(pcm)
    return out.toByteArray()
}
