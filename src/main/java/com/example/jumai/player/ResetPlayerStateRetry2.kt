package com.example.jumai.player

/**
 * Same delegation as the other retry helper; behaviour follows resetPlayerState alone.
 */
private suspend fun resetPlayerStateRetry2() {
                resetPlayerState()
            }
