/*
 * Reorders the songs of the favourites list, an imported playlist or the history list by
 * long-press dragging a row. DragStartHandler, DragEndHandler and DragResetAction handle the
 * start, end and cancel of the gesture. The onDrag lambda does the live reordering. All of these
 * share draggingItemIndex, which holds the row being moved, and draggingItemOffset, which holds
 * the finger's vertical distance from that row's current slot. Each time the offset passes half
 * the row's height, the row swaps with its neighbour in the backing list state. The index then
 * follows the row, and the offset is rebased onto the new slot.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.Collections

internal class DragGestureHandler(
    private val currentTab: MutableState<MainTab>,
    private val currentDisplayListState: State<List<SongItem>>,
    private val song: SongItem,
    private val draggingItemIndex: MutableState<Int?>,
    private val draggingItemOffset: MutableFloatState,
    private val context: Context,
    private val hapticEnabled: Boolean,
    private val currentPlaylistId: MutableState<String>,
    private val favoriteList: MutableState<List<SongItem>>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    private val currentSong: MutableState<SongItem?>,
    private val currentPlaylist: MutableState<List<SongItem>>,
    private val historyList: MutableState<List<SongItem>>,
    private val favoritesListState: LazyListState,
    private val importedPlaylistListState: LazyListState,
    private val historyListState: LazyListState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The tab is checked once, when this pointer-input block starts. On any other tab the
        // handler returns without installing drag detection, so long-pressing a row does nothing.
        if (currentTab.value != MainTab.FAVORITES && currentTab.value != MainTab.HISTORY) return
        detectDragGesturesAfterLongPress(
            onDragStart = DragStartHandler(
                currentDisplayListState,
                song,
                draggingItemIndex,
                draggingItemOffset,
                context,
                hapticEnabled
            ),
            onDragEnd = DragEndHandler(
                context,
                currentDisplayListState,
                draggingItemIndex,
                draggingItemOffset,
                currentTab,
                currentPlaylistId,
                favoriteList,
                importedPlaylists,
                currentSong,
                currentPlaylist,
                historyList
            ),
            onDragCancel = DragResetAction(draggingItemIndex, draggingItemOffset),
            onDrag = { change, dragAmount ->
                change.consume()
                val currentIndex = draggingItemIndex.value
                if (currentIndex != null) {
                    // A null index means no drag is active, so movement is ignored. Otherwise
                    // vertical movement accumulates relative to the slot the row occupies now, not
                    // where the drag began.
                    draggingItemOffset.floatValue += dragAmount.y
                    // The lazy list state must belong to the list on screen, so that the index
                    // lookup below measures the right row.
                    val listState = if (currentTab.value == MainTab.FAVORITES) {
                        if (currentPlaylistId.value == "favorites") favoritesListState else importedPlaylistListState
                    } else {
                        historyListState
                    }
                    // Only rows currently laid out can be measured. If the dragged row scrolls out
                    // of view, no swap happens, although the offset keeps growing.
                    val currentInfo = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == currentIndex }
                    if (currentInfo != null) {
                        val itemSize = currentInfo.size
                        val currentList = currentDisplayListState.value
                        // Swap with the neighbour once the item is dragged past half its height
                        if (draggingItemOffset.floatValue > itemSize / 2) {
                            // At the last index there is no lower neighbour, so nothing swaps and
                            // the offset keeps accumulating.
                            if (currentIndex < currentList.lastIndex) {
                                // The swap is made on a copy, and the whole list is assigned back
                                // to the state that owns it.
                                val newList = currentList.toMutableList().apply { Collections.swap(this, currentIndex, currentIndex + 1) }
                                if (currentTab.value == MainTab.FAVORITES) {
                                    if (currentPlaylistId.value != "favorites") {
                                        // An imported playlist is updated by replacing its entry
                                        // with a copy carrying the reordered songs. An unknown id
                                        // leaves the playlists unchanged.
                                        val pIndex = importedPlaylists.value.indexOfFirst { it.id == currentPlaylistId.value }
                                        if (pIndex != -1) {
                                            val updatedPlaylist = importedPlaylists.value[pIndex].copy(songs = newList)
                                            importedPlaylists.value = importedPlaylists.value.toMutableList().apply {
                                                this[pIndex] = updatedPlaylist
                                            }
                                        }
                                    } else {
                                        favoriteList.value = newList
                                    }
                                } else if (currentTab.value == MainTab.HISTORY) {
                                    historyList.value = newList
                                }
                                // With a row height of 100 and an offset of 60, which is more than
                                // 50, the row swaps down. The offset becomes 60 − 100 = −40, so
                                // the row stays under the finger relative to its new slot.
                                draggingItemIndex.value = currentIndex + 1
                                draggingItemOffset.floatValue -= itemSize
                                // Haptic feedback fires once per swap, not once per drag.
                                vibrate(context, hapticEnabled)
                            }
                        } else if (draggingItemOffset.floatValue < -itemSize / 2) {
                            // The first row has no upper neighbour, so an upward drag past it
                            // never swaps.
                            if (currentIndex > 0) {
                                val newList = currentList.toMutableList().apply { Collections.swap(this, currentIndex, currentIndex - 1) }
                                if (currentTab.value == MainTab.FAVORITES) {
                                    if (currentPlaylistId.value != "favorites") {
                                        val pIndex = importedPlaylists.value.indexOfFirst { it.id == currentPlaylistId.value }
                                        if (pIndex != -1) {
                                            val updatedPlaylist = importedPlaylists.value[pIndex].copy(songs = newList)
                                            importedPlaylists.value = importedPlaylists.value.toMutableList().apply {
                                                this[pIndex] = updatedPlaylist
                                            }
                                        }
                                    } else {
                                        favoriteList.value = newList
                                    }
                                } else if (currentTab.value == MainTab.HISTORY) {
                                    historyList.value = newList
                                }
                                // This mirrors the downward case. With a row height of 100 and an
                                // offset of −60, the index drops by one and the offset becomes −60
                                // + 100 = 40.
                                draggingItemIndex.value = currentIndex - 1
                                draggingItemOffset.floatValue += itemSize
                                vibrate(context, hapticEnabled)
                            }
                        }
                    }
                }
            }
        )
    }
}
