/*
 * Downloads a JSON game catalog, installs each game as a ROM file under the app's files directory,
 * and merges these downloads with bundled catalog entries matched by title. fetchCatalog produces
 * RemoteGame values, which the other public methods take to check, resolve, install or delete a
 * game. install writes to a ".part" file, moves it into place, fetches the cover, and then records
 * the game in a JSON list in SharedPreferences, which libraryEntries reads. After any TLS
 * handshake failure, a shared volatile flag rewrites https URLs to http. A "removed_<id>"
 * preference hides a bundled game until install clears it.
 */
package com.example.dendysegaemu

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.SSLHandshakeException

import org.json.JSONArray
import org.json.JSONObject

object RemoteGameStore {
    const val INDEX_URL = "https://cdn.example/n64/index.json"
    private const val PREFS = "remote_n64_games"
    private const val INSTALLED_KEY = "installed_library_games"
    private const val DIRECTORY = "downloaded_n64"
    /** Включается, только если TLS-рукопожатие по HTTPS не удалось. */
    @Volatile private var useHttpFallback = false
    /**
     * Holds the ids of covers being fetched in the background. It is a plain set, so every access
     * synchronizes on the set itself.
     */
    private val coverDownloadsInProgress = mutableSetOf<String>()

    /**
     * The flag is set before the retry, so compatibleUrl inside fetchCatalogFrom also rewrites
     * each file and cover URL to http. Other exceptions reach the caller.
     */
    fun fetchCatalog(): List<RemoteGame> =
        try {
            fetchCatalogFrom(INDEX_URL)
        } catch (_: SSLHandshakeException) {
            useHttpFallback = true
            fetchCatalogFrom(INDEX_URL.toHttp())
        }

