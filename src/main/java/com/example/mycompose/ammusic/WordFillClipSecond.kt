/*
 * Draws a word clipped from the left to the part of its timing already elapsed. Words flagged as
 * past draw in full.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal class WordFillClipSecond(
    private val isPastWord: Boolean,
    private val currentPos: Long,
    private val word: LyricWord,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        if (isPastWord) {
            drawScope.drawContent()
        } else {
            // The duration is floored at 1 to avoid division by zero. Start 500, duration 1000 and
            // position 750 give 0.25, so a 120 px word shows 30 px.
            val progress = (currentPos - word.startTime).toFloat() / word.duration.coerceAtLeast(1L)
            val clipWidth = drawScope.size.width * progress
            val drawContext = drawScope.drawContext
            val originalSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipRect(
                    left = 0f,
                    top = 0f,
                    right = clipWidth,
                    bottom = drawScope.size.height,
                    clipOp = ClipOp.Intersect,
                )
                drawScope.drawContent()
            } finally {
                // The finally block restores the saved canvas clip and the original size even when
                // drawContent throws.
                drawContext.canvas.restore()
                drawContext.size = originalSize
            }
        }
    }
}
