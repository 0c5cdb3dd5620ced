/*
 * Describes each emulated system by its core library, ROM extensions, asset directory and id
 * prefix.
 */
package com.example.dendysegaemu

enum class EmuSystem(
  val displayName: String,
  val coreFileName: String,
  val romExtensions: Set<String>,
  val assetDirectory: String,
  val idPrefix: String
) {
  NINTENDO_64(
    "Nintendo 64",
    "libcore_mupen64plus_next_gles3.so",
    setOf("z64", "n64", "v64"),
    "n64",
    "n64"
  );

  fun acceptsRom(fileName: String): Boolean {
    // The extension check ignores case, so "Game.Z64" matches. A name with no dot gives an empty
    // extension and matches nothing.
    return fileName.substringAfterLast('.', "").lowercase() in romExtensions
  }
}
