/*
 * Plays one song from start to finish. It marks the song as loading and resolves a playable URI
 * from a local file, a downloaded copy or a URL returned by the detail lookup. It then loads
 * lyrics, publishes the song and lyrics to shared Compose state, gives a media item to the player
 * and saves the last playback state. The MutableState fields are shared with the UI, and all the
 * work runs once for each invoke call.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each instance is bound to one song and one isLocal flag, and that flag decides where the URI
 * comes from and whether history is touched.
 */
class PlayTrackBlock(
        private val song: SongItem,
        private val isLocal: Boolean,
        private val context: Context,
        private val player: Player,
        private val loadingSongId: MutableState<Long?>,
        private val historyList: MutableState<List<SongItem>>,
        private val apiRepo: ApiRepository,
        private val currentSong: MutableState<SongItem?>,
        private val parsedLyrics: MutableState<List<LyricLine>>,
        private val favoriteList: MutableState<List<SongItem>>,
        private val currentPlaylist: MutableState<List<SongItem>>,
        private val isLocalPlaylist: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // This is set before any lookup so the UI can show this song as loading while the IO work
        // below is suspended.
        loadingSongId.value = song.id

        // Online songs enter history before playback is attempted, so a song whose link cannot be
        // resolved is still recorded, and historyList is reloaded from storage rather than edited
        // in place.
        if (!isLocal) {
            DataManager.addToHistory(context, song)
            historyList.value = DataManager.getHistorySongs(context)
        }

        try {
            // 1. 获取播放链接
            var finalUrl: Uri? = null
            var detailSong: SongItem? = null

            if (isLocal) {
                // A null url becomes File(""), so the exists check fails, finalUrl stays null and
                // the missing-file toast follows.
                val file = File(song.url ?: "")
                if (file.exists()) finalUrl = Uri.fromFile(file)
            } else {
                // A downloaded copy takes priority over the network, so detailSong stays null and
                // the song keeps its stored fields.
                val localFile = DownloadHelper.getDownloadedFile(context, song)
                if (localFile != null && localFile.exists()) {
                    finalUrl = Uri.fromFile(localFile)
                } else {
                    try {
                        // A failed lookup is only logged, and finalUrl stays null, so the no-link
                        // toast appears instead of the outer catch running.
                        detailSong = withContext(Dispatchers.IO) { fetchSongDetail(apiRepo, song) }
                        detailSong?.url?.let { u ->
                            finalUrl = Uri.parse(u.replace("http://", "https://").replace(" ", "%20"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // 2. 获取并解析歌词
            var parsed: List<LyricLine> = emptyList()
            // Lyric errors are caught here so a missing or malformed lyric never blocks playback,
            // and parsed then stays empty.
            try {
                // Only local songs with a path read lyrics from disk, so a local song with an
                // empty url falls through to the network lookup.
                if (isLocal && !song.url.isNullOrEmpty()) {
                    val localLrc = withContext(Dispatchers.IO) { readLocalLyric(song) }
                    if (!localLrc.isNullOrEmpty()) {
                        parsed = LyricParser.parse(LyricData(localLrc, null, null))
                    }
                } else {
                    val lyricData = withContext(Dispatchers.IO) { fetchLyricData(apiRepo, song) }
                    parsed = LyricParser.parse(lyricData)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Nothing below, including currentSong and the lyrics, changes unless a URI was found.
            if (finalUrl != null) {
                // 3. 更新 UI 状态
                val finalSong =
                        if (isLocal && !song.url.isNullOrEmpty()) {
                            val cover =
                                    withContext(Dispatchers.IO) { readLocalCover(context, song) }
                            if (!cover.isNullOrBlank()) song.copy(cover = cover) else song
                        } else {
                            // For online songs, the fetched detail replaces the original so the UI
                            // shows its fields, and when the downloaded copy was used the original
                            // song is kept.
                            detailSong ?: song
                        }

                currentSong.value = finalSong
                parsedLyrics.value = parsed

                // 4. 如果是在线歌曲，同步更新所有列表中的数据
                if (detailSong != null && !isLocal) {
                    val fetchedSong: SongItem = detailSong
                    // Only the first entry with a matching id is replaced, in a new list, so the
                    // state holder receives a new value, and the favorites and history lists are
                    // also saved to storage.
                    fun updateList(list: MutableState<List<SongItem>>) {
                        val idx = list.value.indexOfFirst { it.id == fetchedSong.id }
                        if (idx != -1) {
                            val newList = list.value.toMutableList()
                            newList[idx] = fetchedSong
                            list.value = newList

                            // 如果更新了收藏列表或历史列表，保存一下
                            if (list == favoriteList) {
                                DataManager.saveFavorites(context, newList)
                            }
                            if (list == historyList) {
                                DataManager.saveHistory(context, newList)
                            }
                        }
                    }
                    // currentPlaylist is updated only in memory and reaches storage through
                    // saveLastState below.
                    updateList(favoriteList)
                    updateList(historyList)
                    updateList(currentPlaylist)
                }

                // 5. 播放
                val metadata =
                        MediaMetadata.Builder()
                                .setTitle(finalSong.song)
                                .setArtist(finalSong.singer)
                                .setArtworkUri(
                                        if (finalSong.cover.isNotEmpty())
                                                Uri.parse(finalSong.cover)
                                        else Uri.EMPTY
                                )
                                .build()

                // The media item carries the same metadata as currentSong, prepare runs after the
                // item is set so the new source loads, and play then starts it.
                player.setMediaItem(MediaItem.Builder().setUri(finalUrl).setMediaMetadata(metadata).build())
                player.prepare()
                player.play()

                // 6. 保存状态
                DataManager.saveLastState(
                        context,
                        finalSong,
                        currentPlaylist.value,
                        isLocalPlaylist.value
                )
            } else {
                // This runs when no URI was resolved, and the message differs for a local file and
                // a failed online lookup.
                Toast.makeText(
                                context,
                                if (isLocal) "本地文件不存在或已损坏" else "无法获取播放链接，请检查网络",
                                Toast.LENGTH_SHORT
                        )
                        .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This catches anything not handled above, such as a failure in history, cover reading
            // or a player call, and shows the exception message.
            Toast.makeText(context, "播放出错: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on every exit path, including the toast and exception branches, so the loading
            // marker for this song never stays set. A marker that a later tap set for another song
            // is left to that song's own call.
            if (loadingSongId.value == song.id) loadingSongId.value = null
        }
    }
}
