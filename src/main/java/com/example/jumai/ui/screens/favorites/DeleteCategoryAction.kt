package com.example.jumai.ui.screens.favorites

import com.example.jumai.data.model.CustomCategory

// 删除分类Lambda
internal class DeleteCategoryAction(
    private val customCategory: CustomCategory,
    private val viewModel: CategoryManagementViewModel
) : Function0<Unit> {
    override fun invoke() {
        // Built-in categories are silently ignored; only custom categories can be deleted.
        if (!customCategory.isBuiltInCategory) {
            viewModel.deleteCustomCategory(customCategory.id)
        }
    }
}
