/*
 * Wraps Material's AlertDialog with a title, a text, a confirm button and a fixed Cancel button. A
 * destructive action's confirm button takes the theme's error colour. Both Cancel and a dismissal
 * outside the dialog call onDismiss. The dialog never hides itself, so the caller must stop
 * showing it.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Asks before an action; a [destructive] one has its button in the error colour. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val confirmColors = if (destructive) {
        ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.error)
    } else {
        ButtonDefaults.textButtonColors()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm, colors = confirmColors) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        modifier = modifier,
    )
}

/** Tags the node with [id] so that a UI test can find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)
