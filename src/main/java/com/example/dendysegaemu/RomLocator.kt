package com.example.dendysegaemu

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Resolves a [GameCatalogEntry] to an on-disk ROM path.
 *
 * Priority:
 *  1) [GameCatalogEntry.romFilePath]  — absolute path
 *  2) [GameCatalogEntry.romAssetPath] — extracted from APK assets → cache
 *  3) Pre-cached file at `filesDir/roms/<id>.z64` (user-imported)
 */
object RomLocator {

    /**
     * Every format is stored under the .z64 name, e.g. id 7 becomes roms/7.z64.
     */
    private fun romFile(context: Context, entry: GameCatalogEntry): File =
        File(File(context.filesDir, "roms"), "${entry.id}.z64")

    /** Удаляет закэшированные копии ранее вшитых игр. */
    fun cleanupRemovedBundledRoms(context: Context) {
        val dir = File(context.filesDir, "roms")
        for (name in REMOVED_BUNDLED_ROM_CACHE_FILES) {
            runCatching { File(dir, name).delete() }
        }
    }

    /**
     * ROM готов, если файл есть у пользователя или в assets.
     */
    fun isReady(context: Context, entry: GameCatalogEntry): Boolean {
        if (entry.romFilePath != null) return File(entry.romFilePath).isFile
        if (romFile(context, entry).exists()) return true  // user-imported
        val asset = entry.romAssetPath ?: return false
        return assetExists(context, asset)
    }

    /** Удалить файл ROM для [GameCatalogEntry] (romFilePath или копию в filesDir/roms/). */
    fun removeCached(context: Context, entry: GameCatalogEntry): Boolean {
        if (entry.romFilePath != null) {
            val f = File(entry.romFilePath)
            // Returns true when the file is already gone, and false only when the delete fails.
            return !f.exists() || f.delete()
        }
        val dest = romFile(context, entry)
        return !dest.exists() || dest.delete()
    }

    /**
     * Return absolute path of a ready ROM, or null.
     */
    fun resolve(context: Context, entry: GameCatalogEntry): String? {
        // A set romFilePath wins even when that file is missing. Then the result is null, and the
        // asset or imported copy is never tried.
        entry.romFilePath?.let { path ->
            val f = File(path)
            return if (f.isFile) f.absolutePath else null
        }
        val dest = romFile(context, entry)
        // Without a bundled asset, only a previously imported file can be returned.
        val assetPath = entry.romAssetPath?.takeIf { assetExists(context, it) }
            ?: return if (dest.exists()) dest.absolutePath else null

        return try {
            // The cached copy is reused only when its SHA-256 matches the bundled asset. Otherwise
            // the asset is copied again, so a changed asset replaces a stale cache. Any error
            // while comparing counts as a mismatch.
            if (dest.exists() && bundledAssetMatches(context, assetPath, dest)) return dest.absolutePath
            dest.parentFile?.mkdirs()

            // The asset is copied into a .tmp file first, so a failed read of the asset leaves the
            // existing dest untouched.
            val tmp = File(dest.parentFile, "${dest.name}.tmp")
            context.assets.open(assetPath).use { input ->
                tmp.outputStream().use { out -> input.copyTo(out) }
            }
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
            dest.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /** Импортировать ROM из SAF (ZIP→z64, non-ZIP как есть). */
    fun importFromUri(context: Context, entry: GameCatalogEntry, uri: Uri): Boolean {
        val dest = romFile(context, entry)
        dest.parentFile?.mkdirs()

        // If no display name is available, the stream is copied as is, not unzipped.
        val lower = queryDisplayName(context, uri)?.lowercase() ?: ""
        val isZip = lower.endsWith(".zip")

        // The ROM is written to a .tmp file first, so a failed import leaves an earlier dest
        // untouched. Success also requires that the stream opened and that the copy is non-empty.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        return try {
            (context.contentResolver.openInputStream(uri)?.use { input ->
                if (isZip) extractRomFromZip(input, tmp) else { tmp.outputStream().use { out -> input.copyTo(out) }; true }
            } ?: false) && tmp.length() > 0 && tmp.renameTo(dest)
        } catch (_: Exception) {
            false
        } finally {
            tmp.delete()
        }
    }

    /** Распаковывает ROM из ZIP-потока в [dest]. Возвращает true, если ROM найден. */
    private fun extractRomFromZip(input: InputStream, dest: File): Boolean {
        ZipInputStream(input).use { zip ->
            var entry: ZipEntry? = zip.nextEntry
            var fallback: ByteArray? = null
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Each file entry is read fully into memory before its name is checked.
                    val data = zip.readBytes()
                    val ext = entry.name.substringAfterLast('.', "").lowercase()
                    // The first entry with a known extension wins, even after a fallback was
                    // stored. The match ignores case, and a name without a dot gives "", which
                    // never matches.
                    if (KNOWN_ROM_EXTENSIONS.contains(ext)) {
                        // Prefer a file with a known ROM extension
                        dest.writeBytes(data)
                        return true
                    }
                    // Remember the first file as fallback
                    if (fallback == null) fallback = data
                }
                entry = zip.nextEntry
            }
            // No known ROM extension found — use the first file
            if (fallback != null) {
                dest.writeBytes(fallback)
                return true
            }
        }
        // Reached for an archive with no file entries, leaving dest unwritten.
        return false
    }

    private val KNOWN_ROM_EXTENSIONS = setOf("nes", "unf", "fds", "bin", "md", "gen", "smd", "sms", "gg", "z64", "n64", "v64")

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The index is -1 when the provider lacks the column.
                if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun assetExists(context: Context, assetPath: String): Boolean {
        return try {
            context.assets.open(assetPath).close()
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun bundledAssetMatches(context: Context, assetPath: String, cached: File): Boolean {
        return runCatching {
            context.assets.open(assetPath).use { asset ->
                FileInputStream(cached).use { file ->
                    Arrays.equals(sha256(asset), sha256(file))
                }
            }
        }.getOrDefault(false)
    }
    private fun sha256(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
        }
        return digest.digest()
    }

    private val REMOVED_BUNDLED_ROM_CACHE_FILES = setOf(
        "sega_-709463038.bin",
        "dendy1786_-372675124.nes",
    )
}
