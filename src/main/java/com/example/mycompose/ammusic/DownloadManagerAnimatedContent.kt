/*
 * Wraps the download-manager screen as a callable composable that reads shared state holders and
 * maps the screen's events onto injected callbacks. Each call reads the current download list and
 * playing song id. Tapping a row starts playback of the whole list from that index. The settings
 * action vibrates, then switches the shared screen state to SETTINGS.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DownloadManagerAnimatedContent(
    private val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    private val onDeleteDownload: (SongItem) -> Unit,
    private val context: Context,
    private val hapticEnabled: Boolean,
    private val screenState: MutableState<ScreenState>,
    private val downloadList: MutableState<List<SongItem>>,
    private val currentSong: MutableState<SongItem?>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        DownloadManagerScreen(
            downloadList = downloadList.value,
            currentSongId = currentSong.value?.id,
            onPlay = { index ->
                startPlaylist(downloadList.value, index, true)
            },
            onDelete = { onDeleteDownload(it) },
            onSettingsClick = {
                vibrate(context, hapticEnabled)
                screenState.value = ScreenState.SETTINGS
            }
        )
    }
}
