/*
 * Reads and writes the N64 graphics preset in private shared preferences. The first call to
 * current writes the migration flag and stores TV_BOX, replacing any earlier saved preset once.
 * After that it returns the saved preset by enum name, or TV_BOX when the name is missing or
 * unknown. set stores only the name.
 */
package com.example.dendysegaemu

import android.content.Context

object N64GraphicsSettings {
    private const val PRESET = "preset"

    private const val PREFS = "n64_graphics"
    private const val DEFAULT_MIGRATION = "fast_default_v1"

    /**
     * nativeCode does not follow declaration order: TV_BOX comes first but carries 2.
     */
    enum class Preset(val nativeCode: Int, val title: String, val summary: String) {
        TV_BOX(2, "ТВ-бокс: максимум скорости", "GLideN64 1×, уменьшенный viewport для слабых Mali"),
        PERFORMANCE(0, "Производительность (1×)", "GLideN64, Dynarec, исходное разрешение"),
        BALANCED(1, "Качество (2×)", "GLideN64, Dynarec, максимум 2×")
    }

    fun current(context: Context): Preset {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(DEFAULT_MIGRATION, false)) {
            prefs.edit().putBoolean(DEFAULT_MIGRATION, true).putString(PRESET, Preset.TV_BOX.name).apply()
            return Preset.TV_BOX
        }
        val saved = prefs.getString(PRESET, null)
        return Preset.entries.firstOrNull { it.name == saved } ?: Preset.TV_BOX
    }

    fun set(context: Context, preset: Preset) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PRESET, preset.name)
            .apply()
    }
}
