/*
 * Records a download only by the existence of a file whose path fileFor derives from the song id:
 * getDownloadedFile and isSongDownloaded check that path, download fills it, and delete removes
 * it.
 */
package com.example.mycompose.ammusic

import android.content.Context
import java.io.File
import java.net.URL

/** Downloaded songs live in the app's own storage as `downloads/<id>.audio`. */
object DownloadHelper {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and filesDir is used
     * instead.
     */
    private fun fileFor(context: Context, song: SongItem) =
        File(File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads"), "${song.id}.audio")

    fun getDownloadedFile(context: Context, song: SongItem): File? = fileFor(context, song).takeIf { it.exists() }

    fun isSongDownloaded(context: Context, song: SongItem) = getDownloadedFile(context, song) != null

    /** Blocking: fetches `url` into a temporary file, then moves it into place. */
    fun download(context: Context, song: SongItem, url: String): File {
        val target = fileFor(context, song)
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        // If the copy throws, the rename is never reached, so a partial download never shows up at
        // the checked path.
        URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        part.renameTo(target)
        return target
    }

    fun delete(context: Context, song: SongItem) = fileFor(context, song).delete()
}
