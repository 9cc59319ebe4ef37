/*
 * Removes one song from the playlist now shown: for an imported playlist it rebuilds that playlist
 * without the song and saves all imported playlists; for the favorites id it hands the song to
 * onToggleFavorite.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableState

internal class RemoveOrToggleFavoriteAction(
    private val onToggleFavorite: (SongItem) -> Unit,
    private val song: SongItem,
    private val context: Context,
    private val currentPlaylistIdState: MutableState<String>,
    private val importedPlaylistsState: MutableState<List<ImportedPlaylist>>
) : () -> Unit {
    override fun invoke() {
        if (currentPlaylistIdState.value != "favorites") {
            val index = importedPlaylistsState.value.indexOfFirst { it.id == currentPlaylistIdState.value }
            // An id that matches no imported playlist leaves everything unchanged and saves
            // nothing.
            if (index != -1) {
                // Every entry with the song's id is dropped, so duplicates are removed too.
                val newList = importedPlaylistsState.value[index].songs.filter { it.id != song.id }
                val updatedPlaylist = importedPlaylistsState.value[index].copy(songs = newList)
                val newPlaylists = importedPlaylistsState.value.toMutableList()
                newPlaylists[index] = updatedPlaylist
                importedPlaylistsState.value = newPlaylists
                DataManager.saveImportedPlaylists(context, importedPlaylistsState.value)
            }
        } else {
            onToggleFavorite(song)
        }
    }
}
