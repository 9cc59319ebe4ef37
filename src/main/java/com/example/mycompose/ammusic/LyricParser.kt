/*
 * Uses three regexes: LRC time tags, word-timed line headers, and word entries. parse builds the
 * translation map first, then parses the word-timed text and falls back to LRC only when that
 * gives no lines. Both parsers return lines sorted by start time.
 */
package com.example.mycompose.ammusic

/**
 * Turns [LyricData] into timed lines. Word-timed lyrics win over the LRC text when present; an LRC
 * line becomes one word that lasts until the next line. Translations join their line by start time.
 */
object LyricParser {
    /**
     * Accepts [mm:ss] or [mm:ss.f] with '.' or ':' before the fraction; padding and truncating to
     * three digits gives [01:02.5] = 62500 ms and [01:02.345] = 62345 ms.
     */
    private val lrcTime = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")
    private val yrcLine = Regex("""^\[(\d+),(\d+)](.*)$""")
    /**
     * Each entry is (start,duration,n)text; the third number is matched but not kept, and the text
     * runs up to the next '('.
     */
    private val yrcWord = Regex("""\((\d+),(\d+),\d+\)([^(]*)""")
    private const val LAST_LINE_MS = 5000L

    fun parse(data: LyricData): List<LyricLine> {
        val translations = parseLrc(data.tlyric.orEmpty()).toMap()
        val lines = parseYrc(data.yrc.orEmpty()).ifEmpty {
            val timed = parseLrc(data.lrc)
            timed.mapIndexed { i, (time, text) ->
                val end = timed.getOrNull(i + 1)?.first ?: (time + LAST_LINE_MS)
                LyricLine(time, listOf(LyricWord(time, end - time, text)))
            }
        }
        // A translation attaches only when its time equals the line's start exactly; when times
        // repeat, toMap keeps the last one.
        return lines.map { it.copy(translation = translations[it.startTime]) }
    }

    /** (start, text) pairs sorted by time; metadata tags and lines with no text are skipped. */
    private fun parseLrc(text: String): List<Pair<Long, String>> = text.lines().flatMap { line ->
        val tags = lrcTime.findAll(line).toList()
        val content = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
        // Lines that do not begin with a time tag (including tags such as [ar:...], which the
        // pattern does not match) and lines with no text are dropped; a line with several tags
        // yields one entry per tag.
        if (tags.isEmpty() || tags.first().range.first != 0 || content.isEmpty()) emptyList()
        else tags.map { tag ->
            val (min, sec, frac) = tag.destructured
            min.toLong() * 60_000 + sec.toLong() * 1000 + frac.padEnd(3, '0').take(3).toLong() to content
        }
    }.sortedBy { it.first }

    private fun parseYrc(text: String): List<LyricLine> = text.lines().mapNotNull { line ->
        val match = yrcLine.matchEntire(line.trim()) ?: return@mapNotNull null
        val words = yrcWord.findAll(match.groupValues[3]).map {
            val (start, duration, word) = it.destructured
            LyricWord(start.toLong(), duration.toLong(), word)
        }.toList()
        // A line whose words are all blank is dropped, and the line's start comes from its header,
        // not from its first word.
        if (words.none { it.text.isNotBlank() }) null else LyricLine(match.groupValues[1].toLong(), words)
    }.sortedBy { it.startTime }
}
