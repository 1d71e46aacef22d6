/*
 * Serializable music genre with two values, POP and OTHER.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class MusicGenre {
    POP,
    OTHER
}
