/*
 * Shows the model's pending error once as a snackbar, then clears it.
 */
package chat.inorivoice.android

import androidx.compose.material3.SnackbarHostState

internal suspend fun showModelError(model: InoriModel, snack: SnackbarHostState) {
    val error = model.error
    if (error.isNotEmpty()) {
        val displayError = displayFeedback(model, error)
        snack.showSnackbar(displayError)
        // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only if
        // no newer error replaced it in the meantime.
        if (model.error == error) model.error = ""
    }
}
