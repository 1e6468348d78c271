package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ConfirmedTextForm(
    m: InoriModel,
    title: String,
    labels: List<String>,
    close: () -> Unit,
    values: List<String> = listOf(),
    surfaceName: String = title,
    saved: () -> Unit = close,
    isCurrent: () -> Boolean = { true },
    submit: suspend (List<String>) -> Unit
) {
    val surface = rememberMessageCollectionSurface(m, surfaceName)
    val busy = remember(surface) { mutableStateOf(false) }
    val failure = remember(surface) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val cancel = remember(surface, isCurrent, close) {
        {
            if (surface.current() && isCurrent()) {
                close()
            }
        }
    }
    val confirm = remember(surface, isCurrent, scope, busy, failure, submit, saved, m, title) {
        { values: List<String> ->
        if (surface.current() && isCurrent() && !busy.value) {
            busy.value = true
            failure.value = ""
            scope.launch {
                try {
                    // Skip both the submit and the saved callback once the surface is no longer current
                    if (surface.current() && isCurrent()) {
                        submit(values)
                        if (surface.current() && isCurrent()) {
                            saved()
                        }
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    if (surface.current() && isCurrent()) {
                        failure.value = failureText(m, cause, title)
                    }
                } finally {
                    busy.value = false
                }
            }
        }
        }
    }
    TextForm(
        title,
        labels,
        cancel,
        values,
        m.t("确认", "Confirm"),
        m.t("取消", "Cancel"),
        busy.value,
        failure.value,
        confirm,
    )
}