    private fun fetchCatalogFrom(url: String): List<RemoteGame> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        return try {
            connection.inputStream.bufferedReader().use { reader ->
                val array = JSONArray(reader.readText())
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val name = item.optString("name").trim()
                        val file = item.optString("file").trim()
                        val cover = item.optString("cover").trim()
                        // The https check runs on the URL as listed, before compatibleUrl rewrites
                        // it. Entries are therefore still accepted in fallback mode.
                        if (name.isNotEmpty() && file.startsWith("https://")) {
                            add(RemoteGame(name, file.compatibleUrl(), cover.compatibleUrl()))
                        }
                    }
                }.sortedBy { it.name.lowercase() }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Strips the query, keeps the last path segment and replaces unsafe characters. For example,
     * ".../x/Super Game.z64?v=2" becomes "<id>_Super_Game.z64".
     */
    fun localFile(context: Context, game: RemoteGame): File {
        val name = game.fileUrl.substringBefore('?')
            .substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(context.filesDir, DIRECTORY), "${game.id}_$name")
    }

    private fun localCoverFile(context: Context, game: RemoteGame): File {
        val extension = game.coverUrl.substringBefore('?')
            .substringAfterLast('.', "jpg")
            .lowercase()
            .takeIf { it in setOf("jpg", "jpeg", "png", "webp") }
            ?: "jpg"
        return File(File(context.filesDir, DIRECTORY), "${game.id}_cover.$extension")
    }

    /**
     * The first bundled entry whose title equals the remote name, ignoring case, is used.
     * Otherwise the result is null.
     */
    private fun bundledEntry(context: Context, game: RemoteGame): GameCatalogEntry? =
        GameCatalog.games(context).firstOrNull { it.title.equals(game.name, ignoreCase = true) }

    /**
     * A downloaded file always counts as installed. A bundled match counts only if it is not
     * flagged removed and RomLocator reports it ready.
     */
    fun isInstalled(context: Context, game: RemoteGame): Boolean {
        if (localFile(context, game).isFile) return true
        val entry = bundledEntry(context, game) ?: return false
        return !prefs(context).getBoolean("removed_${game.id}", false) && RomLocator.isReady(context, entry)
    }

    /**
     * Follows the same order as isInstalled but returns a path. The removed flag returns null
     * without asking RomLocator.
     */
    fun resolve(context: Context, game: RemoteGame): String? {
        val downloaded = localFile(context, game)
        if (downloaded.isFile) return downloaded.absolutePath
        if (prefs(context).getBoolean("removed_${game.id}", false)) return null
        return bundledEntry(context, game)?.let { RomLocator.resolve(context, it) }
    }

    /** Сначала проверяется скачанная обложка на диске, затем обложка из встроенного каталога. */
    fun localCover(context: Context, game: RemoteGame): String? {
        val downloadedCover = localCoverFile(context, game)
        if (downloadedCover.isFile) return downloadedCover.absolutePath
        // Bundled covers are returned as android_asset URLs, not file paths.
        return bundledEntry(context, game)?.coverAssetPath?.let { "file:///android_asset/$it" }
    }

    /** Докачивает обложку установленной игры в фоновом потоке, если её ещё нет на диске. */
    fun cacheMissingCoverAsync(context: Context, game: RemoteGame) {
        // Returns early unless the ROM is downloaded, the cover is missing and a cover URL exists.
        if (!localFile(context, game).isFile || localCoverFile(context, game).isFile || game.coverUrl.isBlank()) return
        synchronized(coverDownloadsInProgress) {
            // add returns false when the id is already present, so a second call made while a
            // thread runs does nothing.
            if (!coverDownloadsInProgress.add(game.id)) return
        }
        Thread {
            try {
                cacheCover(context.applicationContext, game)
            } finally {
                // The id is released even if cacheCover throws, so a later call can try again.
                synchronized(coverDownloadsInProgress) { coverDownloadsInProgress.remove(game.id) }
            }
        }.start()
    }

    /**
     * For a bundled game, the removed flag is cleared even when resolve returns null. The result
     * is true only if RomLocator resolved a path.
     */
    fun install(context: Context, game: RemoteGame, onProgress: (Int) -> Unit): Boolean {
        val bundledGame = bundledEntry(context, game)
        if (bundledGame != null) {
            val resolved = RomLocator.resolve(context, bundledGame)
            prefs(context).edit().remove("removed_${game.id}").apply()
            onProgress(100)
            return resolved != null
        }
        val target = localFile(context, game)
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.part")
        return try {
            // Only SSLHandshakeException triggers the http retry. Any other error is rethrown to
            // the outer catch, which deletes the part file and returns false.
            val downloaded = runCatching { downloadTo(game.fileUrl, temporary, onProgress) }
                .recoverCatching {
                    if (it is SSLHandshakeException) {
                        useHttpFallback = true
                        downloadTo(game.fileUrl.toHttp(), temporary, onProgress)
                    } else throw it
                }
                .getOrThrow()
            if (!downloaded || temporary.length() == 0L) {
                temporary.delete()
                false
            } else {
                // If the rename fails, the file is copied over the target and the part file is
                // deleted.
                if (!temporary.renameTo(target)) {
                    temporary.copyTo(target, overwrite = true)
                    temporary.delete()
                }
                // cacheCover catches its own errors, so a failed cover never fails the install.
                // The game is recorded only after the ROM is in place.
                cacheCover(context, game)
                rememberInstalled(context, game)
                // This is the only place 100 is reported, because downloadTo caps its progress at
                // 99.
                onProgress(100)
                true
            }
        } catch (_: Exception) {
            temporary.delete()
            false
        }
    }

    /**
     * Reports progress only when the server sends a positive length. With 512 of 1024 bytes copied
     * it reports 50. The final chunk gives 100, which is capped to 99.
     */
    private fun downloadTo(url: String, temporary: File, onProgress: (Int) -> Unit): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        return try {
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        copied += count
                        if (total > 0) onProgress(((copied * 100) / total).toInt().coerceIn(0, 99))
                    }
                }
            }
            // An empty body returns false, and the caller treats that as a failed download.
            temporary.length() > 0
        } finally {
            connection.disconnect()
        }
    }

    private fun cacheCover(context: Context, game: RemoteGame) {
        if (game.coverUrl.isBlank()) return
        val target = localCoverFile(context, game)
        // An existing non-empty cover is kept and nothing is downloaded.
        if (target.isFile && target.length() > 0) return
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.part")
        try {
            val downloaded = runCatching { downloadTo(game.coverUrl, temporary) { } }
                .recoverCatching {
                    if (it is SSLHandshakeException) {
                        useHttpFallback = true
                        downloadTo(game.coverUrl.toHttp(), temporary) { }
                    } else throw it
                }
                .getOrThrow()
            if (downloaded && temporary.length() > 0) {
                if (!temporary.renameTo(target)) {
                    temporary.copyTo(target, overwrite = true)
                    temporary.delete()
                }
            } else {
                temporary.delete()
            }
        } catch (_: Exception) {
            // Every failure is swallowed and leaves no part file behind.
            temporary.delete()
        }
    }

    /**
     * Applied only while parsing the catalog, so only catalogs fetched after a handshake failure
     * carry http URLs.
     */
    private fun String.compatibleUrl(): String = if (useHttpFallback) toHttp() else this

    /** HTTP используем только после того, как HTTPS уже не удалось установить. */
    private fun String.toHttp(): String = replaceFirst("https://", "http://")

    /**
     * A missing file counts as removed. Installed metadata is dropped regardless, and the result
     * is true only if the ROM, the cover and any bundled cache were all removed.
     */
    fun delete(context: Context, game: RemoteGame): Boolean {
        val downloadedRemoved = localFile(context, game).let { !it.exists() || it.delete() }
        val coverRemoved = localCoverFile(context, game).let { !it.exists() || it.delete() }
        // Bundled games get the removed flag, which hides them from isInstalled and resolve until
        // install runs again.
        val bundledRemoved = bundledEntry(context, game)?.let { entry ->
            val cacheRemoved = RomLocator.removeCached(context, entry)
            prefs(context).edit().putBoolean("removed_${game.id}", true).apply()
            cacheRemoved
        } ?: true
        removeInstalledMetadata(context, game)
        return downloadedRemoved && coverRemoved && bundledRemoved
    }

    /**
     * Lists only games recorded by the download path whose ROM file still exists. Bundled installs
     * are never added to this list.
     */
    fun libraryEntries(context: Context): List<GameCatalogEntry> {
        return installedGames(context)
            .filter { localFile(context, it).isFile }
            .map { game ->
                GameCatalogEntry(
                    id = "library_${game.id}",
                    title = game.name,
                    category = EmuSystem.NINTENDO_64.displayName,
                    ageRating = "0+",
                    system = EmuSystem.NINTENDO_64,
                    iconRes = R.drawable.ic_game_placeholder,
                    screenshotRes = emptyList(),
                    description = "Загружено из каталога",
                    coverFilePath = localCoverFile(context, game).takeIf { it.isFile }?.absolutePath,
                    romFilePath = localFile(context, game).absolutePath
                )
            }
    }

    /**
     * Replaces any entry with the same id and appends the game at the end.
     */
    private fun rememberInstalled(context: Context, game: RemoteGame) {
        val updated = installedGames(context)
            .filterNot { it.id == game.id } + game
        saveInstalledGames(context, updated)
    }

    private fun removeInstalledMetadata(context: Context, game: RemoteGame) {
        val updated = installedGames(context).filterNot { it.id == game.id }
        saveInstalledGames(context, updated)
    }

    /**
     * Unparseable JSON yields an empty list. Entries need a non-blank name and file URL and are
     * used as stored, without compatibleUrl.
     */
    private fun installedGames(context: Context): List<RemoteGame> {
        return runCatching {
            val array = JSONArray(prefs(context).getString(INSTALLED_KEY, "[]"))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val name = item.optString("name")
                    val fileUrl = item.optString("file")
                    if (name.isNotBlank() && fileUrl.isNotBlank()) {
                        add(RemoteGame(name, fileUrl, item.optString("cover")))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveInstalledGames(context: Context, games: List<RemoteGame>) {
        val array = JSONArray()
        games.forEach {
            array.put(
                JSONObject()
                    .put("name", it.name)
                    .put("file", it.fileUrl)
                    .put("cover", it.coverUrl)
            )
        }
        // apply writes to disk asynchronously, but later reads through prefs already see the new
        // value.
        prefs(context).edit().putString(INSTALLED_KEY, array.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
