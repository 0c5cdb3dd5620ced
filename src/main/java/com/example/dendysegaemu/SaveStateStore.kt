package com.example.dendysegaemu

import android.content.Context
import java.io.File

/**
 * Save states live in app-private storage, one folder per system and per ROM:
 * filesDir/states/<system>/<rom name>_<hash of its path>/<created ms>.state.
 */
object SaveStateStore {
    private const val EXTENSION = "state"

    data class SaveState(val file: File, val createdAt: Long)

    /** Newest first. */
    fun list(context: Context, system: EmuSystem, romPath: String): List<SaveState> =
        (directory(context, system, romPath).listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension == EXTENSION }
            .mapNotNull { file -> file.nameWithoutExtension.toLongOrNull()?.let { SaveState(file, it) } }
            .sortedByDescending { it.createdAt }

    /** A new file, not yet written, for a state of this game; null when the folder cannot be made. */
    fun createFile(context: Context, system: EmuSystem, romPath: String): File? {
        val directory = directory(context, system, romPath)
        if (!directory.isDirectory && !directory.mkdirs()) return null
        // Two saves in the same millisecond get consecutive names.
        var createdAt = System.currentTimeMillis()
        while (File(directory, "$createdAt.$EXTENSION").exists()) createdAt++
        return File(directory, "$createdAt.$EXTENSION")
    }

    fun delete(state: SaveState): Boolean = state.file.delete()

    private fun directory(context: Context, system: EmuSystem, romPath: String): File {
        val rom = File(romPath)
        val name = rom.nameWithoutExtension.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val key = "${name}_${rom.absolutePath.hashCode().toUInt().toString(16)}"
        return File(File(File(context.filesDir, "states"), system.name), key)
    }
}
