/*
 * Checks how LyricParser turns LRC text, translations and word-timed lyrics into sorted lines with
 * start times, words and durations.
 */
package com.example.mycompose.ammusic

import org.junit.Assert.assertEquals
import org.junit.Test

class LyricParserTest {
    @Test
    fun lrcLinesAreTimedSortedAndLastUntilTheNextLine() {
        // [00:01.25] becomes 1250 ms and [01:02.123] becomes 62123 ms, so the line with two tags
        // appears twice. Metadata, untagged and empty lines are dropped.
        val lines = LyricParser.parse(
            LyricData("[ti:题]\n[ar:歌手]\n[00:10.5]second\n[00:01.25][01:02.123]twice\nno tag\n[00:05.00]\n", null, null)
        )
        assertEquals(listOf(1250L, 10500L, 62123L), lines.map { it.startTime })
        assertEquals(listOf("twice", "second", "twice"), lines.map { it.words.single().text })
        // Each line lasts until the next one starts: 10500 − 1250 = 9250 and 62123 − 10500 =
        // 51623. The last line gets 5000.
        assertEquals(listOf(9250L, 51623L, 5000L), lines.map { it.words.single().duration })
    }

    @Test
    fun wordTimingWinsOverLrcAndSkipsEmptyLines() {
        val lines = LyricParser.parse(
            LyricData("[00:00.00]lrc only", null, "{\"t\":0}\n[0,3000](0,1000,0)风起(1000,2000,0)时\n[3000,100](3000,100,0)\n[4000,500](4000,500,0)云")
        )
        // When word timing is present it replaces the LRC. Its entry with no words is skipped,
        // leaving starts at 0 and 4000.
        assertEquals(listOf(0L, 4000L), lines.map { it.startTime })
        assertEquals(listOf(LyricWord(0, 1000, "风起"), LyricWord(1000, 2000, "时")), lines[0].words)
    }

    @Test
    fun translationsJoinTheirLineByStartTime() {
        val lines = LyricParser.parse(LyricData("[00:01.00]一\n[00:02.00]二", "[00:02.00]two\n[00:09.00]nine", null))
        // Translations match by start time: two joins its line, nine matches none, and the first
        // line gets null.
        assertEquals(listOf(null, "two"), lines.map { it.translation })
    }
}
