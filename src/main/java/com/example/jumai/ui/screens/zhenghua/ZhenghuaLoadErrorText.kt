package com.example.jumai.ui.screens.zhenghua

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading loadError.value inside invoke makes this text recompose whenever the error message
 * changes; a null value is rendered as "null" by the string template.
 */
class ZhenghuaLoadErrorText(
    private val loadError: State<String?>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "加载失败: ${loadError.value}\n(已使用本地数据作为备用)",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 12.sp
        )
    }
}
