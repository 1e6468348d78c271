/*
 * Renders a cache settings panel that polls storage usage, lets the user pick a capacity from
 * InoriCacheLimits, and clears the cache after a confirmation dialog. CacheSettings keeps all
 * screen state in remembered Compose state and hands it to performCacheAction. That function runs
 * the cache work on the IO dispatcher inside the composable's coroutine scope. The shared busy
 * flag, together with m.updates.downloading, blocks a second action while one is running or while
 * an update is downloading. Usage figures are written both by the two-second polling loop and by
 * each finished action.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.Coil
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses binary megabytes, as the capacity does, so 2_621_440 bytes gives "2.5 MB". Locale.ROOT
 * keeps the dot as the decimal separator whatever the device locale.
 */
fun cacheSize(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))

/** The capacities offered, in megabytes; AppCache starts at 256. */
val InoriCacheLimits = listOf(128, 256, 512, 1024)

@Composable
private fun DismissLabel(m: InoriModel) = Text(m.t("取消", "Cancel"))

@Composable
private fun ConfirmLabel(m: InoriModel) = Text(m.t("清理", "Clear"))

@Composable
fun CacheSettings(m: InoriModel) {
    val context = LocalContext.current
    // Keyed on context so the same AppCache instance is reused across recompositions.
    val cache = remember(context) { AppCache.get(context) }
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<CacheUsage?>(null) }
    // Seeded from the cache's stored capacity. After each action it is re-read from the cache
    // rather than taken from the chosen chip.
    val capacity = remember { mutableIntStateOf(cache.capacityMb) }
    val busy = remember { mutableStateOf(false) }
    // Holds a fresh token per request so a stale dialog cannot act on a newer one.
    val confirm = remember { mutableStateOf<Any?>(null) }
    val failure = remember { mutableStateOf("") }
    // Refresh the usage figures every two seconds while shown.
    LaunchedEffect(cache) {
        // The loop ends when the LaunchedEffect is cancelled, which happens when the panel leaves
        // composition or cache changes.
        while (isActive) {
            usage.value = withContext(Dispatchers.IO) { loadCacheUsage(cache) }
            delay(2000)
        }
    }
    Column(Modifier.fillMaxWidth().testTag("cache-settings"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(m.t("缓存与存储", "Cache & storage"), style = MaterialTheme.typography.titleMedium)
        val current = usage.value
        Text(
            current?.let { m.t("已使用 ${cacheSize(it.total)} / ${capacity.intValue} MB", "Used ${cacheSize(it.total)} / ${capacity.intValue} MB") }
                ?: m.t("正在计算…", "Calculating…"),
            Modifier.testTag("cache-usage"),
        )
        current?.let {
            // The ratio is clamped so a total above the limit shows a full bar instead of
            // overflowing it.
            LinearProgressIndicator({ (it.total.toFloat() / it.limit.toFloat()).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
            Text(
                m.t(
                    "图片、头像、横幅：${cacheSize(it.images)}\n其他临时文件：${cacheSize(it.other)}",
                    "Images, avatars & banners: ${cacheSize(it.images)}\nOther temporary files: ${cacheSize(it.other)}",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(m.t("缓存容量上限", "Cache capacity"), style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selecting a chip, even the current one, goes through performCacheAction with only
            // limit set, so it resizes the cache and never clears it.
            InoriCacheLimits.forEach { limit ->
                FilterChip(capacity.intValue == limit, { performCacheAction(m, scope, capacity, busy, failure, cache, context, usage, limit = limit) }, { Text("$limit MB") })
            }
        }
        Text(
            m.t("重启后优先读取本地图片；降低上限会自动清理较旧缓存。", "Reuse saved images after restart. Lowering the limit removes older cache."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        val actionsEnabled = !busy.value && !m.updates.downloading
        // The guard is repeated inside the click because state can change between composition and
        // the click. Each click stores a new token object.
        OutlinedButton({ if (!busy.value && !m.updates.downloading) confirm.value = Any() }, Modifier.testTag("clear-cache"), enabled = actionsEnabled) { Text(m.t("清理缓存", "Clear cache")) }
        if (busy.value) BusyBar(Modifier.fillMaxWidth())
        if (failure.value.isNotBlank()) Text(failure.value, color = MaterialTheme.colorScheme.error)
    }
    confirm.value?.let { token -> FixedConfirmationDialog(
        title = m.t("清理缓存？", "Clear cache?"),
        onDismissRequest = { if (confirm.value === token) confirm.value = null },
        actions = {
            TextButton({ if (confirm.value === token) confirm.value = null }) { DismissLabel(m) }
            Button({ if (confirm.value === token && !busy.value && !m.updates.downloading) { confirm.value = null; performCacheAction(m, scope, capacity, busy, failure, cache, context, usage, clear = true) } }, enabled = !busy.value && !m.updates.downloading) { ConfirmLabel(m) }
        },
    ) {
        Text(m.t("删除已缓存的图片和临时文件。账号、消息及设置不会删除；再次查看图片时会重新下载。", "Remove cached images and temporary files. Your account, messages and settings remain. Images download again when viewed."))
        if (m.updates.downloading) Text(m.t("更新下载完成后可清理缓存。", "Cache can be cleared after the update finishes downloading."), style = MaterialTheme.typography.bodySmall)
    } }
}

/**
 * Starts one cache operation: clear when clear is true, otherwise apply limit, which defaults to
 * the current capacity. Returns at once, and results arrive through usage, capacity, failure and
 * busy.
 */
private fun performCacheAction(
    model: InoriModel,
    scope: CoroutineScope,
    capacity: MutableIntState,
    busy: MutableState<Boolean>,
    failure: MutableState<String>,
    cache: AppCache,
    context: Context,
    usage: MutableState<CacheUsage?>,
    clear: Boolean = false,
    limit: Int = capacity.intValue,
) {
    // busy is set synchronously before the launch, so a second tap in the same frame is already
    // rejected here.
    if (busy.value || model.updates.downloading) return
    busy.value = true
    failure.value = ""
    scope.launch {
        try {
            usage.value = withContext(Dispatchers.IO) {
                // When clear is false, usage is rebuilt after setCapacityMb. The last argument
                // converts the capacity to bytes, so 256 becomes 256 * 1024 * 1024 = 268435456.
                if (clear) cache.clear() else CacheUsage(
                    cache.setCapacityMb(limit),
                    cache.images.sizeBytes(),
                    cache.content.sizeBytes(),
                    cache.capacityMb.toLong() * 1024L * 1024L,
                )
            }
            // Reads back what the cache actually kept, so the selected chip matches the stored
            // value even if it differs from limit.
            capacity.intValue = cache.capacityMb
            if (clear) {
                // Empties Coil's in-memory cache so cleared images are loaded again instead of
                // being served from memory. It then resets the update installer to null.
                Coil.imageLoader(context).memoryCache?.clear()
                model.updates.installer = null
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            failure.value = if (clear) model.t("未能完成清理，请关闭正在预览的文件后再清理缓存。", "Cache cleanup didn't finish. Close any open file previews and try again.")
                else model.t("未能确认缓存大小设置，请重新打开缓存设置核对。", "The cache size change was not confirmed. Reopen cache settings to check.")
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons are re-enabled in
            // every case.
            busy.value = false
        }
    }
}
