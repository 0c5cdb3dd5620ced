package com.example.dendysegaemu

import android.content.Context
import android.os.SystemClock

/**
 * The trial: 10 minutes of play. Time is counted with elapsedRealtime, so no date or clock change
 * gives it back; the used time is kept in private preferences.
 */
object TrialManager {
    const val TRIAL_MILLIS = 10 * 60 * 1000L
    private const val PREFS = "trial"
    private const val KEY_USED = "used_millis"

    /** Start of the running session; only while the game runs. */
    private var sessionStartedAt: Long? = null

    fun canStartGame(context: Context): Boolean =
        EntitlementManager.hasFullAccess(context) || remainingMillis(context) > 0

    /** A second start while a session runs changes nothing. */
    fun startSession(context: Context) {
        if (sessionStartedAt == null) sessionStartedAt = SystemClock.elapsedRealtime()
    }

    /** Adds the time since the start; a stop without a start changes nothing. */
    fun stopSession(context: Context) {
        val startedAt = sessionStartedAt ?: return
        sessionStartedAt = null
        val played = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0)
        prefs(context).edit().putLong(KEY_USED, usedMillis(context) + played).apply()
    }

    fun remainingMillis(context: Context): Long =
        (TRIAL_MILLIS - usedMillis(context)).coerceAtLeast(0)

    private fun usedMillis(context: Context): Long = prefs(context).getLong(KEY_USED, 0)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
