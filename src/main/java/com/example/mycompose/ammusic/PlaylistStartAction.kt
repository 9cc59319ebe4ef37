/*
 * Starts playback of the given display list from a fixed index, always passing false as the third
 * argument.
 */
package com.example.mycompose.ammusic

internal class PlaylistStartAction(
    private val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    private val displayList: List<SongItem>,
    private val index: Int
) : () -> Unit {
    override fun invoke() = startPlaylist(displayList, index, false)
}
