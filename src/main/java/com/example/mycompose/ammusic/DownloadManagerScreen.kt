/*
 * Lists downloaded songs in a lazy column keyed by song id, each row a song card beside a delete
 * button. The screen keeps no state of its own: playback, deletion and going back all run through
 * the caller's callbacks. onPlay receives the row index, so the caller must index into the same
 * list it passed in. The current song is highlighted by comparing ids with currentSongId, and a
 * null value highlights nothing.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The downloaded songs: a tap plays the list from that song, the bin deletes one. */
@Composable
fun DownloadManagerScreen(
    downloadList: List<SongItem>,
    currentSongId: Long?,
    onPlay: (Int) -> Unit,
    onDelete: (SongItem) -> Unit,
    onSettingsClick: () -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow calls onSettingsClick, so leaving this screen goes wherever that
                // callback leads.
                IconButton(onClick = onSettingsClick) { Icon(IcLineHeavy.arrowLeft, contentDescription = "Back") }
                Text("下载管理", style = MaterialTheme.typography.titleLarge)
            }
            if (downloadList.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无下载歌曲", color = Color.Gray) }
            }
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // LazyColumn requires unique keys, so two downloads with the same id would make it
                // throw.
                itemsIndexed(downloadList, key = { _, song -> song.id }) { index, song ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // The card gets a copy of the song with vid set to null, and its
                            // favourite and MV callbacks are no-ops, so a tap to play is the only
                            // action it offers here.
                            SongCardItem(
                                song = song.copy(vid = null),
                                isList = false,
                                isPlaying = false,
                                isFavorite = false,
                                onToggleFavorite = {},
                                onClick = { onPlay(index) },
                                onPlayMv = {},
                                isActive = song.id == currentSongId
                            )
                        }
                        // The row disappears only once the caller removes the song from
                        // downloadList.
                        IconButton(onClick = { onDelete(song) }) { Icon(Icons.Rounded.Delete, contentDescription = "删除") }
                    }
                }
            }
        }
    }
}
