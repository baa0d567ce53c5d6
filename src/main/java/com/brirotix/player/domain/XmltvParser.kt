/*
 * Parses an XMLTV guide stream with SAX into Programme rows, keeping only programmes that resolve
 * to a target channel and fall in a window around a given instant. Both public parse overloads
 * feed parseResolved with a resolve function, which maps a guide channel id to output ids, and a
 * declare callback for channel definitions. The anonymous handler builds up per-programme state
 * between the start and end tags and emits rows when a programme closes. A filtering input stream
 * rejects entity declarations before the parser sees them. After parsing, rows are deduplicated,
 * missing stop times are estimated per channel, and the result is sorted.
 */
package com.brirotix.player.domain

import java.io.FilterInputStream
import java.io.InputStream
import java.io.StringReader
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.DefaultHandler2

object XmltvParser {
    /**
     * Group 1 takes 12 digits (to the minute) or 14 digits (to the second), and group 2 takes an
     * optional +hhmm/-hhmm offset or Z. For example, fourteen digits followed by " +0100" yields
     * those digits and "+0100".
     */
    private val timestampPattern = Regex("""^(\d{12}|\d{14})(?:\s*([+-]\d{4}|Z))?$""")
    private val secondsFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.ROOT)
    private val minutesFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmm Z", Locale.ROOT)

    fun timestamp(value: String): Instant? {
        val match = timestampPattern.matchEntire(value.trim()) ?: return null
        val instant = match.groupValues[1]
        val suppliedOffset = match.groupValues[2]
        // Both a missing offset and Z become "+0000", so the time is read as UTC; the Z letter in
        // the formatter patterns accepts only a numeric offset.
        val zone = if (suppliedOffset.isBlank() || suppliedOffset == "Z") "+0000"
            else suppliedOffset
        // Digits that match the regex but are not a valid date-time, such as month 13, make parse
        // throw; that is turned into null.
        return runCatching {
            OffsetDateTime.parse(
                "$instant $zone",
                if (instant.length == 14) secondsFormatter else minutesFormatter
            ).toInstant()
        }.getOrNull()
    }

    /**
     * Channel ids are matched exactly, so a programme yields at most one row, under its own guide
     * id; channel definitions are ignored.
     */
    fun parse(
        input: InputStream,
        channelIds: Set<String>,
        now: Instant,
        maxProgrammes: Int = 500_000
    ): List<Programme> =
        parseResolved(
            input,
            now,
            maxProgrammes,
            resolve = { channel, _ -> setOf(channel).intersect(channelIds) },
            declare = { _, _ -> }
        )

    /**
     * GuideChannels decides the mapping: each id returned by resolve gets its own copy of the
     * programme, and declare receives each channel id with its display names.
     */
    fun parse(
        input: InputStream,
        channels: GuideChannels,
        now: Instant,
        maxProgrammes: Int = 500_000,
        onProgress: (seen: Int, matched: Int) -> Unit = { _, _ -> }
    ): List<Programme> =
        parseResolved(
            input,
            now,
            maxProgrammes,
            resolve = { id, _ -> channels.resolve(id) },
            declare = channels::declare,
            onProgress = onProgress
        )

    /**
     * The shown callers ignore the names argument of resolve, and the handler always passes an
     * empty list to it.
     */
    private fun parseResolved(
        input: InputStream,
        now: Instant,
        maxProgrammes: Int,
        resolve: (channel: String, names: List<String>) -> Set<String>,
        declare: (id: String, names: List<String>) -> Unit,
        onProgress: (seen: Int, matched: Int) -> Unit = { _, _ -> }
    ): List<Programme> {
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = false; isValidating = false
        }
        // External entities are switched off; the DTD-loading feature is specific to one parser
        // family, so a parser that rejects it is tolerated.
        val reader = factory.newSAXParser().xmlReader.apply {
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            runCatching {
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
        }
        val rows = mutableListOf<Programme>()
        var seen = 0
        // This flag is set by a tv element anywhere in the document, not only at the root, and is
        // checked only after the full parse.
        var validRoot = false

        val handler = object : DefaultHandler2() {
            // This is non-null only inside a channel element that has an id attribute;
            // display-name text is collected only while it is set.
            private var definition: String? = null
            private val names = mutableListOf<String>()
            private var channel = ""
            private var start: Instant? = null
            private var stop: Instant? = null
            private var title = ""
            private var description = ""
            private val categories = linkedSetOf<String>()
            // The buffer is cleared at every start and end tag, so it holds only the text since
            // the last tag, which is the content of a leaf element.
            private val text = StringBuilder()

            // Rechaza declaraciones de entidades y sustituye las entidades
            // externas por contenido vacío.
            override fun internalEntityDecl(name: String, value: String) =
                throw SAXException("Entidades internas no permitidas.")
            override fun externalEntityDecl(
                name: String?,
                publicId: String?,
                systemId: String?
            ) = throw SAXException("Entidades externas no permitidas.")
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
                InputSource(StringReader(""))

            override fun startElement(
                uri: String?,
                localName: String?,
                qName: String,
                attributes: Attributes
            ) {
                if (qName == "tv") validRoot = true
                if (qName == "channel") {
                    definition = attributes.getValue("id"); names.clear()
                }
                if (qName == "programme") {
                    // Every programme element counts, matched or not. Going over maxProgrammes
                    // aborts the whole parse with no partial result.
                    if (++seen > maxProgrammes) throw SAXException("La guía supera el límite de programas.")
                    channel = attributes.getValue("channel").orEmpty()
                    start = timestamp(attributes.getValue("start").orEmpty())
                    // An unparseable start later drops the programme, while an unparseable or
                    // missing stop leaves it open-ended.
                    stop = timestamp(attributes.getValue("stop").orEmpty())
                    title = ""; description = ""; categories.clear()
                }
                text.setLength(0)
            }

            override fun characters(ch: CharArray, offset: Int, length: Int) {
                // Limitar la acumulación mantiene la memoria acotada.
                if (text.length < 32_000) {
                    // Text is capped at 32,000 characters per element, and anything beyond that is
                    // silently cut off.
                    text.append(ch, offset, minOf(length, 32_000 - text.length))
                }
            }

            override fun endElement(uri: String?, localName: String?, qName: String) {
                if (qName == "display-name" && definition != null) names += text.toString().trim()
                // The channel is declared only when it had an id, but definition is reset either
                // way.
                if (qName == "channel") definition?.let { declare(it, names) }.also { definition = null }
                // The first title wins, the last desc wins, and categories are deduplicated in
                // order of arrival.
                if (qName == "title" && title.isEmpty()) title = text.toString().trim()
                if (qName == "desc") description = text.toString().trim()
                if (qName == "category") text.toString().trim().takeIf { it.isNotBlank() }?.let(categories::add)
                if (qName == "programme") {
                    val beginning = start
                    val ending = stop
                    // A programme is kept if it has a start, a title, a stop after its start (when
                    // present), and a start before now + 7 days. Its end, or start + 12 h when
                    // there is no stop, must also be after now − 6 h. With now at 12:00, an open
                    // programme that started at 23:00 the day before is kept (assumed end 11:00 >
                    // 06:00), while one that started at 17:00 is dropped (05:00).
                    if (beginning != null
                        && title.isNotEmpty()
                        && (ending == null || ending > beginning)
                        && beginning < now.plusSeconds(7 * 24 * 3600L)
                        && (ending ?: beginning.plusSeconds(12 * 3600L))
                            > now.minusSeconds(6 * 3600L)
                    ) {
                        // An empty resolved set discards the programme. Categories are copied
                        // because the set is cleared for the next programme.
                        resolve(channel, emptyList()).forEach { id ->
                            rows += Programme(
                                id, beginning, stop, title, description,
                                categories = categories.toSet()
                            )
                        }
                    }
                }
                // Reporta el avance cada 200 programas.
                if (qName == "programme" && seen % 200 == 0) onProgress(seen, rows.size)
                text.setLength(0)
            }
        }
        reader.contentHandler = handler
        reader.entityResolver = handler
        // The declaration handler is what routes entity declarations to the throwing overrides
        // above; it is optional because some readers refuse it.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        runCatching {
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler)
        }
        // The stream scans every byte for "<!ENTITY", ignoring case. The partial match count
        // persists between reads, so a marker split across two buffers is still caught.
        val guarded = object : FilterInputStream(input) {
            private val marker = "<!ENTITY".toByteArray(Charsets.US_ASCII)
            private var matched = 0

            private fun scan(value: Int) {
                // End of stream (-1) and zero bytes leave the partial match unchanged.
                if (value <= 0) return
                // Lowercase ASCII letters are shifted to uppercase, so "<!entity" matches too.
                val byte = if (value in 'a'.code..'z'.code) value - 32 else value
                matched = when (byte) {
                    marker[matched].toInt() -> matched + 1
                    // On a mismatch, a '<' restarts the match at length 1. For example, in
                    // "<<!ENTITY" the second '<' keeps the match alive.
                    marker[0].toInt() -> 1
                    else -> 0
                }
                if (matched == marker.size) {
                    throw SAXException("Declaraciones de entidades no permitidas.")
                }
            }

            override fun read(): Int = `in`.read().also(::scan)
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
                `in`.read(bytes, offset, length).also { readCount ->
                    for (index in offset until offset + readCount) {
                        scan(bytes[index].toInt() and 0xFF)
                    }
                }
        }
        reader.parse(InputSource(guarded))
        onProgress(seen, rows.size)
        if (!validRoot) throw IllegalArgumentException("La respuesta no es una guía XMLTV.")

        // Elimina duplicados y, dentro de cada canal, estima el final implícito
        // con el inicio del siguiente programa si llega dentro de 12 horas.
        return rows
            .distinctBy { Triple(it.channelId, it.start, it.title) }
            .groupBy { it.channelId }
            .values.flatMap { programmes ->
                val ordered = programmes.sortedBy { it.start }
                ordered.mapIndexed { index, programme ->
                    val next = ordered.getOrNull(index + 1)
                    // For example, a programme at 20:00 with no stop, followed by one at 21:30,
                    // gets stop 21:30 and is marked estimated. toHours truncates, so a gap of 12 h
                    // 59 m still counts as 12 and is filled, while a gap of 13 h is not.
                    if (programme.stop == null
                        && next != null
                        && next.start > programme.start
                        && Duration.between(programme.start, next.start).toHours() <= 12
                    ) {
                        programme.copy(stop = next.start, estimated = true)
                    } else {
                        programme
                    }
                }
            }
            .sortedWith(compareBy(Programme::channelId, Programme::start))
    }

    /**
     * La guía suele venir ordenada, pero esta función no depende de ese detalle y
     * permite que solapes marginales produzcan una elección estable.
     */
    fun current(programmes: List<Programme>, now: Instant): Programme? =
        programmes.filter { it.start <= now && it.stop?.let { stop -> now < stop } == true }
            .maxByOrNull { it.start }
}
