/*
 * Stacks three layers in one Box: a background image, a half-transparent black veil, and the
 * player content. The custom image is used only when its option is on and the Uri is not blank;
 * otherwise the song cover is used, and its model is null when no song is loaded. Everything else
 * is handed to FullPlayerScreenContent unchanged, with a few callbacks renamed, plus the theme's
 * primary colour and whether the screen is in landscape.
 */
package com.example.mycompose.ammusic

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The full player: a background (the custom image when enabled, else the blurred cover) under a
 * dark veil, then [FullPlayerScreenContent] with the theme's accent and the screen orientation.
 */
@Composable
fun FullPlayerScreen(
    song: SongItem?,
    isPlaying: Boolean,
    currentPos: Long,
    duration: Long,
    repeatMode: Int,
    isFavorite: Boolean,
    isDownloaded: Boolean,
    lyrics: List<LyricLine>,
    currentLyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    playerCustomBackgroundEnabled: Boolean,
    playerMonetButtonsEnabled: Boolean,
    playerCustomBackgroundUri: String,
    playerCustomBackgroundBlurEnabled: Boolean,
    onGoHome: () -> Unit,
    onGoLyrics: () -> Unit,
    onGoEqualizer: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleRepeat: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDownload: () -> Unit
) {
    // rememberUpdatedState hands over a State that always holds the latest primary colour, so
    // reading it later picks up a theme change.
    val monetColors = rememberUpdatedState(PlayerMonetColors(MaterialTheme.colorScheme.primary))
    // Read from LocalConfiguration, so a rotation recomposes this screen with the new orientation.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The fixed fill shows through while the image loads or when it fails.
    Box(Modifier.fillMaxSize().background(Color(0xFF121212))) {
        if (playerCustomBackgroundEnabled && playerCustomBackgroundUri.isNotBlank()) {
            // The custom image is blurred by 24 dp only when its blur option is on, while the
            // cover fallback is always blurred by 60 dp.
            AsyncImage(
                model = playerCustomBackgroundUri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().blur(if (playerCustomBackgroundBlurEnabled) 24.dp else 0.dp)
            )
        } else {
            AlbumArtImage(song?.coverUrl, null, Modifier.fillMaxSize().blur(60.dp))
        }
        // Drawn after the image and before the content, so it darkens the background but not the
        // controls.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
        // Arguments are passed by name, so their order here does not matter; the returned value is
        // then invoked at once with no arguments to emit the content.
        FullPlayerScreenContent(
            isLandscape = isLandscape,
            monetButtonsEnabled = playerMonetButtonsEnabled,
            isFavorite = isFavorite,
            onPrev = onPrev,
            onNext = onNext,
            song = song,
            lyrics = lyrics,
            currentPos = currentPos,
            lyricAlign = currentLyricAlign,
            lyricsBlurEnabled = lyricsBlurEnabled,
            onSeek = onSeek,
            monetColors = monetColors,
            onBack = onGoHome,
            onOpenEq = onGoEqualizer,
            onDownload = onDownload,
            isDownloaded = isDownloaded,
            onToggleLyrics = onGoLyrics,
            duration = duration,
            onToggleRepeat = onToggleRepeat,
            onPlayPause = onTogglePlay,
            onToggleFavorite = onToggleFavorite,
            repeatMode = repeatMode,
            isPlaying = isPlaying
        )()
    }
}
