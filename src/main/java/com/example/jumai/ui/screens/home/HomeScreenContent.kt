package com.example.jumai.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.jumai.data.model.AudioEffect

/**
 * Renders the home list from state holders; reading .value inside invoke subscribes this
 * composable to changes in each list, set and playing id.
 */
private class HomeScreenContent(
    private val paddingValues: PaddingValues,
    private val viewModel: HomeViewModel,
    private val listState: LazyListState,
    private val audioList: State<List<AudioEffect>>,
    private val favoriteIds: State<Set<Int>>,
    private val currentPlayingId: State<Int?>,
    private val audioLoopingIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty list shows the placeholder instead of the list, so AudioList always gets at
            // least one item.
            if (audioList.value.isEmpty()) {
                EmptyState()
            } else {
                // Callbacks are remembered per viewModel so AudioList receives the same lambda
                // instances across recompositions and its parameters compare equal.
                val onTogglePlay = remember(viewModel) { viewModel::togglePlay }
                // Wraps the call in a lambda with an explicit (Int, String?) signature, passing
                // the optional category id straight through.
                val onToggleFavorite = remember(viewModel) {
                    { audioId: Int, categoryId: String? ->
                        viewModel.toggleFavoriteWithCategory(audioId, categoryId)
                    }
                }
                val onToggleAudioLooping = remember(viewModel) { viewModel::toggleAudioLooping }
                val onShowPlaylistSelector = remember(viewModel) { viewModel::showPlaylistSelector }

                AudioList(
                    audioList = audioList.value,
                    favoriteIds = favoriteIds.value,
                    currentPlayingId = currentPlayingId.value,
                    audioLoopingIds = audioLoopingIds.value,
                    onTogglePlay = onTogglePlay,
                    onToggleFavorite = onToggleFavorite,
                    onToggleAudioLooping = onToggleAudioLooping,
                    onShowPlaylistSelector = onShowPlaylistSelector,
                    listState = listState
                )
            }
        }
    }
}
