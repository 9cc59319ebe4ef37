/*
 * Checks DataManager's history and backup rules without UI. History keeps one entry per song,
 * newest first, within thirty days. A backup holding only a favourites array is refused with
 * JSONException.
 */
package com.example.mycompose.ammusic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val a = song(1, "A")
    private val b = song(2, "B")
    private val c = song(3, "C")
    /**
     * One day in milliseconds: 86 400 000.
     */
    private val day = 24 * 60 * 60 * 1000L

    private fun ids() = DataManager.getHistorySongs(context).map { it.id }

    @Test
    fun historyIsNewestFirstWithOneEntryPerSong() {
        // The second a moves a to the front instead of adding a copy, giving 1, 3, 2.
        listOf(a, b, c, a).forEach { DataManager.addToHistory(context, it) }
        assertEquals(listOf(1L, 3L, 2L), ids())
    }

    @Test
    fun historyKeepsTheLastThirtyDaysAndTheSavedOrder() {
        val now = System.currentTimeMillis()
        // 29 days is kept, 31 is dropped, and c sits a minute inside the 30-day edge so it is
        // kept.
        val entries = listOf(a to now - 29 * day, b to now - 31 * day, c to now - 30 * day + 60_000)
        // Raw entries of time and song are written straight to the preferences, so their ages can
        // be set.
        context.getSharedPreferences("ammusic", 0).edit()
            .putString("history", JSONArray(entries.map { (song, time) -> JSONObject().put("time", time).put("song", song.toJson()) }).toString())
            .apply()
        assertEquals(listOf(1L, 3L), ids())
        DataManager.saveHistory(context, listOf(c, b, a))
        // saveHistory keeps the given order, c before a, while b, older than thirty days, stays
        // out.
        assertEquals(listOf(3L, 1L), ids())
    }

    @Test(expected = JSONException::class)
    fun aBrokenBackupIsRefused() {
        DataManager.parseBackup("{\"favorites\": []}")
    }
}
