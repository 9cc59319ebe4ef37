/*
 * Builds the settings screen from fixed preference values and change callbacks, and adds its own
 * navigation and notice handling. The navigation actions vibrate according to the haptic flag,
 * then write the shared screen state. The notice action either reuses a cached notice or fetches
 * one on the IO dispatcher. It stores a fetched notice in shared state and raises the dialog flag.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Setting values are read once at construction, so a changed preference only shows once a new
 * instance is built. The change callbacks are passed straight through to the screen.
 */
class SettingsAnimatedContent(
    private val currentThemeMode: Int,
    private val currentDynamicColor: Boolean,
    private val hapticEnabled: Boolean,
    private val autoClearHistoryEnabled: Boolean,
    private val currentLyricAlign: Int,
    private val lyricsBlurEnabled: Boolean,
    private val playerCustomBackgroundEnabled: Boolean,
    private val playerMonetButtonsEnabled: Boolean,
    private val playerCustomBackgroundUri: String,
    private val playerCustomBackgroundBlurEnabled: Boolean,
    private val onThemeChanged: (Int) -> Unit,
    private val onDynamicColorChanged: (Boolean) -> Unit,
    private val onHapticChanged: (Boolean) -> Unit,
    private val onAutoClearHistoryChanged: (Boolean) -> Unit,
    private val onLyricAlignChanged: (Int) -> Unit,
    private val onLyricsBlurChanged: (Boolean) -> Unit,
    private val onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    private val onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    private val onPlayerCustomBackgroundUriChanged: (String) -> Unit,
    private val onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    private val onClearHistory: () -> Unit,
    private val context: Context,
    private val screenState: MutableState<ScreenState>,
    private val scope: CoroutineScope,
    private val apiRepo: ApiRepository,
    private val noticeInfo: MutableState<NoticeInfo?>,
    private val showNoticeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Both navigation handlers vibrate first, using the haptic flag captured at construction,
        // then overwrite the shared screen state; DOWNLOADS and MAIN are the only targets set from
        // this class.
        val onDownloadsClick = {
            vibrate(context, hapticEnabled)
            screenState.value = ScreenState.DOWNLOADS
        }
        val onMainClick = {
            vibrate(context, hapticEnabled)
            screenState.value = ScreenState.MAIN
        }
        // Show the cached notice if it is enabled, otherwise fetch it from the server
        val onNoticeClick: () -> Unit = {
            vibrate(context, hapticEnabled)
            if (noticeInfo.value?.enable == true) {
                // A cache counts only when its enable flag is true, so a null or disabled cache
                // leads to a fresh fetch on every click.
                showNoticeDialog.value = true
            } else {
                // The fetch runs in the injected scope, so its lifetime and the thread that later
                // updates state follow that scope.
                scope.launch {
                    try {
                        // Only the fetch moves to the IO dispatcher; execution returns to the
                        // scope's dispatcher before state is written or a toast is shown.
                        val notice = withContext(Dispatchers.IO) { fetchNotice(apiRepo) }
                        // A notice is cached only when it is enabled, so a disabled one is never
                        // stored.
                        if (notice != null && notice.enable) {
                            noticeInfo.value = notice
                            showNoticeDialog.value = true
                        } else {
                            // A null or disabled result gives a short toast and leaves both
                            // noticeInfo and the dialog flag unchanged.
                            Toast.makeText(context, "暂无系统公告", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Any exception thrown during the fetch ends here as a failure toast, and
                        // the cached notice stays as it was.
                        Toast.makeText(context, "获取公告失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        SettingsScreen(
            currentThemeMode = currentThemeMode,
            currentDynamicColor = currentDynamicColor,
            hapticEnabled = hapticEnabled,
            autoClearHistoryEnabled = autoClearHistoryEnabled,
            currentLyricAlign = currentLyricAlign,
            lyricsBlurEnabled = lyricsBlurEnabled,
            playerCustomBackgroundEnabled = playerCustomBackgroundEnabled,
            playerMonetButtonsEnabled = playerMonetButtonsEnabled,
            playerCustomBackgroundUri = playerCustomBackgroundUri,
            playerCustomBackgroundBlurEnabled = playerCustomBackgroundBlurEnabled,
            onThemeChanged = onThemeChanged,
            onDynamicColorChanged = onDynamicColorChanged,
            onHapticChanged = onHapticChanged,
            onAutoClearHistoryChanged = onAutoClearHistoryChanged,
            onLyricAlignChanged = onLyricAlignChanged,
            onLyricsBlurChanged = onLyricsBlurChanged,
            onPlayerCustomBackgroundChanged = onPlayerCustomBackgroundChanged,
            onPlayerMonetButtonsChanged = onPlayerMonetButtonsChanged,
            onPlayerCustomBackgroundUriChanged = onPlayerCustomBackgroundUriChanged,
            onPlayerCustomBackgroundBlurChanged = onPlayerCustomBackgroundBlurChanged,
            onClearHistory = onClearHistory,
            onDownloadsClick = onDownloadsClick,
            onMainClick = onMainClick,
            onNoticeClick = onNoticeClick
        )
    }
}
