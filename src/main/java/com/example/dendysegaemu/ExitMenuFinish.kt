/*
 * A callable that closes the given emulator activity when invoked.
 */
package com.example.dendysegaemu

internal class ExitMenuFinish(private val activity: EmulatorActivity) : () -> Unit {
  override fun invoke() {
    activity.finish()
  }
}
