package com.example.jumai.ui.screens.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    // Whole row is clickable, so tapping the text or icon both trigger the reset with no
    // confirmation step.
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        // Title and subtitle stack on the left while the icon sits at the far end via
        // SpaceBetween.
        Text(
            text = "重置为默认设置",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        // Smaller secondary text explains that reset restores every category's default visibility,
        // not only the visible ones.
        Text(
            text = "恢复所有分类的默认显示状态",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }

    // Warning-yellow tint marks this as a state-changing action.
    Icon(
        imageVector = Icons.Default.Visibility,
        contentDescription = "重置",
        tint = WebColors.warningYellow
    )
}
