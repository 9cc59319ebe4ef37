/*
 * Chooses which player-area screen to compose for a given screen state. The class holds display
 * settings as fixed values and takes shared Compose state holders that are read on each
 * recomposition. Its callbacks write back into those holders, the player and saved settings.
 * Screen changes go through screenState after an optional vibration, so the caller's next invoke
 * picks the new screen.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.Job

/**
 * The settings are plain vals fixed at construction, so changing one needs a new instance. The
 * MutableState holders are read during composition, so the screens follow their changes without
 * one.
 */
class MainAppScreenContent(
    private val context: Context,
    private val currentLyricAlign: Int,
    private val lyricsBlurEnabled: Boolean,
    private val playerCustomBackgroundEnabled: Boolean,
    private val playerMonetButtonsEnabled: Boolean,
    private val playerCustomBackgroundUri: String,
    private val playerCustomBackgroundBlurEnabled: Boolean,
    private val hapticEnabled: Boolean,
    private val screenState: MutableState<ScreenState>,
    private val player: Player,
    private val currentSong: MutableState<SongItem?>,
    private val playTrack: (SongItem, Boolean) -> Job,
    private val playPrev: () -> Unit,
    private val playNext: () -> Unit,
    private val onToggleFavorite: (SongItem) -> Unit,
    private val onDownloadSong: (SongItem) -> Unit,
    private val isPlaying: MutableState<Boolean>,
    private val currentPos: MutableLongState,
    private val duration: MutableLongState,
    private val repeatMode: MutableIntState,
    private val favoriteList: MutableState<List<SongItem>>,
    private val downloadList: MutableState<List<SongItem>>,
    private val parsedLyrics: MutableState<List<LyricLine>>,
    private val isLocalPlaylist: MutableState<Boolean>
) {
    /**
     * The state to draw comes in as a parameter rather than from screenState, so the caller
     * decides which value is rendered.
     */
    @Composable
    operator fun invoke(state: ScreenState) {
        // Any ScreenState not matched below falls to the empty else branch and draws nothing here.
        when (state) {
            // MAIN draws the full player too, but the caller shows its main screen for MAIN, so
            // onGoHome leaves the player.
            ScreenState.FULL_PLAYER, ScreenState.MAIN -> {
                // Favorite and downloaded flags match by id against the current song. Downloaded
                // is also true when DownloadHelper.isSongDownloaded reports the song, and that
                // check runs on every recomposition. With no current song, the helper is skipped
                // and downloaded falls back to false.
                FullPlayerScreen(
                    song = currentSong.value,
                    isPlaying = isPlaying.value,
                    currentPos = currentPos.longValue,
                    duration = duration.longValue,
                    repeatMode = repeatMode.intValue,
                    isFavorite = favoriteList.value.any { it.id == currentSong.value?.id },
                    isDownloaded = downloadList.value.any { it.id == currentSong.value?.id } || (currentSong.value?.let { DownloadHelper.isSongDownloaded(context, it) } ?: false),
                    lyrics = parsedLyrics.value,
                    currentLyricAlign = currentLyricAlign,
                    lyricsBlurEnabled = lyricsBlurEnabled,
                    playerCustomBackgroundEnabled = playerCustomBackgroundEnabled,
                    playerMonetButtonsEnabled = playerMonetButtonsEnabled,
                    playerCustomBackgroundUri = playerCustomBackgroundUri,
                    playerCustomBackgroundBlurEnabled = playerCustomBackgroundBlurEnabled,
                    onGoHome = { vibrate(context, hapticEnabled); screenState.value = ScreenState.MAIN },
                    onGoLyrics = { vibrate(context, hapticEnabled); screenState.value = ScreenState.LYRICS },
                    onGoEqualizer = { vibrate(context, hapticEnabled); screenState.value = ScreenState.EQUALIZER },
                    onTogglePlay = {
                        vibrate(context, hapticEnabled)
                        val song = currentSong.value
                        if (player.mediaItemCount == 0 && song != null) {
                            // With an empty player queue but a current song set, pressing play
                            // loads that song through playTrack with the local-playlist flag
                            // instead of calling play on an empty queue. The returned Job is not
                            // kept.
                            playTrack(song, isLocalPlaylist.value)
                        } else if (isPlaying.value) {
                            // Pause versus play is chosen from the isPlaying state holder, not by
                            // asking the player.
                            player.pause()
                        } else {
                            player.play()
                        }
                    },
                    onSeek = { pos -> player.seekTo(pos) },
                    onToggleRepeat = {
                        vibrate(context, hapticEnabled)
                        // Cycle: off -> all -> one -> off
                        val newMode = when (repeatMode.intValue) {
                            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
                            // OFF, or any unrecognised value, goes to ALL. ALL goes to ONE. ONE
                            // goes back to OFF. ALL is kept in repeatMode and saved, while the
                            // player itself gets OFF.
                            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                            else -> Player.REPEAT_MODE_ALL
                        }
                        repeatMode.intValue = newMode
                        // Only single-track repeat is handed to the player
                        player.repeatMode = if (newMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                        DataManager.saveRepeatMode(context, newMode)
                    },
                    onPrev = { vibrate(context, hapticEnabled); playPrev() },
                    onNext = { vibrate(context, hapticEnabled); playNext() },
                    onToggleFavorite = { currentSong.value?.let { onToggleFavorite(it) } },
                    onDownload = { currentSong.value?.let { onDownloadSong(it) } }

                )
            }
            ScreenState.LYRICS -> {
                // The lyrics screen gets the same lyric alignment and blur settings as the full
                // player, and its seeks go straight to the player.
                FullScreenLyrics(
                    lyrics = parsedLyrics.value,
                    currentPos = currentPos.longValue,
                    currentLyricAlign = currentLyricAlign,
                    lyricsBlurEnabled = lyricsBlurEnabled,
                    onSeek = { pos -> player.seekTo(pos) },
                    onGoPlayer = { vibrate(context, hapticEnabled); screenState.value = ScreenState.FULL_PLAYER }
                )
            }
            ScreenState.EQUALIZER -> {
                // Leaving the equalizer returns to FULL_PLAYER rather than MAIN, mirroring the
                // lyrics screen's way back.
                EqualizerScreen(
                    onBack = { vibrate(context, hapticEnabled); screenState.value = ScreenState.FULL_PLAYER }
                )
            }
            else -> {
            }
        }
    }
}
