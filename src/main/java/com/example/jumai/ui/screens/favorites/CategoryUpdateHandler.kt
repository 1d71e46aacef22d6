package com.example.jumai.ui.screens.favorites

import androidx.compose.ui.focus.FocusManager
import com.example.jumai.data.model.CustomCategory

// 更新分类Lambda
internal class CategoryUpdateHandler(
    private val viewModel: CategoryManagementViewModel,
    private val customCategory: CustomCategory,
    private val focusManager: FocusManager
) : Function2<String, Boolean, Unit> {
    /**
     * Saves the edited name and visibility, then clears focus so the keyboard closes after
     * confirming.
     */
    override fun invoke(newName: String, isVisible: Boolean) {
        viewModel.updateCategory(
            categoryId = customCategory.id,
            newName = newName,
            isVisible = isVisible
        )
        // Runs after the update call, so focus is dropped even if the name did not change.
        focusManager.clearFocus()
    }
}
