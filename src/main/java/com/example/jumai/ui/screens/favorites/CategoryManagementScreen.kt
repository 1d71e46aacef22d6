/*
 * Lists the favorite categories with their favorite counts. Each category can be renamed, shown or
 * hidden, or deleted, and the screen can also add a new category or restore the defaults.
 * CategoryManagementScreen gets its view model through viewModel(), loads the categories once on
 * entry, and collects the category list and the count map as state. Each row gets two function
 * objects: CategoryUpdateHandler sends renames and visibility changes to the view model and then
 * clears focus, while DeleteCategoryAction forwards deletion only for categories that are not
 * built in.
 */
package com.example.jumai.ui.screens.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.jumai.data.model.CustomCategory
import com.example.jumai.ui.theme.WebColors

/**
 * 重置按钮
 */
@Composable
internal fun ColumnScope.ResetToDefaultsContent(
    viewModel: CategoryManagementViewModel
): Unit = Row(
    modifier = Modifier
        .fillMaxWidth()
        .clickable { viewModel.resetToDefault() }
        .padding(16.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
) {
    // The whole row, not just the icon, is clickable, and a tap calls resetToDefault at once with
    // no confirmation step.
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "重置为默认设置",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = "恢复所有分类的默认显示状态",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }

    Icon(
        imageVector = Icons.Default.Visibility,
        contentDescription = "重置",
        tint = WebColors.warningYellow
    )
}

// 更新分类Lambda
internal class CategoryUpdateHandler(
    private val viewModel: CategoryManagementViewModel,
    private val customCategory: CustomCategory,
    private val focusManager: FocusManager
) : Function2<String, Boolean, Unit> {
    /**
     * Renames and visibility toggles both arrive here with the full pair of values. A toggle
     * therefore resends the current name, and a rename resends the current visibility. Clearing
     * focus afterwards takes focus off the edited field.
     */
    override fun invoke(newName: String, isVisible: Boolean) {
        viewModel.updateCategory(
            id = customCategory.id,
            customName = newName,
            isVisible = isVisible
        )
        focusManager.clearFocus()
    }
}

// 删除分类Lambda
internal class DeleteCategoryAction(
    private val customCategory: CustomCategory,
    private val viewModel: CategoryManagementViewModel
) : Function0<Unit> {
    override fun invoke() {
        // Built-in categories are skipped here even though their rows still show the delete
        // button, so tapping it on a built-in row has no effect.
        if (!customCategory.isBuiltInCategory) {
            viewModel.deleteCustomCategory(customCategory.id)
        }
    }
}

// 返回按钮Lambda
internal class NavigateUpButton(
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        // Pops one entry off the navigation back stack.
        IconButton(
            onClick = { navController.navigateUp() },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
        )
    }
}

/**
 * 收藏分类管理：改名、显示或隐藏、添加、删除自定义分类（内置分类不可删除）、恢复默认，并显示每个分类的收藏数
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryManagementScreen(navController: NavController) {
    val context = LocalContext.current
    // The factory lambda runs only when no view model exists yet for this owner, so later
    // recompositions reuse the instance built with the application context.
    val viewModel = viewModel { CategoryManagementViewModel(context.applicationContext) }
    val customCategories by viewModel.customCategories.collectAsState()
    val itemCounts by viewModel.categoryItemCounts.collectAsState()
    val focusManager = LocalFocusManager.current
    var newCategoryName by remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once when the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadCustomCategories() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("分类管理", fontWeight = FontWeight.Bold) },
                navigationIcon = { NavigateUpButton(navController).invoke() }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Keyed by id so that each row's remembered edit text stays with its own category when
            // the list changes. A category with no entry in the count map shows 0.
            items(customCategories, key = { it.id }, contentType = { null }) { category ->
                CategoryRow(
                    category = category,
                    itemCount = itemCounts[category.id] ?: 0,
                    onUpdate = CategoryUpdateHandler(viewModel, category, focusManager),
                    onDelete = DeleteCategoryAction(category, viewModel)
                )
            }
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newCategoryName,
                        onValueChange = { newCategoryName = it },
                        label = { Text("新分类名称") },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // Disabled for blank input. The name is trimmed before it is added, then the
                    // field is emptied and focus is dropped.
                    TextButton(enabled = newCategoryName.isNotBlank(), onClick = {
                        viewModel.addCustomCategory(newCategoryName.trim())
                        newCategoryName = ""
                        focusManager.clearFocus()
                    }) { Text("添加分类") }
                }
            }
            item {
                // ResetToDefaultsContent is a ColumnScope extension, so it is wrapped in a Column
                // to provide that scope inside the lazy item.
                Column { ResetToDefaultsContent(viewModel) }
            }
        }
    }
}

/** 一个分类：名称（可改）、收藏数、显示开关、删除 */
@Composable
private fun CategoryRow(
    category: CustomCategory,
    itemCount: Int,
    onUpdate: (String, Boolean) -> Unit,
    onDelete: () -> Unit
) {
    // Keyed by id and stored name. The edit text resets whenever the saved name changes, for
    // example after a save or a reset to defaults, and otherwise keeps any unsaved typing.
    var name by remember(category.id, category.customName) { mutableStateOf(category.customName) }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text(if (category.isBuiltInCategory) "内置分类" else "自定义分类") }
                )
                Text("$itemCount 个收藏", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Save shows only while the edited text differs from the stored name and is not blank,
            // and it saves the trimmed text.
            if (name != category.customName && name.isNotBlank()) {
                TextButton(onClick = { onUpdate(name.trim(), category.isVisible) }) { Text("保存") }
            }
            // The switch sends the stored name, not the edit text, so toggling visibility never
            // commits an unsaved rename.
            Switch(checked = category.isVisible, onCheckedChange = { onUpdate(category.customName, it) })
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除分类", tint = WebColors.dangerRed)
            }
        }
    }
}
