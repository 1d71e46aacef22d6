package com.example.jumai.player

/**
 * Takes no arguments and only delegates, so any cleanup lives in resetPlayerState.
 */
private suspend fun resetPlayerStateRetry1() {
                    resetPlayerState()
                }
