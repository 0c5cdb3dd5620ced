/*
 * Keeps a persisted list of imported Nintendo 64 ROMs and turns it into catalog entries. Both
 * import paths work the same way: load the stored list from shared preferences, skip files whose
 * extension maps to no system, and count as skipped any file already present for the same system
 * under a case-insensitive name. Other files get copied through RomLocator under a fresh random
 * id, and the whole list is written back once at the end. Only the folder import also copies a
 * matching cover image into app storage. Each import reads the stored list before appending and
 * saves the full list afterwards.
 */
package com.example.dendysegaemu

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; all persistent state lives in the preferences entry read by storedGames and
 * written by saveStoredGames.
 */
object ImportedGameLibrary {
    private const val PREFERENCES = "imported_games"
    private const val GAMES_KEY = "games"

    data class ImportResult(
        val imported: Int,
        val skipped: Int
    )

    /**
     * Lower-case extensions that mark a file in the picked folder as a cover image rather than a
     * ROM.
     */
    private val coverExtensions = setOf("png", "jpg", "jpeg", "webp")

    private data class StoredGame(
        val id: String,
        val title: String,
        val sourceName: String,
        val system: EmuSystem,
        val coverFilePath: String?
    )

    /**
     * Builds catalog entries from storage on each call; a cover path is dropped if that file no
     * longer exists on disk.
     */
    fun entries(context: Context): List<GameCatalogEntry> {
        return storedGames(context).map { game ->
            GameCatalogEntry(
                id = game.id,
                title = game.title,
                category = game.system.displayName,
                ageRating = "0+",
                system = game.system,
                iconRes = R.drawable.ic_game_placeholder,
                screenshotRes = emptyList(),
                description = "Добавлено с носителя",
                coverFilePath = game.coverFilePath?.takeIf { File(it).isFile }
            )
        }
    }

    /**
     * Returns (0, 0) when the tree URI cannot be opened; subfolders are ignored because only
     * direct file children are listed.
     */
    fun importFromFolder(context: Context, treeUri: Uri): ImportResult {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return ImportResult(0, 0)
        val files = root.listFiles().filter { it.isFile }
        // Covers are matched to ROMs by file name without extension.
        val coversByBaseName = files
            .filter { extensionLowercase(it.name) in coverExtensions }
            .associateBy { baseName(it.name).lowercase(Locale.ROOT) }
        var imported = 0
        var skipped = 0
        // Appending to this list during the loop makes the duplicate check also catch two files
        // with the same name and system in one pass.
        val games = storedGames(context).toMutableList()

        files
            .filter { toSystem(it.name) != null }
            .forEach { romFile ->
                val sourceName = romFile.name ?: return@forEach
                val system = toSystem(sourceName) ?: return@forEach
                // Example: with "Zelda.z64" already stored, a new "ZELDA.Z64" is skipped, while
                // "Zelda.v64" is imported because its name differs.
                if (games.any { it.system == system && it.sourceName.equals(sourceName, ignoreCase = true) }) {
                    skipped++
                    return@forEach
                }

                val id = "import_${UUID.randomUUID()}"
                val entry = GameCatalogEntry(
                    id = id,
                    title = baseName(sourceName),
                    category = system.displayName,
                    ageRating = "0+",
                    system = system,
                    iconRes = R.drawable.ic_game_placeholder,
                    screenshotRes = emptyList(),
                    description = "Добавлено с носителя"
                )
                // If RomLocator reports failure, the file is counted as neither imported nor
                // skipped, and its id is discarded.
                if (RomLocator.importFromUri(context, entry, romFile.uri)) {
                    // Example: "Mario.z64" pairs with "mario.PNG" because both reduce to the key
                    // "mario".
                    val cover = coversByBaseName[baseName(sourceName).lowercase(Locale.ROOT)]
                    games += StoredGame(
                        id = id,
                        title = entry.title,
                        sourceName = sourceName,
                        system = system,
                        coverFilePath = cover?.let { copyCover(context, id, it) }
                    )
                    imported++
                }
            }

        // Saved even when nothing was imported, which rewrites the same list.
        saveStoredGames(context, games)
        return ImportResult(imported = imported, skipped = skipped)
    }

