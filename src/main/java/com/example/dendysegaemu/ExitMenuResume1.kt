package com.example.dendysegaemu

/**
 * Callback that resumes the game once the exit menu closes.
 */
internal class ExitMenuResume1(private val activity: EmulatorActivity) : () -> Unit {
  override fun invoke() {
    activity.resumeGameAfterSettings()
  }
}
