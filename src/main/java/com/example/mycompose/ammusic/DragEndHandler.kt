package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragEndHandler(
    private val context: Context,
    private val displayList: List<SongItem>,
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
            // Otherwise the queue is left as it was. Like History, this reads the state's current
            // list, not the displayList captured at construction.
            val reorderedList = if (currentPlaylistIdState.value == "favorites") favoriteListState.value
                else importedPlaylistsState.value.find { it.id == currentPlaylistIdState.value }?.songs ?: emptyList()
            if (currentSongState.value != null &&
                reorderedList.any { it.id == currentSongState.value?.id }
            ) {
                currentPlaylistState.value = reorderedList
            }
        } else if (currentTabState.value == MainTab.HISTORY) {
            DataManager.saveHistory(context, historyListState.value)

            if (currentSongState.value != null &&
                historyListState.value.any { it.id == currentSongState.value?.id }
            ) {
                // History uses the state's current list, not the displayList captured at
                // construction.
                currentPlaylistState.value = historyListState.value
            }
        }
    }
}
