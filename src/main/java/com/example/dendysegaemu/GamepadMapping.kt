/*
 * Maps Android gamepad key codes to emulator input bit flags for each EmuSystem, and keeps user
 * rebindings and the chosen scheme in a private SharedPreferences file. Each binding is stored
 * under a key built from the system name and the action flag, and the scheme name under a separate
 * per-system key. Lookups check stored bindings first and then fall back to a fixed default table,
 * which is skipped for any action the user has moved to another key. Most public entry points
 * first run a one-time per-system cleanup that drops stored L and R bindings.
 */
package com.example.dendysegaemu

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

object GamepadMapping {
    /**
     * Pairs an input bit flag with the label shown for it in the mapping UI.
     */
    data class Action(val flag: Int, val title: String)

    enum class Preset(val title: String) {
        STANDARD("Стандартная"),
        SWAP_A_B("Поменять A и B"),
        SWAP_FACE_BUTTONS("Поменять A/B и X/Y"),
        PS4_OPTIONS_SELECT("PS4: Options — Select"),
    }

    private const val PREFS = "gamepad_mapping"
    /**
     * Sentinel passed to getInt as the default, meaning no binding is stored.
     */
    private const val NO_KEY = -1
    /**
     * Suffix of the per-system boolean that records that the shoulder cleanup has run.
     */
    private const val SHOULDER_DEFAULTS_MIGRATION = "shoulder_defaults_disabled_v1"

    // Action flags are input bitmask values passed to the emulator core.
    fun actionsFor(system: EmuSystem): List<Action> {
        // The system argument is unused, so every system gets the same fourteen actions; each flag
        // is a distinct power of two, so the flags can be ORed into one mask.
        return listOf(
            Action(1, "Вверх"),
            Action(2, "Вниз"),
            Action(4, "Влево"),
            Action(8, "Вправо"),
            Action(32, "A"),
            Action(16, "B"),
            Action(1024, "L"),
            Action(2048, "R"),
            Action(4096, "Z"),
            Action(8192, "C вверх"),
            Action(16384, "C вниз"),
            Action(32768, "C влево"),
            Action(65536, "C вправо"),
            Action(64, "Start"),
        )
    }

    /**
     * The system argument is unused, so every system gets the same three presets.
     */
    fun presetsFor(system: EmuSystem): List<Preset> =
        listOf(Preset.STANDARD, Preset.SWAP_A_B, Preset.PS4_OPTIONS_SELECT)

    /**
     * Returns the action flag for keyCode, or null. A stored binding wins over the default table:
     * if A (32) is bound to BUTTON_X, pressing X returns 32, not the default 32768.
     */
    fun actionFor(context: Context, system: EmuSystem, keyCode: Int): Int? {
        clearLegacyShoulderDefaults(context, system)
        val actions = actionsFor(system)
        val prefs = prefs(context)
        // Keeps only actions that have a stored key, as (flag, keyCode) pairs.
        val bindings = actions.mapNotNull { action ->
            val stored = prefs.takeIf { it.contains(keyFor(system, action.flag)) }
                ?.getInt(keyFor(system, action.flag), NO_KEY)
                ?.takeIf { it != NO_KEY }
            stored?.let { action.flag to it }
        }
        // If several actions share a key, the first in actionsFor order wins; assign prevents that
        // for keys it writes.
        bindings.firstOrNull { it.second == keyCode }?.let { return it.first }

        // A default key is ignored once its action has been rebound to another key.
        val fallback = defaultActionFor(system, keyCode) ?: return null
        // Example: with A (32) rebound to BUTTON_X, pressing BUTTON_A finds fallback 32 among the
        // bindings and returns null.
        return if (bindings.any { it.first == fallback }) null else fallback
    }

    fun bindingLabel(context: Context, system: EmuSystem, action: Action): String {
        clearLegacyShoulderDefaults(context, system)
        val stored = prefs(context).getInt(keyFor(system, action.flag), NO_KEY)
        return if (stored != NO_KEY) keyName(stored) else "по умолчанию: " + defaultLabel(action.flag, system)
    }

    fun hasCustomBindings(context: Context, system: EmuSystem): Boolean {
        clearLegacyShoulderDefaults(context, system)
        return actionsFor(system).any { prefs(context).contains(keyFor(system, it.flag)) }
    }

    /**
     * A stored scheme string is returned as is. Without one, any stored binding yields "Своя",
     * otherwise the standard title.
     */
    fun schemeName(context: Context, system: EmuSystem): String {
        return prefs(context).getString(presetKey(system), null)
            ?: if (hasCustomBindings(context, system)) "Своя" else Preset.STANDARD.title
    }

    fun isPreset(context: Context, system: EmuSystem, preset: Preset): Boolean {
        return prefs(context).getString(presetKey(system), null) == preset.title
    }

    /**
     * Clears keyCode from every other action so that one key drives at most one action, then marks
     * the scheme as custom.
     */
    fun assign(context: Context, system: EmuSystem, action: Action, keyCode: Int) {
        clearLegacyShoulderDefaults(context, system)
        val editor = prefs(context).edit()
        actionsFor(system).forEach { other ->
            if (other.flag != action.flag && prefs(context).getInt(keyFor(system, other.flag), NO_KEY) == keyCode) {
                editor.remove(keyFor(system, other.flag))
            }
        }
        editor.putInt(keyFor(system, action.flag), keyCode)
            .putString(presetKey(system), "Своя")
            .apply()
    }

