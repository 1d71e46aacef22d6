/*
 * Two Material dialogs for the favorites screen. One picks a target category for a batch move and
 * holds the pick in local state until it is confirmed. The other picks a grid column count and
 * applies it on the first tap.
 */
package com.example.jumai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.CustomCategory

/**
 * 选择收藏要移入的分类（可见的分类，“全部”除外）；确认后关闭
 */
@Composable
fun CategorySelectorDialog(
    categories: List<CustomCategory>,
    currentCategory: String?,
    batchCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Hidden categories and the ALL category are never offered as targets.
    val choices = categories.filter { it.isVisible && it.category != AudioCategory.ALL }
    // The current category is preselected only if it is among the choices; otherwise nothing is
    // chosen and the confirm button stays disabled. This is computed once per dialog, so later
    // changes to categories do not reset it.
    var chosen by remember { mutableStateOf(currentCategory?.takeIf { id -> choices.any { it.id == id } }) }
    // Confirm passes the chosen id and then closes; back, an outside tap and Cancel only close.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动 $batchCount 个收藏到分类") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // LazyColumn keys must be unique, so category ids are expected to be distinct.
                items(choices, key = { it.id }) { category ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { chosen = category.id }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button and the whole row set the same choice, so either tap
                        // selects it.
                        RadioButton(selected = chosen == category.id, onClick = { chosen = category.id })
                        Text(category.displayName)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = chosen != null, onClick = {
                chosen?.let(onConfirm)
                onDismiss()
            }) { Text("移动") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * 选择收藏网格的列数（3 到 6 列）
 */
@Composable
fun GridColumnsSelectorDialog(
    currentColumns: Int,
    onDismiss: () -> Unit,
    onColumnsSelected: (Int) -> Unit
) {
    // No local state here: a chip tap reports the count and closes at once, and the Close button
    // only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("每行显示") },
        text = {
            Column {
                // Only 3 to 6 are offered; if currentColumns is outside that range, no chip shows
                // as selected.
                Row {
                    (3..6).forEach { columns ->
                        FilterChip(
                            selected = columns == currentColumns,
                            onClick = {
                                onColumnsSelected(columns)
                                onDismiss()
                            },
                            label = { Text("$columns 列") },
                            modifier = Modifier.padding(end = 6.dp)
                        )
                    }
                }
                Text("当前 $currentColumns 列", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