    /**
     * Names come from the content provider's display name; URIs with no readable name or an
     * unsupported extension are silently ignored and not counted.
     */
    fun importFromUris(context: Context, uris: List<Uri>): ImportResult {
        val games = storedGames(context).toMutableList()
        var imported = 0
        var skipped = 0
        uris.forEach { uri ->
            val sourceName = displayName(context, uri) ?: return@forEach
            val system = toSystem(sourceName) ?: return@forEach
            if (games.any { it.system == system && it.sourceName.equals(sourceName, ignoreCase = true) }) {
                skipped++
                return@forEach
            }
            val id = "import_${UUID.randomUUID()}"
            val entry = GameCatalogEntry(
                id = id,
                title = baseName(sourceName),
                category = system.displayName,
                ageRating = "0+",
                system = system,
                iconRes = R.drawable.ic_game_placeholder,
                screenshotRes = emptyList(),
                description = "Добавлено с носителя"
            )
            if (RomLocator.importFromUri(context, entry, uri)) {
                games += StoredGame(
                    id = id,
                    title = entry.title,
                    sourceName = sourceName,
                    system = system,
                    coverFilePath = null
                )
                imported++
            }
        }
        saveStoredGames(context, games)
        return ImportResult(imported = imported, skipped = skipped)
    }

    /**
     * Copies the cover to covers/<id>.<ext> under filesDir and returns its absolute path, or null
     * if the stream cannot be opened or any step throws.
     */
    private fun copyCover(context: Context, id: String, coverFile: DocumentFile): String? {
        return runCatching {
            // A cover file has no extension only if it has no dot, and cover files always have
            // one, so "png" applies only in that case.
            val extension = extensionLowercase(coverFile.name).ifBlank { "png" }
            val output = File(File(context.filesDir, "covers"), "$id.$extension")
            output.parentFile?.mkdirs()
            context.contentResolver.openInputStream(coverFile.uri)?.use { input ->
                FileOutputStream(output).use { target -> input.copyTo(target) }
            } ?: return null
            output.absolutePath
        }.getOrNull()
    }

    /**
     * Any parse failure, such as malformed JSON or a missing required key, yields an empty list
     * instead of an error.
     */
    private fun storedGames(context: Context): List<StoredGame> {
        return runCatching {
            val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(GAMES_KEY, "[]")
                .orEmpty()
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        StoredGame(
                            id = item.getString("id"),
                            title = item.getString("title"),
                            sourceName = item.getString("sourceName"),
                            system = runCatching { EmuSystem.valueOf(item.optString("system")) }
                                .getOrDefault(EmuSystem.NINTENDO_64),
                            coverFilePath = item.optString("coverFilePath").ifBlank { null }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A null cover is written as an empty string, which storedGames turns back into null via
     * ifBlank; apply() writes asynchronously.
     */
    private fun saveStoredGames(context: Context, games: List<StoredGame>) {
        val array = JSONArray()
        games.forEach { game ->
            array.put(
                JSONObject()
                    .put("id", game.id)
                    .put("title", game.title)
                    .put("sourceName", game.sourceName)
                    .put("system", game.system.name)
                    .put("coverFilePath", game.coverFilePath.orEmpty())
            )
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(GAMES_KEY, array.toString())
            .apply()
    }

    /**
     * Returns null when the query gives no cursor, the cursor has no rows, the display name column
     * is absent, or the query throws.
     */
    private fun displayName(context: Context, uri: Uri): String? {
        return runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
            }
        }.getOrNull()
    }

    /**
     * Takes the text after the last dot, so "Game.Z64" gives "z64", and "Game" (no dot) gives "".
     */
    private fun extensionLowercase(fileName: String?): String {
        return fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
    }

    /**
     * Strips only the last extension: "Pilot.Wings.n64" gives "Pilot.Wings"; a name without a dot
     * is returned whole.
     */
    private fun baseName(fileName: String?): String {
        return fileName?.substringBeforeLast('.', fileName).orEmpty()
    }

    /**
     * Extension-based only; any other extension, including the cover types, maps to null.
     */
    private fun toSystem(fileName: String?): EmuSystem? {
        return when (extensionLowercase(fileName)) {
            "n64", "v64", "z64" -> EmuSystem.NINTENDO_64
            else -> null
        }
    }
}
