/*
 * A callable that resumes the game in the given emulator activity when invoked.
 */
package com.example.dendysegaemu

internal class ExitMenuResume(private val activity: EmulatorActivity) : () -> Unit {
  override fun invoke() {
    activity.resumeGameAfterSettings()
  }
}
