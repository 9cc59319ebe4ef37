/*
 * Exposes Material rounded icons under app-level names, so changing one here changes every screen
 * that uses it. The names do not always describe the icon: MiuixIcons.Back and Next are the
 * skip-previous and skip-next icons, and Defaults.Cloud is the cloud-done icon.
 */
package com.example.mycompose.ammusic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious

object IcLineHeavy {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val arrowLeft = Icons.AutoMirrored.Rounded.ArrowBack
    val equalizer = Icons.Rounded.Equalizer
    val download = Icons.Rounded.Download
}

object IcLineRounded {
    val heart = Icons.Rounded.FavoriteBorder
    val heartFilled = Icons.Rounded.Favorite
}

object MiuixIcons {
    object Defaults {
        val Cloud = Icons.Rounded.CloudDone
    }
    val Back = Icons.Rounded.SkipPrevious
    val Next = Icons.Rounded.SkipNext
}
