/*
 * Runs a small desktop window on one repository. It opens a GitProject, starts watching it, and
 * renders the project's state flow together with the app's single notification. Each changed file
 * gets a button that opens the undo confirmation. An untrusted repository gets a Trust button that
 * calls trustRepo in a coroutine. Closing the window closes the project before the application
 * exits.
 */
package app.git

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlinx.coroutines.launch

/** One short example window on the folder given as the first argument (else the current one). */
fun main(args: Array<String>) {
    val project = GitProject(File(args.firstOrNull() ?: ".").absoluteFile)
    // The change callback is empty because the window follows project.state instead.
    project.startWatching {}
    application {
        // close runs first so that the project stops its work before the application exits.
        Window(onCloseRequest = { project.close(); exitApplication() }, title = "Git: ${project.repoDir.name}") {
            MaterialTheme { ExampleContent(project) }
        }
    }
}

/** The branch and the changed files, a Trust button for an untrusted repository, and the notification. */
@Composable
private fun ExampleContent(project: GitProject) {
    val state by project.state.collectAsState()
    val notification by AppNotifications.current.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the file whose undo is being confirmed; null hides the dialog.
    var confirming by remember { mutableStateOf<FileChange?>(null) }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        // Binding current lets each branch use the smart-cast state.
        when (val current = state) {
            is RepoState.Repository -> {
                Text("On ${current.status.branch}", style = MaterialTheme.typography.h6)
                for (change in current.status.files) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${change.path} (${change.kind})", Modifier.weight(1f))
                        Button(onClick = { confirming = change }) { Text(actionLabel(change)) }
                    }
                }
            }
            is RepoState.UnreadableRepo -> {
                Text(current.reason ?: "This repository's Git settings aren't trusted yet.")
                // trustRepo suspends, so it runs in the composition's scope, which is cancelled
                // when this content leaves the composition.
                Button(onClick = { scope.launch { project.trustRepo() } }) { Text("Trust") }
            }
            else -> Text(current.errorText ?: current.toString())
        }
        notification?.let { shown ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(shown.message, Modifier.weight(1f))
                // Only a notification that carries an action gets a button.
                shown.action?.let { action -> TextButton(onClick = action.onClick) { Text(action.label) } }
            }
        }
    }
    // The dialog's dismiss callback sets confirming to null, which removes the dialog at the next
    // recomposition.
    confirming?.let { change -> UndoConfirmDialog(project, listOf(change)) { confirming = null } }
}
