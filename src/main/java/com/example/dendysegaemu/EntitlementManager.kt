package com.example.dendysegaemu

import android.content.Context

/**
 * Full access: recorded only by YooKassaLicenseFlow once the licence server has confirmed this
 * device; a payment answer alone records nothing.
 */
object EntitlementManager {
    private const val PREFS = "entitlement"
    private const val KEY_CONFIRMED = "confirmed_by_service"

    fun hasFullAccess(context: Context): Boolean = prefs(context).getBoolean(KEY_CONFIRMED, false)

    internal fun recordConfirmed(context: Context) {
        prefs(context).edit().putBoolean(KEY_CONFIRMED, true).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
