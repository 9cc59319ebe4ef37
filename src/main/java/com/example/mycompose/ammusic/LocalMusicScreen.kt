/*
 * Scans the device's music library and shows it as a playable list, and also finds a local song's
 * lyric file and embedded cover. The screen picks the audio permission for the running Android
 * version and requests it if missing. Only then does it query MediaStore on the IO dispatcher,
 * keeping the result in remembered state, where null means not loaded yet. Local songs carry their
 * file path in url, and readLocalLyric and readLocalCover read that path.
 */
package com.example.mycompose.ammusic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's audio from MediaStore, once the audio permission is granted. */
@Composable
fun LocalMusicScreen(activeSongId: Long?, isPlaying: Boolean, onPlaySong: (Int, List<SongItem>) -> Unit) {
    val context = LocalContext.current
    // Android 13 and later grant audio access through READ_MEDIA_AUDIO; earlier versions need
    // READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    // Checked once on first composition; after that, only the launcher's result changes it.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var songs by remember { mutableStateOf<List<SongItem>?>(null) }
    // Keyed on granted: starting without permission requests it once, and a grant restarts the
    // effect to scan. A second denial leaves granted false, so the effect does not rerun and the
    // button is the only way to ask again.
    LaunchedEffect(granted) {
        if (granted) songs = withContext(Dispatchers.IO) { queryLocalSongs(context) } else launcher.launch(permission)
    }
    // Copied into a local val so the branches below can smart-cast it; delegated state cannot be
    // smart-cast.
    val list = songs
    // While permission is granted but the scan has not finished, list is null, no branch matches,
    // and nothing is drawn.
    when {
        !granted -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("需要音频权限才能扫描本地音乐", color = Color.Gray)
            Button(onClick = { launcher.launch(permission) }, modifier = Modifier.padding(16.dp)) { Text("授予权限") }
        }
        list != null && list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("未找到本地音乐", color = Color.Gray)
        }
        list != null -> LazyColumn(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 200.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // onPlaySong gets the index together with the exact list shown, so the caller can
            // build its queue from that list.
            itemsIndexed(list, key = { _, song -> song.id }) { index, song ->
                SongCardItem(
                    song = song,
                    isList = false,
                    isPlaying = activeSongId == song.id && isPlaying,
                    isFavorite = false,
                    onToggleFavorite = {},
                    onClick = { onPlaySong(index, list) },
                    onPlayMv = {},
                    isActive = activeSongId == song.id
                )
            }
        }
    }
}

/** Title, artist and file path (as `url`) of every music file that MediaStore knows. */
private fun queryLocalSongs(context: Context): List<SongItem> {
    // The cursor getters below read by position, so this column order must match them: id, title,
    // artist, then the file path in DATA.
    val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA)
    val songs = mutableListOf<SongItem>()
    // Keeps only rows that MediaStore flags as music, sorted by title; a null cursor leaves the
    // list empty.
    context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, MediaStore.Audio.Media.TITLE
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            // A missing title becomes an empty string and a missing artist a fixed fallback label;
            // the MediaStore row id becomes the song id.
            songs += SongItem(id = cursor.getLong(0), song = cursor.getString(1).orEmpty(), singer = cursor.getString(2) ?: "未知歌手", url = cursor.getString(3))
        }
    }
    return songs
}

/** The `.lrc` file beside a local song, if there is one. */
fun readLocalLyric(song: SongItem): String? {
    // A null url returns null before any file is touched.
    val audio = File(song.url ?: return null)
    // The lyric file must share the audio file's base name and folder, so song.mp3 pairs with
    // song.lrc.
    return File(audio.parentFile, audio.nameWithoutExtension + ".lrc").takeIf { it.exists() }?.readText()
}

/** Saves the song's embedded cover in the cache and returns its Uri, or null when none can be read. */
fun readLocalCover(context: Context, song: SongItem): String? {
    // Released in finally on every path, including the early return when there is no picture.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(song.url)
        val picture = retriever.embeddedPicture ?: return null
        // Named by song id, so a later call for the same song overwrites the same file.
        val file = File(context.cacheDir, "covers/${song.id}.jpg")
        file.parentFile?.mkdirs()
        file.writeBytes(picture)
        Uri.fromFile(file).toString()
    } catch (e: RuntimeException) {
        null
    } finally {
        retriever.release()
    }
}
