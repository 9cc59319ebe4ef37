/*
 * Copies animated lyric-line values onto a graphics layer. Each call reads the current alpha,
 * uniform scale, vertical offset and blur radius from their State holders, so the layer shows
 * whatever frame the animations have reached.
 */
package com.example.mycompose.ammusic

import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.unit.Dp

internal class LyricLayerGraphics(
    private val lyricAlign: Int,
    private val alphaAnim: State<Float>,
    private val scaleAnim: State<Float>,
    private val translationYAnim: State<Float>,
    private val blurRadiusAnim: State<Dp>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = alphaAnim.value
        graphicsLayer.scaleX = scaleAnim.value
        graphicsLayer.scaleY = scaleAnim.value
        graphicsLayer.translationY = translationYAnim.value
        // Align 0 pivots at the middle of the left edge, so scaling keeps the text's left side
        // fixed; any other value scales around the center.
        graphicsLayer.transformOrigin =
            if (lyricAlign == 0) {
                TransformOrigin(0f, 0.5f)
            } else {
                TransformOrigin.Center
            }
        val radius = blurRadiusAnim.value
        // Blur needs the API 31 RenderEffect. The dp radius converts through the layer's density,
        // and 0.5 px or less sets no effect: 0.1.dp at density 3 is 0.3 px, which gives null.
        graphicsLayer.renderEffect =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                with(graphicsLayer) {
                    radius.toPx().let { px ->
                        if (px > 0.5f) {
                            android.graphics.RenderEffect
                                .createBlurEffect(
                                    px,
                                    px,
                                    Shader.TileMode.CLAMP,
                                ).asComposeRenderEffect()
                        } else {
                            null
                        }
                    }
                }
            } else {
                null
            }
    }
}
