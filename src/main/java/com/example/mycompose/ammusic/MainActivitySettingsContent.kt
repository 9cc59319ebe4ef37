/*
 * Renders a settings column in which each row shows a value supplied by the caller and reports
 * each change through a matching callback. The only local state is the open flag for each of the
 * two dropdowns, so a row changes only after the caller passes the new value back in. The theme
 * and lyric-alignment menus send the tapped list index straight out, so the caller's integer codes
 * must match the list positions. The background section opens an image picker through the supplied
 * launcher, and it shows the blur and clear rows only while a non-blank background URI is present.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.ColorLens
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FormatAlignLeft
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The context is used only by the clear-background row, for the click call and the toast. Within
 * this function, onPlayerCustomBackgroundUriChanged is only ever called with null, so a picked
 * image must come back through the launcher's own result callback, which the caller supplies.
 */
@Composable
fun MainActivitySettingsContent(
    currentThemeMode: Int,
    onThemeChanged: (Int) -> Unit,
    currentLyricAlign: Int,
    onLyricAlignChanged: (Int) -> Unit,
    currentDynamicColor: Boolean,
    onDynamicColorChanged: (Boolean) -> Unit,
    onHapticChanged: (Boolean) -> Unit,
    
    // Player background
    backgroundPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    playerCustomBackgroundEnabled: Boolean,
    onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    playerCustomBackgroundUri: String?,
    onPlayerCustomBackgroundUriChanged: (String?) -> Unit,
    playerCustomBackgroundBlurEnabled: Boolean,
    onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    playerMonetButtonsEnabled: Boolean,
    onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    
    context: Context,
    hapticEnabled: Boolean
) {
    // The rows stack from the top in the order they are declared, so moving a block here moves it
    // on screen.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Theme Setting
        var expanded by remember { mutableStateOf(false) }
        // The list positions are the theme codes: index 0, 1 or 2 is passed to onThemeChanged and
        // compared with currentThemeMode. An out-of-range mode such as 5 or -1 shows the first
        // label through getOrElse and leaves every radio button unselected.
        val themeOptions = listOf("跟随系统", "浅色模式", "深色模式")
        
        // The Box anchors the DropdownMenu to this row, so the menu opens next to the item that
        // was tapped.
        Box {
            ListItem(
                headlineContent = { Text("主题模式") },
                supportingContent = { Text(themeOptions.getOrElse(currentThemeMode) { "跟随系统" }) },
                leadingContent = { Icon(Icons.Rounded.Palette, contentDescription = null) },
                modifier = Modifier.clickable { expanded = true },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // Dismissing the menu, for example by tapping outside it, only resets the flag and
            // fires no callback, so the theme stays unchanged.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Each item closes the menu before it reports the chosen index. The RadioButton's
                // onClick is null, so the whole menu item takes the tap and the radio button only
                // shows the current choice.
                themeOptions.forEachIndexed { index, label ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            expanded = false
                            onThemeChanged(index)
                        },
                        leadingIcon = {
                            RadioButton(selected = currentThemeMode == index, onClick = null)
                        }
                    )
                }
            }
        }

        // Lyric Alignment Setting
        var alignExpanded by remember { mutableStateOf(false) }
        // Index 0 means left-aligned and index 1 means centred. A currentLyricAlign of 2 would
        // show the left-aligned fallback label with no radio button selected.
        val alignOptions = listOf("左对齐 (默认)", "居中对齐")
        Box {
            ListItem(
                headlineContent = { Text("歌词对齐方式") },
                supportingContent = { Text(alignOptions.getOrElse(currentLyricAlign) { "左对齐 (默认)" }) },
                leadingContent = { Icon(Icons.Rounded.FormatAlignLeft, contentDescription = null) },
                modifier = Modifier.clickable { alignExpanded = true },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
            // This menu has its own expanded flag, so opening the alignment menu does not affect
            // the theme menu's flag.
            DropdownMenu(
                expanded = alignExpanded,
                onDismissRequest = { alignExpanded = false }
            ) {
                // This follows the same close-then-report order as the theme menu, sending 0 or 1
                // to onLyricAlignChanged.
                alignOptions.forEachIndexed { index, label ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            alignExpanded = false
                            onLyricAlignChanged(index)
                        },
                        leadingIcon = {
                            RadioButton(selected = currentLyricAlign == index, onClick = null)
                        }
                    )
                }
            }
        }
        
        // Dynamic Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This row appears only on API 31 (S) and above. On older devices it is absent and
            // currentDynamicColor is not read here at all.
            ListItem(
                headlineContent = { Text("动态取色") },
                supportingContent = { Text("跟随壁纸颜色变化") },
                leadingContent = { Icon(Icons.Rounded.ColorLens, contentDescription = null) },
                trailingContent = {
                    Switch(
                        checked = currentDynamicColor,
                        onCheckedChange = onDynamicColorChanged
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }

        // Haptic
        ListItem(
            headlineContent = { Text("触觉反馈") },
            supportingContent = { Text("操作时提供振动反馈") },
            leadingContent = { Icon(Icons.Rounded.Vibration, contentDescription = null) },
            trailingContent = {
                Switch(
                    checked = hapticEnabled,
                    onCheckedChange = onHapticChanged
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )

        // --- Player background ---
        ListItem(
            headlineContent = { Text("播放页自定义背景") },
            supportingContent = { Text(if (playerCustomBackgroundUri.isNullOrBlank()) "在播放页使用自定义图片作为背景" else "已设置自定义背景") },
            leadingContent = { Icon(Icons.Rounded.Wallpaper, contentDescription = null) },
            trailingContent = {
                Switch(
                    checked = playerCustomBackgroundEnabled,
                    onCheckedChange = onPlayerCustomBackgroundChanged
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )

        // The picker row is shown whether or not the custom-background switch is on, so a user can
        // pick an image before turning the feature on.
        ListItem(
            headlineContent = { Text("选择自定义背景图片") },
            supportingContent = { Text(if (!playerCustomBackgroundUri.isNullOrBlank()) "已设置自定义背景" else "点击选择图片") },
            leadingContent = { Icon(Icons.Rounded.Image, contentDescription = null) },
            trailingContent = { Icon(Icons.Rounded.ArrowForward, contentDescription = null) },
            modifier = Modifier.clickable { 
                backgroundPickerLauncher.launch("image/*")
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )

        // A null, empty or whitespace-only URI hides both rows below. This check ignores
        // playerCustomBackgroundEnabled, so the blur and clear rows stay visible even when the
        // feature switch is off.
        if (!playerCustomBackgroundUri.isNullOrBlank()) {
            // The blur switch only reports its new value; whether blur is applied depends on how
            // the caller uses playerCustomBackgroundBlurEnabled.
            ListItem(
                headlineContent = { Text("背景模糊") },
                supportingContent = { Text("对自定义背景应用模糊效果") },
                leadingContent = { Icon(Icons.Rounded.BlurOn, contentDescription = null) },
                trailingContent = {
                    Switch(
                        checked = playerCustomBackgroundBlurEnabled,
                        onCheckedChange = onPlayerCustomBackgroundBlurChanged
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )

            // Clearing affects only the URI. The enable and blur switches keep whatever values the
            // caller holds.
            ListItem(
                headlineContent = { Text("清除自定义背景") },
                supportingContent = { Text("恢复默认播放页背景") },
                leadingContent = { Icon(Icons.Rounded.Delete, contentDescription = null) },
                modifier = Modifier.clickable { 
                    // Passing null clears the stored image. Once the caller recomposes with a null
                    // URI, this whole block, including this row, is no longer shown.
                    onPlayerCustomBackgroundUriChanged(null)
                    // The current haptic setting is passed along with the context, so the same
                    // switch that is shown above governs this call.
                    HapticHelper.playClick(context, hapticEnabled)
                    // The toast appears on the same tap, before the caller's updated URI has come
                    // back into this composable.
                    Toast.makeText(context, "已清除自定义背景", Toast.LENGTH_SHORT).show()
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent)
            )
        }

        // Unlike the dynamic-colour row, this switch has no API-level check and is always shown,
        // even when no custom background is set.
        ListItem(
            headlineContent = { Text("拟物化按钮 (Monet)") },
            supportingContent = { Text("播放页按钮使用动态取色") },
            leadingContent = { Icon(Icons.Rounded.ColorLens, contentDescription = null) },
            trailingContent = {
                Switch(
                    checked = playerMonetButtonsEnabled,
                    onCheckedChange = onPlayerMonetButtonsChanged
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent)
        )
    }
}
