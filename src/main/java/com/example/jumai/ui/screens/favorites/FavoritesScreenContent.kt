/*
 * Lays out the favorites screen as a column: an animated edit toolbar, a category filter row, and
 * then either an empty-state prompt or the favorites grid. Every list, flag and id is read from
 * State holders passed in, and most actions go straight to the view model. Moving is the
 * exception: it writes movingAudioId and showCategorySelectorDialog, which the caller owns and
 * uses to show the category dialog.
 */
package com.example.jumai.ui.screens.favorites

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.data.model.CustomCategory

/**
 * Each parameter's value is read inside the body, so a change to any of these State holders
 * recomposes the parts that read it.
 */
@Composable
fun FavoritesScreenContent(
    paddingValues: PaddingValues,
    viewModel: FavoritesViewModel,
    onNavigateToHome: () -> Unit,
    isEditMode: State<Boolean>,
    selectedIds: State<Set<Int>>,
    favoritesList: State<List<AudioEffect>>,
    movingAudioId: MutableState<Int?>,
    showCategorySelectorDialog: MutableState<Boolean>,
    customCategories: State<List<CustomCategory>>,
    selectedCategory: State<String>,
    gridColumns: State<Int>,
    currentPlayingId: State<Int?>,
    audioLoopingIds: State<Set<Int>>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toolbar is shown only while edit mode is on, sliding and fading in and out as it
        // toggles.
        AnimatedVisibility(
            visible = isEditMode.value,
            enter = slideInVertically() + fadeIn(),
            exit = slideOutVertically() + fadeOut()
        ) {
            // selectedLoopingState is recomputed from the view model each time this block
            // recomposes.
            EditToolbar(
                selectedCount = selectedIds.value.size,
                totalCount = favoritesList.value.size,
                onSelectAll = viewModel::selectAll,
                onDeselectAll = viewModel::deselectAll,
                onDelete = viewModel::deleteSelected,
                onMove = {
                    movingAudioId.value = null
                    showCategorySelectorDialog.value = true
                },
                onSetLooping = viewModel::setLoopingForSelected,
                selectedLoopingState = viewModel.getSelectedLoopingState()
            )
        }
        
        CategoryFilter(
            customCategories = customCategories.value,
            selectedCategoryId = selectedCategory.value,
            onCategorySelected = { viewModel.selectCategoryById(it.takeIf { id -> id != "all" }) }
        )
        
        if (favoritesList.value.isEmpty()) {
            EmptyFavorites(onNavigateToHome = onNavigateToHome)
        } else {
            // Item clicks always go to toggleSelection. The grid is given isEditMode so it can
            // decide how to treat them.
            FavoritesGrid(
                favorites = favoritesList.value,
                gridColumns = gridColumns.value,
                isEditMode = isEditMode.value,
                selectedIds = selectedIds.value,
                currentPlayingId = currentPlayingId.value,
                audioLoopingIds = audioLoopingIds.value,
                onItemClick = viewModel::toggleSelection,
                onPlayClick = viewModel::togglePlay,
                onLongClick = { audioId ->
                    movingAudioId.value = audioId
                    showCategorySelectorDialog.value = true
                }
            )
        }
    }
}
