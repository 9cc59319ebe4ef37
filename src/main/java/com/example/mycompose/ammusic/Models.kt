/*
 * Defines the data shared by the player, the lists and the API client, plus converters to and from
 * org.json. Songs are written field by field. On reading, missing text becomes an empty string and
 * an empty url or vid becomes null, so a song saved with a null url reads back with null. Imported
 * playlists store only their title and nest their songs as an array.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/** One song as the lists, the player and the API see it. `url` is a file path for local songs. */
data class SongItem(
    val id: Long,
    val song: String,
    val singer: String,
    val cover: String = "",
    val url: String? = null,
    val vid: String? = null
) {
    /**
     * A blank cover reads as null, so AlbumArtImage draws its placeholder instead of loading an
     * empty string.
     */
    val coverUrl: String? get() = cover.ifBlank { null }
}

data class LyricWord(val startTime: Long, val duration: Long, val text: String)

data class LyricLine(val startTime: Long, val words: List<LyricWord>, val translation: String? = null)

/** The LRC text, its translation and the word-timed lyrics; the last two may be missing. */
data class LyricData(val lrc: String, val tlyric: String?, val yrc: String?)

data class PlaylistInfo(val title: String)

data class ImportedPlaylist(val id: String, val info: PlaylistInfo?, val songs: List<SongItem>)

data class NoticeInfo(val enable: Boolean, val title: String, val content: String)

data class PlayerMonetColors(val accent: Color)

enum class MusicSource { NETEASE, QQ, KUWO }

enum class MainTab { DISCOVER, FAVORITES, LOCAL, HISTORY }

enum class ScreenState { MAIN, FULL_PLAYER, LYRICS, EQUALIZER, SETTINGS, DOWNLOADS }

fun SongItem.toJson(): JSONObject = JSONObject()
    .put("id", id).put("song", song).put("singer", singer).put("cover", cover)
    .put("url", url).put("vid", vid)

/**
 * id is required, and getLong throws when it is missing; the other fields fall back to empty
 * values.
 */
fun JSONObject.toSongItem() = SongItem(
    id = getLong("id"),
    song = optString("song"),
    singer = optString("singer"),
    cover = optString("cover"),
    url = optString("url").ifEmpty { null },
    vid = optString("vid").ifEmpty { null }
)

fun List<SongItem>.toJsonArray() = JSONArray().also { array -> forEach { array.put(it.toJson()) } }

/**
 * Every element must be an object; any other kind of element makes getJSONObject throw.
 */
fun JSONArray.toSongItems() = List(length()) { getJSONObject(it).toSongItem() }

fun ImportedPlaylist.toJson(): JSONObject =
    JSONObject().put("id", id).put("title", info?.title).put("songs", songs.toJsonArray())

/**
 * The title is always wrapped in a PlaylistInfo, so info read from JSON is never null; a missing
 * title becomes an empty one.
 */
fun JSONObject.toImportedPlaylist() =
    ImportedPlaylist(getString("id"), PlaylistInfo(optString("title")), getJSONArray("songs").toSongItems())

/**
 * Both toJsonArray extensions erase to the same JVM signature on List, so this one gets its own
 * JVM name.
 */
@JvmName("playlistsToJsonArray")
fun List<ImportedPlaylist>.toJsonArray() = JSONArray(map { it.toJson() })

fun JSONArray.toImportedPlaylists() = List(length()) { getJSONObject(it).toImportedPlaylist() }
