/*
 * Styles one row's graphics layer for dragging: the dragged row follows the shared vertical
 * offset, gains a shadow, fades to 90% opacity and scales up 5%, while any other row gets neutral
 * values.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class DragLayerStyle(
    private val isDragging: Boolean,
    private val draggingItemOffsetState: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (isDragging) draggingItemOffsetState.floatValue else 0f
        // The layer scope supplies the density used for the dp-to-pixel conversion.
        graphicsLayer.shadowElevation = if (isDragging) with(graphicsLayer) { 8.dp.toPx() } else 0f
        graphicsLayer.alpha = if (isDragging) 0.9f else 1f
        graphicsLayer.scaleX = if (isDragging) 1.05f else 1f
        graphicsLayer.scaleY = if (isDragging) 1.05f else 1f
    }
}
