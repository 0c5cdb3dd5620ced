/*
 * Runs the emulator's OpenGL ES 2 render loop, asking LibretroBridge to run one frame per draw
 * call unless the UI has paused it. Surface creation resets the bridge's graphics and sets up a
 * nearest-filtered texture. Drawing waits until that setup has run.
 */
package com.example.dendysegaemu

import android.opengl.GLES20
import android.opengl.GLSurfaceView

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class EmuRenderer : GLSurfaceView.Renderer {
  private var textureId = 0
  private var initialized = false

  /**
   * This flag is volatile so a change made from another thread is seen by the GL thread on its
   * next frame.
   */
  @Volatile
  private var pausedForUi = false

  fun setPausedForUi(paused: Boolean) {
    pausedForUi = paused
  }

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    LibretroBridge.resetGraphics()
    GLES20.glClearColor(0f, 0f, 0f, 1f)

    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    textureId = textures[0]
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)

    initialized = true
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    GLES20.glViewport(0, 0, width, height)
  }

  override fun onDrawFrame(gl: GL10?) {
    if (!initialized) return
    if (pausedForUi) {
      try {
        // Sleeping about 16 ms, roughly one 60 Hz frame, keeps a paused loop from spinning. The
        // interrupt flag is restored if the sleep is interrupted.
        Thread.sleep(16)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
      return
    }
    LibretroBridge.runFrame()
  }
}
