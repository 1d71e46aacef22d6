/*
 * Draws one drawer entry meaning no category filter: it is highlighted when selectedCategoryId is
 * null, and a click reports null through onCategorySelected. Label, weight and icon tint all
 * follow the same null test.
 */
package com.example.jumai.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class NetworkNavigationDrawerItem(
    private val selectedCategoryId: String?,
    private val onCategorySelected: (String?) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only null counts as selected, so any category id leaves this entry unhighlighted.
        val selected = selectedCategoryId == null

        // Keyed on the callback, the click lambda is reused across recompositions until a
        // different callback instance arrives.
        val onClick = remember(onCategorySelected) {
            {
                // Null is the same value this entry treats as selected.
                onCategorySelected(null)
            }
        }

        // When selected, text and icon both use primary; otherwise text uses onSurface and the
        // icon onSurfaceVariant.
        NavigationDrawerItem(
            label = {
                val textColor = if (selectedCategoryId == null) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface
                val fontWeight =
                    if (selectedCategoryId == null) FontWeight.Bold else FontWeight.Normal
                Text(
                    text = "全部",
                    fontSize = 14.sp,
                    color = textColor,
                    fontWeight = fontWeight
                )
            },
            selected = selected,
            onClick = onClick,
            icon = {
                val tintColor =
                    if (selectedCategoryId == null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                Icon(
                    imageVector = Icons.Default.Home,
                    contentDescription = "全部",
                    tint = tintColor,
                )
            },
        )
    }
}
