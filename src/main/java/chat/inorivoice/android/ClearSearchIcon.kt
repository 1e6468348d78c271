package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class ClearSearchIcon(private val m: InoriModel) { @Composable fun Content() { Icon(InoriIcons.close, m.t("清除搜索", "Clear search")); return } }
