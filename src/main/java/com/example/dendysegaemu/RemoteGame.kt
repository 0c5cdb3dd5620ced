/*
 * Holds a remote game whose id is fileUrl's hash in hex, so equal URLs give equal ids.
 */
package com.example.dendysegaemu

data class RemoteGame(
    val name: String,
    val fileUrl: String,
    val coverUrl: String
) {
    val id: String = "remote_n64_${fileUrl.hashCode().toUInt().toString(16)}"
}
