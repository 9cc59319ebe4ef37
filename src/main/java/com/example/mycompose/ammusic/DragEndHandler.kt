package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DragEndHandler(
    private val context: Context,
    private val displayListState: State<List<SongItem>>,
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState,
    private val currentTabState: MutableState<MainTab>,
    private val currentPlaylistIdState: MutableState<String>,
    private val favoriteListState: MutableState<List<SongItem>>,
    private val importedPlaylistsState: MutableState<List<ImportedPlaylist>>,
    private val currentSongState: MutableState<SongItem?>,
    private val currentPlaylistState: MutableState<List<SongItem>>,
    private val historyListState: MutableState<List<SongItem>>
) : () -> Unit {
    override fun invoke() {
        // Drag state is cleared on every drop, whatever the tab.
        draggingItemIndexState.value = null
        draggingItemOffsetState.floatValue = 0f

        // Only the FAVORITES and HISTORY tabs persist the new order. Other tabs just clear the
        // drag.
        if (currentTabState.value == MainTab.FAVORITES) {
            // The FAVORITES tab shows either favorites or an imported playlist, depending on the
            // playlist id.
            if (currentPlaylistIdState.value == "favorites") {
                DataManager.saveFavorites(context, favoriteListState.value)
            } else {
                DataManager.saveImportedPlaylists(context, importedPlaylistsState.value)
            }

            // If the playing song is in the reordered list, the queue takes the new order.
            // Otherwise the queue is left as it was. The list is read at the drop, so it holds
            // the new order.
            if (currentSongState.value != null &&
                displayListState.value.any { it.id == currentSongState.value?.id }
            ) {
                currentPlaylistState.value = displayListState.value
            }
        } else if (currentTabState.value == MainTab.HISTORY) {
            DataManager.saveHistory(context, historyListState.value)

            if (currentSongState.value != null &&
                historyListState.value.any { it.id == currentSongState.value?.id }
            ) {
                // History reads its own list state, which holds the same order.
                currentPlaylistState.value = historyListState.value
            }
        }
    }
}