    fun applyPreset(context: Context, system: EmuSystem, preset: Preset) {
        clearLegacyShoulderDefaults(context, system)
        // Starts from an empty mapping, so STANDARD leaves no keys stored and no scheme string.
        reset(context, system)
        if (preset == Preset.STANDARD) return

        val actions = actionsFor(system).associateBy { it.flag }
        val editor = prefs(context).edit().putString(presetKey(system), preset.title)
        if (preset == Preset.PS4_OPTIONS_SELECT) {
            // Moves Start (64) to BUTTON_MODE.
            applyPresetSet(actions, editor, system, 64, KeyEvent.KEYCODE_BUTTON_MODE)
            applyPresetSet(actions, editor, system, 128, KeyEvent.KEYCODE_BUTTON_START)
        } else {
            // Example: A (32) goes to BUTTON_B and B (16) to BUTTON_A. Pressing BUTTON_A then
            // matches the stored B binding first and returns 16.
            applyPresetSet(actions, editor, system, 32, KeyEvent.KEYCODE_BUTTON_B)
            applyPresetSet(actions, editor, system, 16, KeyEvent.KEYCODE_BUTTON_A)
            if (preset == Preset.SWAP_FACE_BUTTONS) {
                // C влево (32768) moves to BUTTON_Y and C вверх (8192) to BUTTON_X.
                applyPresetSet(actions, editor, system, 32768, KeyEvent.KEYCODE_BUTTON_Y)
                applyPresetSet(actions, editor, system, 8192, KeyEvent.KEYCODE_BUTTON_X)
            }
        }
        editor.apply()
    }

    /**
     * Writes only flags present in the actions map; any other flag is skipped without error.
     */
    private fun applyPresetSet(
        actions: Map<Int, Action>,
        editor: SharedPreferences.Editor,
        system: EmuSystem,
        flag: Int,
        keyCode: Int,
    ) {
        actions[flag]?.let { editor.putInt(keyFor(system, flag), keyCode) }
    }

    /**
     * Leaves the cleanup marker in place, so the shoulder cleanup does not run again.
     */
    fun reset(context: Context, system: EmuSystem) {
        val editor = prefs(context).edit()
        actionsFor(system).forEach { editor.remove(keyFor(system, it.flag)) }
        editor.remove(presetKey(system)).apply()
    }

    /**
     * Example: KEYCODE_BUTTON_L1 becomes "L1" and KEYCODE_DPAD_UP becomes "D-pad UP".
     */
    fun keyName(keyCode: Int): String {
        val name = KeyEvent.keyCodeToString(keyCode)
        return name.removePrefix("KEYCODE_").replace("BUTTON_", "").replace("DPAD_", "D-pad ").replace('_', ' ')
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * For flag 32 this gives the system name followed by "_32".
     */
    private fun keyFor(system: EmuSystem, flag: Int): String = system.name + "_" + flag
    private fun presetKey(system: EmuSystem): String = system.name + "_preset"

    /**
     * The numbered buttons 1–7 act as aliases for the lettered ones. Flags 16384 and 65536 have no
     * default key.
     */
    private fun defaultActionFor(system: EmuSystem, keyCode: Int): Int? {
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1 -> 32
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_2 -> 16
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_3 -> 32768
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_4 -> 8192
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_5 -> 1024
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_6 -> 2048
            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_7 -> 4096
            KeyEvent.KEYCODE_BUTTON_START -> 64
            KeyEvent.KEYCODE_DPAD_UP -> 1
            KeyEvent.KEYCODE_DPAD_DOWN -> 2
            KeyEvent.KEYCODE_DPAD_LEFT -> 4
            KeyEvent.KEYCODE_DPAD_RIGHT -> 8
            else -> null
        }
    }

    /**
     * Labels match defaultActionFor. Flags without a default key get the generic text.
     */
    private fun defaultLabel(flag: Int, system: EmuSystem): String {
        return when (flag) {
            1 -> "D-pad вверх"
            2 -> "D-pad вниз"
            4 -> "D-pad влево"
            8 -> "D-pad вправо"
            16 -> "B / 2"
            32 -> "A / 1"
            64 -> "START"
            1024 -> "L1 / 5"
            2048 -> "R1 / 6"
            4096 -> "L2 / 7"
            8192 -> "Y / 4"
            32768 -> "X / 3"
            else -> "по умолчанию"
        }
    }

    /**
     * On the first call for a system, removes stored L (1024) and R (2048) bindings and sets the
     * marker. Every later call returns at the check.
     */
    private fun clearLegacyShoulderDefaults(context: Context, system: EmuSystem) {
        val prefs = prefs(context)
        val migrationKey = system.name + "_" + SHOULDER_DEFAULTS_MIGRATION
        if (prefs.getBoolean(migrationKey, false)) return

        prefs.edit()
            .remove(keyFor(system, 1024))
            .remove(keyFor(system, 2048))
            .putBoolean(migrationKey, true)
            .apply()
    }
}
