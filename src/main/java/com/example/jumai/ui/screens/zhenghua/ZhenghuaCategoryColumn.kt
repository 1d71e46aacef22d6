package com.example.jumai.ui.screens.zhenghua

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both states belong to the caller; this header reads and writes them in place, so the caller's
 * screen sees changes directly.
 */
class ZhenghuaCategoryColumn(
    private val selectedCategory: MutableState<ZhenghuaCategory>,
    private val selectedDanceCategory: MutableState<DanceCategory>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp, 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = when (selectedCategory.value) {
                        ZhenghuaCategory.DANCE -> "整活专区-舞蹈"
                        ZhenghuaCategory.TELEPROMPTER -> "整活专区-提词"
                        else -> "整活专区"
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CategoryButton(
                        categoryType = ZhenghuaCategory.DANCE,
                        isSelected = selectedCategory.value == ZhenghuaCategory.DANCE,
                        onQuickAccessClick = remember(ZhenghuaCategory.DANCE) {
                            {
                                // Switching to the dance category resets its sub-filter
                                selectedCategory.value = ZhenghuaCategory.DANCE
                                // This runs on every click, even when dance is already selected,
                                // so tapping again clears any dance sub-filter.
                                selectedDanceCategory.value = DanceCategory.ALL
                            }
                        }
                    )
                }
            }
            Divider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )
        }
    }
}
