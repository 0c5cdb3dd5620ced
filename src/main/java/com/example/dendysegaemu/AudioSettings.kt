/*
 * Saves the chosen audio output profile in private shared preferences and reads it back. The
 * profile is stored by its enum name, so a missing or unrecognised saved name falls back to
 * TV_STABLE on TV devices and COMPATIBLE otherwise.
 */
package com.example.dendysegaemu

import android.content.Context

object AudioSettings {
  private const val PREFS = "audio_settings"
  private const val KEY_PROFILE = "output_profile"

  enum class Profile(
    val nativeCode: Int,
    val title: String,
    val summary: String
  ) {
    COMPATIBLE(
      0,
      "Совместимый",
      "Системная частота, стабильнее на старых телефонах"
    ),
    LOW_LATENCY(
      1,
      "Минимальная задержка",
      "Частота ядра, для быстрых современных устройств"
    ),
    TV_STABLE(
      2,
      "ТВ-бокс: стабильный",
      "Увеличенный запас звука и системная частота"
    )
  }

  fun current(context: Context, isTv: Boolean): Profile {
    val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_PROFILE, null)
    // Renaming an enum constant makes earlier saved values stop matching, which sends users back
    // to the default.
    return Profile.entries.firstOrNull { it.name == saved }
      ?: if (isTv) Profile.TV_STABLE else Profile.COMPATIBLE
  }

  fun set(context: Context, profile: Profile) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PROFILE, profile.name)
      .apply()
  }
}
