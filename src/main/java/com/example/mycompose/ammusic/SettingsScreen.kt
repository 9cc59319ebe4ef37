/*
 * Lays out the settings page as a back-arrow header over a scrolling column: the block from
 * MainActivitySettingsContent comes first, followed by this file's own rows. Every value arrives
 * as a parameter and every change leaves through a callback, so the page keeps no setting state of
 * its own; the caller saves each change and passes the new value back in. The only work done here
 * is the background picker, which turns the pick into a file URI string for
 * onPlayerCustomBackgroundUriChanged.
 */
package com.example.mycompose.ammusic

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoDelete
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The settings page: [MainActivitySettingsContent] and the rows it lacks (lyric blur, history,
 * downloads, notice). A picked background image is copied into the app's storage, so it stays
 * readable after the picker's permission ends.
 */
@Composable
fun SettingsScreen(
    currentThemeMode: Int,
    currentDynamicColor: Boolean,
    hapticEnabled: Boolean,
    autoClearHistoryEnabled: Boolean,
    currentLyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    playerCustomBackgroundEnabled: Boolean,
    playerMonetButtonsEnabled: Boolean,
    playerCustomBackgroundUri: String,
    playerCustomBackgroundBlurEnabled: Boolean,
    onThemeChanged: (Int) -> Unit,
    onDynamicColorChanged: (Boolean) -> Unit,
    onHapticChanged: (Boolean) -> Unit,
    onAutoClearHistoryChanged: (Boolean) -> Unit,
    onLyricAlignChanged: (Int) -> Unit,
    onLyricsBlurChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundUriChanged: (String) -> Unit,
    onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    onClearHistory: () -> Unit,
    onDownloadsClick: () -> Unit,
    onMainClick: () -> Unit,
    onNoticeClick: () -> Unit
) {
    // This context supplies both the app's files directory and the content resolver used by the
    // picker callback.
    val context = LocalContext.current
    // GetContent lets the user pick a file. A cancelled pick gives null, and nothing changes.
    val backgroundPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The file name is fixed, so each new pick overwrites the previous image and only one
            // copy is kept.
            val file = File(context.filesDir, "player_background")
            // use closes both streams whether the copy finishes or fails.
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            // The saved value is a file: URI string pointing at the copy, not the picker's content
            // URI.
            onPlayerCustomBackgroundUriChanged(file.toURI().toString())
        }
    }
    Surface(Modifier.fillMaxSize()) {
        // System-bar padding keeps the header below the status bar and the last row above the
        // navigation bar.
        Column(Modifier.windowInsetsPadding(WindowInsets.systemBars)) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onMainClick) { Icon(IcLineHeavy.arrowLeft, contentDescription = "Back") }
                Text("设置", style = MaterialTheme.typography.titleLarge)
            }
            // Only this inner column scrolls; the header row above stays fixed.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Its URI callback takes a nullable string. null is stored as the empty string,
                // the same value MusicApp uses as the default for no background.
                MainActivitySettingsContent(
                    currentThemeMode = currentThemeMode,
                    onThemeChanged = onThemeChanged,
                    currentLyricAlign = currentLyricAlign,
                    onLyricAlignChanged = onLyricAlignChanged,
                    currentDynamicColor = currentDynamicColor,
                    onDynamicColorChanged = onDynamicColorChanged,
                    onHapticChanged = onHapticChanged,
                    backgroundPickerLauncher = backgroundPickerLauncher,
                    playerCustomBackgroundEnabled = playerCustomBackgroundEnabled,
                    onPlayerCustomBackgroundChanged = onPlayerCustomBackgroundChanged,
                    playerCustomBackgroundUri = playerCustomBackgroundUri,
                    onPlayerCustomBackgroundUriChanged = { onPlayerCustomBackgroundUriChanged(it.orEmpty()) },
                    playerCustomBackgroundBlurEnabled = playerCustomBackgroundBlurEnabled,
                    onPlayerCustomBackgroundBlurChanged = onPlayerCustomBackgroundBlurChanged,
                    playerMonetButtonsEnabled = playerMonetButtonsEnabled,
                    onPlayerMonetButtonsChanged = onPlayerMonetButtonsChanged,
                    context = context,
                    hapticEnabled = hapticEnabled
                )
                // Switch rows pass the switch as trailing content and no onClick, so only the
                // switch itself toggles.
                SettingsRow(Icons.Rounded.BlurOn, "歌词模糊", "非当前行歌词模糊显示") {
                    Switch(checked = lyricsBlurEnabled, onCheckedChange = onLyricsBlurChanged)
                }
                SettingsRow(Icons.Rounded.AutoDelete, "自动清除历史", "启动时清空播放历史") {
                    Switch(checked = autoClearHistoryEnabled, onCheckedChange = onAutoClearHistoryChanged)
                }
                // Action rows have no trailing content, so the whole row is the tap target.
                // Clearing history runs at once, with no confirmation step.
                SettingsRow(Icons.Rounded.DeleteSweep, "清除播放历史", "删除所有播放记录", onClick = onClearHistory)
                SettingsRow(Icons.Rounded.Download, "下载管理", "查看已下载的歌曲", onClick = onDownloadsClick)
                // This row only calls back; loading and showing the notice is left to the caller.
                SettingsRow(Icons.Rounded.Campaign, "系统公告", "查看最新公告", onClick = onNoticeClick)
            }
        }
    }
}

/**
 * Rows get a transparent container so they sit on the Surface colour. A row is clickable only when
 * onClick is given, so switch rows show no full-row ripple.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, summary: String, onClick: (() -> Unit)? = null, trailing: @Composable (() -> Unit)? = null) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = trailing,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}
