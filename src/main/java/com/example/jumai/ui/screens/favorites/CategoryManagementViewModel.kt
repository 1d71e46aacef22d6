/*
 * Keeps an in-memory list of custom categories, loaded from UserPreferences, plus a per-category
 * count of favorite items derived from the stored favorites. Add, delete and reset write to
 * preferences first and then re-read the whole list through loadCustomCategories. updateCategory
 * instead patches the local list in place after its write succeeds. Each load first runs the
 * favorites cleanup and then takes a single snapshot of the stored categories.
 */
package com.example.jumai.ui.screens.favorites

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.CustomCategory
import com.example.jumai.data.repository.AudioRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 分类管理ViewModel
 */
class CategoryManagementViewModel(
    private val userPreferences: UserPreferences,
    private val audioRepository: AudioRepository? = null
) : ViewModel() {
    
    /**
     * Creates two separate UserPreferences instances from the same context: one for this view
     * model and one passed to the repository.
     */
    constructor(context: Context) : this(
        UserPreferences(context),
        AudioRepository(UserPreferences(context))
    )
    
    // 自定义分类列表
    private val _customCategories = MutableStateFlow<List<CustomCategory>>(emptyList())
    /**
     * Read-only view of the list; only this class writes to the backing flow.
     */
    val customCategories: StateFlow<List<CustomCategory>> = _customCategories.asStateFlow()
    
    // 每个分类下的收藏项数量
    val categoryItemCounts: StateFlow<Map<String, Int>> = 
        userPreferences.favoriteItems
            .map { favoriteItems ->
                android.util.Log.d("CategoryManagementVM", "=== 收藏项统计 ===")
                android.util.Log.d("CategoryManagementVM", "总收藏数: ${favoriteItems.size}")
                favoriteItems.forEach { item ->
                    android.util.Log.d("CategoryManagementVM", "收藏项 - audioId: ${item.audioId}, categoryId: ${item.categoryId}")
                }
                
                // Favorites with a null categoryId are dropped before grouping. For example, ids
                // "a", "a" and null give {"a": 2}. A category with no favorites is absent from the
                // map rather than mapped to 0.
                val counts = favoriteItems
                    .filter { it.categoryId != null }
                    .groupingBy { it.categoryId!! }
                    .eachCount()
                
                counts.forEach { (categoryId, count) ->
                    android.util.Log.d("CategoryManagementVM", "分类统计 - $categoryId: $count 个")
                }
                android.util.Log.d("CategoryManagementVM", "=== 统计结束 ===")
                
                counts
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyMap()
            )
    
    /**
     * 加载自定义分类
     */
    fun loadCustomCategories() {
        // Runs asynchronously, so callers see the result only when the flow emits. Because first()
        // takes one snapshot, later changes in preferences are not reflected until this is called
        // again.
        viewModelScope.launch {
            // Any exception from either the cleanup or the read replaces the list with the default
            // categories, in memory only.
            try {
                // 首先清理不一致的收藏数据
                userPreferences.cleanupInconsistentFavorites()
                
                val categories = userPreferences.customCategories.first()
                _customCategories.value = categories
            } catch (e: Exception) {
                // 如果加载失败，使用默认分类
                _customCategories.value = CustomCategory.createDefaultCategories()
            }
        }
    }
    
    /**
     * 更新分类信息
     */
    fun updateCategory(id: String, customName: String, isVisible: Boolean) {
        // The local list is updated only once saving succeeded, so the UI never shows a name or
        // visibility that was not stored.
        viewModelScope.launch {
            try {
                userPreferences.updateCustomCategory(id, customName, isVisible)
            } catch (e: Exception) {
                // On failure the local list is left exactly as it was.
                return@launch
            }
            
            // 更新本地状态
            val currentCategories = _customCategories.value.toMutableList()
            // If the id is not in the local list, the stored change still stands but the local
            // list is not touched.
            val index = currentCategories.indexOfFirst { it.id == id }
            if (index >= 0) {
                currentCategories[index] = currentCategories[index].copy(
                    customName = customName,
                    isVisible = isVisible
                )
                _customCategories.value = currentCategories
            }
        }
    }
    
    /**
     * 添加自定义分类
     */
    fun addCustomCategory(name: String) {
        viewModelScope.launch {
            try {
                // The list is reloaded only when preferences report success; a false result or an
                // exception leaves it unchanged.
                val success = userPreferences.addCustomCategory(name)
                if (success) {
                    // loadCustomCategories starts its own coroutine, so the reload, including the
                    // favorites cleanup, finishes after this coroutine has already returned.
                    loadCustomCategories()
                }
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * 删除自定义分类
     */
    fun deleteCustomCategory(id: String) {
        viewModelScope.launch {
            try {
                val success = userPreferences.deleteCustomCategory(id)
                if (success) {
                    loadCustomCategories()
                }
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * 重置为默认分类
     */
    fun resetToDefault() {
        viewModelScope.launch {
            try {
                userPreferences.resetCustomCategoriesToDefault()
                // If the reset throws, the catch below sets the defaults locally without
                // reloading.
                loadCustomCategories()
            } catch (e: Exception) {
                // 处理错误
                _customCategories.value = CustomCategory.createDefaultCategories()
            }
        }
    }
    
    /**
     * 设置分类可见性（兼容旧逻辑）
     */
    @Deprecated("Use updateCategory instead", ReplaceWith("updateCategory(category.id, category.customName, isVisible)"))
    fun setCategoryVisibility(category: AudioCategory, isVisible: Boolean) {
        // Takes the first entry whose category matches. If there is none, the call does nothing.
        // The current custom name is passed back unchanged, so only the visibility is altered.
        val currentCategory = _customCategories.value.find { it.category == category }
        if (currentCategory != null) {
            updateCategory(currentCategory.id, currentCategory.customName, isVisible)
        }
    }
    
}
