/*
 * Stores the app's state as JSON strings in one private SharedPreferences file, using the shared
 * converters for songs and playlists. Each getter re-reads and re-parses its stored string, and
 * each setter replaces the whole value through apply(), so writes are asynchronous and lists are
 * overwritten, never merged. A missing key reads as an empty array, so list getters return empty
 * lists on first run. History wraps each song with its play time, so ordering and the 30-day
 * window can be worked out from the saved data alone.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Everything the app keeps between runs, in one SharedPreferences file: favourites, imported
 * playlists, history, downloads, repeat mode, the last song and queue, and the settings.
 */
object DataManager {
    /**
     * These names are the keys of data already saved on devices, and FAVORITES and PLAYLISTS are
     * also the keys of backup documents, so renaming any of them hides what was stored under the
     * old name.
     */
    private const val PREFS = "ammusic"
    private const val FAVORITES = "favorites"
    private const val PLAYLISTS = "imported_playlists"
    private const val HISTORY = "history"
    private const val DOWNLOADS = "downloads"
    private const val REPEAT_MODE = "repeat_mode"
    private const val LAST_STATE = "last_state"
    /** Where the music API lives; the default is the stand-in of `stubs/` on this machine. */
    const val API_BASE_URL = "api_base_url"
    const val DEFAULT_API_BASE_URL = "http://127.0.0.1:3000"
    /**
     * getHistorySongs hides older entries, but they stay stored, because addToHistory keeps every
     * other entry and only saveHistory or clearHistory drops them.
     */
    private val HISTORY_WINDOW_MS = TimeUnit.DAYS.toMillis(30)

    /**
     * The shape getLastState rebuilds from the JSON that saveLastState writes.
     */
    data class LastState(val song: SongItem, val playlist: List<SongItem>, val isLocal: Boolean)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readSongs(context: Context, key: String) =
        JSONArray(prefs(context).getString(key, "[]")).toSongItems()

    private fun writeSongs(context: Context, key: String, list: List<SongItem>) =
        prefs(context).edit().putString(key, list.toJsonArray().toString()).apply()

    fun getFavorites(context: Context) = readSongs(context, FAVORITES)
    fun saveFavorites(context: Context, list: List<SongItem>) = writeSongs(context, FAVORITES, list)

    fun getDownloads(context: Context) = readSongs(context, DOWNLOADS)
    fun saveDownloads(context: Context, list: List<SongItem>) = writeSongs(context, DOWNLOADS, list)

    fun getImportedPlaylists(context: Context): List<ImportedPlaylist> =
        JSONArray(prefs(context).getString(PLAYLISTS, "[]")).toImportedPlaylists()

    fun saveImportedPlaylists(context: Context, list: List<ImportedPlaylist>) =
        prefs(context).edit().putString(PLAYLISTS, list.toJsonArray().toString()).apply()

    /** History entries are `{time, song}` in display order, newest first unless reordered. */
    private fun historyEntries(context: Context): List<JSONObject> =
        JSONArray(prefs(context).getString(HISTORY, "[]")).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun writeHistory(context: Context, entries: List<JSONObject>) =
        prefs(context).edit().putString(HISTORY, JSONArray(entries).toString()).apply()

    fun addToHistory(context: Context, song: SongItem) {
        // Any earlier entry with the same id is dropped and the song goes first with the current
        // time, so a history of [B, A] plus A becomes [A, B].
        val rest = historyEntries(context).filter { it.getJSONObject("song").getLong("id") != song.id }
        writeHistory(context, listOf(JSONObject().put("time", System.currentTimeMillis()).put("song", song.toJson())) + rest)
    }

    /** Songs played within the last 30 days, in the saved order. */
    fun getHistorySongs(context: Context): List<SongItem> {
        val since = System.currentTimeMillis() - HISTORY_WINDOW_MS
        return historyEntries(context).filter { it.getLong("time") >= since }.map { it.getJSONObject("song").toSongItem() }
    }

    /** Saves the list in its given order, keeping each song's play time. */
    fun saveHistory(context: Context, list: List<SongItem>) {
        // Maps each id to its stored time; with a duplicate id, associate keeps the later entry,
        // and a song that is not yet in the history gets the current time.
        val times = historyEntries(context).associate { it.getJSONObject("song").getLong("id") to it.getLong("time") }
        writeHistory(context, list.map { JSONObject().put("time", times[it.id] ?: System.currentTimeMillis()).put("song", it.toJson()) })
    }

    fun clearHistory(context: Context) = prefs(context).edit().remove(HISTORY).apply()

    /**
     * Holds a Player repeat-mode constant and is REPEAT_MODE_OFF until a mode is saved.
     */
    fun getRepeatMode(context: Context) = prefs(context).getInt(REPEAT_MODE, Player.REPEAT_MODE_OFF)
    fun saveRepeatMode(context: Context, mode: Int) = prefs(context).edit().putInt(REPEAT_MODE, mode).apply()

    fun saveLastState(context: Context, song: SongItem, playlist: List<SongItem>, isLocal: Boolean) =
        prefs(context).edit().putString(
            LAST_STATE,
            JSONObject().put("song", song.toJson()).put("playlist", playlist.toJsonArray()).put("isLocal", isLocal).toString()
        ).apply()

    /**
     * Null when nothing has been saved; a stored string that is not valid JSON makes the
     * JSONObject constructor throw.
     */
    fun getLastState(context: Context): LastState? = prefs(context).getString(LAST_STATE, null)?.let {
        val json = JSONObject(it)
        LastState(json.getJSONObject("song").toSongItem(), json.getJSONArray("playlist").toSongItems(), json.getBoolean("isLocal"))
    }

    /** A setting of the type of its default: Boolean, Int or String. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getSetting(context: Context, key: String, default: T): T = (prefs(context).all[key] ?: default) as T

    /**
     * Booleans and Ints keep their type; anything else, such as a Long, is stored as its string
     * form and reads back as a String.
     */
    fun putSetting(context: Context, key: String, value: Any) = prefs(context).edit().apply {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    /** The backup document: favourites and imported playlists. */
    fun backupJson(favorites: List<SongItem>, playlists: List<ImportedPlaylist>): String =
        JSONObject().put(FAVORITES, favorites.toJsonArray()).put(PLAYLISTS, playlists.toJsonArray()).toString()

    /** Reads a backup document; throws when it is not one. */
    fun parseBackup(text: String): Pair<List<SongItem>, List<ImportedPlaylist>> {
        // Throws JSONException when the text is not JSON or either list key is missing; these are
        // the same keys that backupJson writes.
        val json = JSONObject(text)
        return json.getJSONArray(FAVORITES).toSongItems() to json.getJSONArray(PLAYLISTS).toImportedPlaylists()
    }
}
