/*
 * Sends every call as an HTTP GET through request, which builds the URL from the base, path and
 * query, requires a 200 status and parses the body as one JSON object. The typed helpers and the
 * top-level fetch functions each pick an endpoint and map that object through the JSON converters.
 * Network, status and parse errors all reach the caller as exceptions, and every call blocks the
 * calling thread until the response arrives or a timeout fires.
 */
package com.example.mycompose.ammusic

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** The music API over HTTP; `baseUrl` is the one setting that says where it lives. */
class ApiRepository(private val baseUrl: String) {

    /** GETs `path` with the given query parameters and returns the JSON body; throws on failure. */
    fun request(path: String, vararg params: Pair<String, Any>): JSONObject {
        // Only values are URL-encoded and keys go in as written, so ("id" to 5, "page" to 2) gives
        // "id=5&page=2"; with no params the URL ends in a bare '?'.
        val query = params.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value.toString(), "UTF-8") }
        // Trimming the trailing slash stops a base such as "x/" and path "search" from producing
        // "x//search".
        val connection = URL("${baseUrl.trimEnd('/')}/$path?$query").openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            connection.disconnect()
        }
    }

    fun searchSongs(query: String, page: Int, source: MusicSource): List<SongItem> =
        request("search", "source" to source.name.lowercase(), "keyword" to query, "page" to page)
            .getJSONArray("songs").toSongItems()

    /** One page of a playlist from `offset`, and the playlist's total song count. */
    fun getPlaylistPage(id: String, offset: Int): Pair<ImportedPlaylist, Int> =
        request("playlist", "id" to id, "offset" to offset).let { it.toImportedPlaylist() to it.getInt("total") }

    fun getMvUrl(vid: String): String = request("mv", "vid" to vid).getString("url")
}

/** The song with its playable link. */
fun fetchSongDetail(apiRepo: ApiRepository, song: SongItem): SongItem? =
    apiRepo.request("song", "id" to song.id).toSongItem()

/**
 * lrc is kept even when empty, while an empty translation or word-timed text becomes null, which
 * LyricParser reads back through orEmpty.
 */
fun fetchLyricData(apiRepo: ApiRepository, song: SongItem): LyricData =
    apiRepo.request("lyric", "id" to song.id).let {
        LyricData(it.optString("lrc"), it.optString("tlyric").ifEmpty { null }, it.optString("yrc").ifEmpty { null })
    }

fun fetchNotice(apiRepo: ApiRepository): NoticeInfo? =
    apiRepo.request("notice").let { NoticeInfo(it.optBoolean("enable"), it.optString("title"), it.optString("content")) }
