package com.example.dendysegaemu

import android.content.Context

/** Избранные игры: их id хранятся в личных настройках приложения. */
object Favorites {
    private const val PREFS = "favorites"
    private const val KEY_IDS = "ids"

    fun isFavorite(context: Context, id: String): Boolean = ids(context).contains(id)

    /** Returns whether the game is starred after the toggle. */
    fun toggle(context: Context, id: String): Boolean {
        val updated = ids(context).toMutableSet()
        val starred = if (updated.remove(id)) false else updated.add(id)
        prefs(context).edit().putStringSet(KEY_IDS, updated).apply()
        return starred
    }

    private fun ids(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_IDS, null)?.toSet() ?: emptySet()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
