/*
 * Marks the song's id as loading before passing the song to onPlayMv, so the mark is already set
 * when the callback runs.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState

internal class PlayMvAction(
    private val song: SongItem,
    private val onPlayMv: (SongItem) -> Unit,
    private val loadingSongIdState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        loadingSongIdState.value = song.id
        onPlayMv(song)
    }
}
