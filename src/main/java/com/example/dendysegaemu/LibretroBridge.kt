/*
 * Exposes a native emulator frontend library to Kotlin as JNI functions, plus a set of controller
 * button bit flags. The native library is loaded when the object is first initialized, before any
 * external function can run. Button states are passed to setInputState as a single integer mask
 * built from the flags.
 */
package com.example.dendysegaemu

object LibretroBridge {
    /**
     * Each flag is a distinct single bit, so buttons combine with "or": BUTTON_A or BUTTON_START =
     * 16 + 64 = 80.
     */
    const val BUTTON_B = 1 shl 5
    const val BUTTON_SELECT = 1 shl 7
    const val BUTTON_START = 1 shl 6
    const val BUTTON_UP = 1 shl 0
    const val BUTTON_DOWN = 1 shl 1
    const val BUTTON_LEFT = 1 shl 2
    const val BUTTON_RIGHT = 1 shl 3
    const val BUTTON_A = 1 shl 4
    const val BUTTON_X = 1 shl 9
    const val BUTTON_Y = 1 shl 8
    const val BUTTON_L = 1 shl 10
    const val BUTTON_R = 1 shl 11
    const val BUTTON_C_UP = 1 shl 13
    const val BUTTON_C_DOWN = 1 shl 14
    const val BUTTON_C_LEFT = 1 shl 15
    const val BUTTON_C_RIGHT = 1 shl 16
    const val BUTTON_Z = 1 shl 12

    /**
     * Const vals are inlined at their use sites, so reading a button flag does not trigger this
     * load; calling any external function does.
     */
    init {
        System.loadLibrary("emu_frontend")
    }

    external fun loadCore(corePath: String): Boolean
    external fun loadGame(romPath: String): Boolean
    external fun unloadGame()
    external fun runFrame()
    external fun resetGraphics()
    external fun getFrameWidth(): Int
    external fun getFrameHeight(): Int
    external fun setInputState(playerIndex: Int, buttonMask: Int)
    external fun setAnalogState(playerIndex: Int, stick: Int, x: Float, y: Float)
    external fun setAudioOutputProfile(profile: Int)
    external fun setN64GraphicsPreset(preset: Int)
    external fun saveState(statePath: String): Boolean
    external fun loadState(statePath: String): Boolean
    external fun pause()
    external fun resume()
    external fun shutdown()
}
