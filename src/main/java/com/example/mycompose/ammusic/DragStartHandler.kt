/*
 * Begins a drag for one row: finds the song's current position by id, stores it as the dragged
 * index with a zero offset, and vibrates when haptics are on.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val currentDisplayListState: State<List<SongItem>>,
    private val song: SongItem,
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState,
    private val context: Context,
    private val hapticEnabled: Boolean
) : (Offset) -> Unit {
    override fun invoke(@Suppress("UnusedParameter") ignored: Offset) {
        // The list is read when the press happens, so the index matches its present order; if the
        // song is absent (-1), nothing changes.
        val index = currentDisplayListState.value.indexOfFirst { it.id == song.id }
        if (index != -1) {
            draggingItemIndexState.value = index
            draggingItemOffsetState.floatValue = 0f
            vibrate(context, hapticEnabled)
        }
    }
}
