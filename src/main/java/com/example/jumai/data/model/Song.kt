/*
 * Immutable song record that kotlinx.serialization can encode and decode.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, title, artist, duration and audioUrl; absent fields take their defaults.
 */
@Serializable
data class Song(
    val id: Int,
    val title: String,
    val artist: String,
    val album: String = "",
    val duration: Long,
    val audioUrl: String,
    val coverUrl: String = "",
    val lyrics: String = "",
    val genre: MusicGenre = MusicGenre.POP,
    val releaseYear: Int = 0,
    val isFavorite: Boolean = false
)
