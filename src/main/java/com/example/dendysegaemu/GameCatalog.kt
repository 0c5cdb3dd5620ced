/*
 * Builds the game list by scanning each system's asset ROM folder, pairing each ROM with a cover
 * image whose normalized base name matches, then appending imported and remote-library entries.
 * Any failure while reading one system's assets yields an empty list for that system only.
 */
package com.example.dendysegaemu

import android.content.Context
import java.util.Locale

/** Реестр игр: встроенные в assets, импортированные и из библиотеки удалённого магазина. */
object GameCatalog {

    private val COVER_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

    /**
     * Bundled games come first, in EmuSystem.entries order, followed by imported entries and then
     * remote library entries.
     */
    fun games(context: Context): List<GameCatalogEntry> =
        EmuSystem.entries.flatMap { system ->
            bundledGames(context, system)
        } + ImportedGameLibrary.entries(context) + RemoteGameStore.libraryEntries(context)

    private fun bundledGames(context: Context, system: EmuSystem): List<GameCatalogEntry> =
        runCatching {
            val romDir = "roms/${system.assetDirectory}"
            val coverDir = "covers/${system.assetDirectory}"
            // A missing folder gives no covers. Extensions are compared case-insensitively, and if
            // two covers share a key, associateBy keeps the last one.
            val covers = (context.assets.list(coverDir) ?: emptyArray())
                .filter { it.substringAfterLast('.', "").lowercase(Locale.ROOT) in COVER_EXTENSIONS }
                .associateBy { coverKey(it) }

            (context.assets.list(romDir) ?: emptyArray())
                .filter { system.acceptsRom(it) }
                .sortedBy { it.lowercase(Locale.ROOT) }
                .map { romName ->
                    val id = "${system.idPrefix}_${romName.hashCode().toUInt().toString(16)}"
                    // The id depends only on the file name: the name's hashCode is turned into an
                    // unsigned hex string, so -1 becomes "ffffffff".
                    GameCatalogEntry(
                        id = id,
                        title = romName.substringBeforeLast('.'),
                        category = system.displayName,
                        ageRating = "0+",
                        system = system,
                        iconRes = R.drawable.ic_game_placeholder,
                        screenshotRes = emptyList(),
                        description = system.displayName,
                        romAssetPath = "$romDir/$romName",
                        coverAssetPath = covers[coverKey(romName)]?.let { "$coverDir/$it" },
                    )
                }
        }.getOrDefault(emptyList())

    /**
     * "Game [!].PNG" and "Game [!].nes" both become "game [!", so they match. A name with no dot
     * is kept whole.
     */
    private fun coverKey(name: String): String =
        name.substringBeforeLast('.', name).trimEnd(']', ' ').lowercase(Locale.ROOT)
}
