/*
 * Clears the shared drag state, marking no row as dragged and zeroing the offset; unlike the
 * drag-end path, it saves nothing.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragResetAction(
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        draggingItemIndexState.value = null
        draggingItemOffsetState.floatValue = 0f
    }
}
