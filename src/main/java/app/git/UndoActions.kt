/*
 * Builds the confirmation dialog for undoing file changes, runs the undo in the background, and
 * posts a notification whose Restore action reverses it. The dialog chooses its wording from the
 * change kinds, then launchUndo calls undoChanges, which keeps the backups the project passes to
 * its callback and offers them through showRestore. launchUndoFile does the same for a single edit
 * by calling revertEdit again with cleared and marker swapped. A failure at any step goes to
 * reportFailure.
 */
package app.git

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.uiId
import app.git.FileChange.ChangeKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All background work in this file runs on this one scope, which uses the IO dispatcher.
 */
private val scope = supervisedScope(Dispatchers.IO)

/** The file name without its folders and extension. */
fun fileStem(path: String): String =
    path.substringAfterLast('/').let { name -> name.substringBeforeLast('.').ifEmpty { name } }

/** The label a button should show, which depends on what undoing will actually do. */
fun actionLabel(change: FileChange): String =
    if (change.kind == ChangeKind.Deleted) "Bring back" else "Undo changes"

/** Asks before undoing the given changes. */
@Composable
fun UndoConfirmDialog(
    project: GitProject,
    list: List<FileChange>,
    onDone: () -> Unit,
) {
    val single = list.singleOrNull()
    // single is null for an empty list as well as for several entries, so an empty list gets the
    // multi-file text "Undo changes in 0 files?".
    val (title, text, confirm) = when {
        single == null -> Triple(
            "Undo changes in ${list.size} files?",
            list.joinToString(", ") { changeLabel(it) } + ".",
            "Undo changes",
        )
        single.kind == ChangeKind.Untracked -> Triple(
            "Delete ${fileStem(single.path)}?",
            "It has never been committed, so the file is deleted.",
            "Delete",
        )
        single.kind == ChangeKind.Added -> Triple(
            "Remove ${fileStem(single.path)}?",
            "It's new since the last commit, so undoing deletes the file.",
            "Undo changes",
        )
        single.kind == ChangeKind.Deleted -> Triple(
            "Bring back ${fileStem(single.path)}?",
            "It comes back exactly as it was in the last commit.",
            "Bring back",
        )
        else -> Triple(
            "Undo changes to ${fileStem(single.path)}?",
            "It goes back to the last commit. Your edits since then are removed.",
            "Undo changes",
        )
    }
    ConfirmDialog(
        title = title,
        text = "$text You can restore it from the notification right after.",
        confirmLabel = confirm,
        destructive = single?.kind != ChangeKind.Deleted,
        onConfirm = {
            launchUndo(project, list)
            onDone()
        },
        onDismiss = onDone,
        modifier = Modifier.uiId("git.undo"),
    )
}

/**
 * Untracked and added files both end up removed by an undo, so they share one phrase.
 */
private fun describeState(change: FileChange) = when (change.kind) {
    ChangeKind.Untracked, ChangeKind.Added -> "deleted"
    ChangeKind.Deleted -> "brought back"
    else -> "back to the last commit"
}

private fun changeLabel(change: FileChange): CharSequence =
    "${fileStem(change.path)} (${describeState(change)})"

private fun launchUndo(project: GitProject, list: List<FileChange>): Job = scope.launch {
    val result = undoChanges(project, list)
    // Notifications for success are posted inside undoChanges, so only failures need reporting
    // here.
    if (result !is ActionResult.Success) reportFailure(result)
}

/** Undo a set of changes and offer to put them back. */
suspend fun undoChanges(project: GitProject, list: List<FileChange>): ActionResult {
    // The callback fills this only if the project hands over backups, so it can stay null.
    var backups: List<GitProject.FileBackup>? = null
    val result = project.undoChanges(list) { backups = it }
    val saved = backups
    if (saved != null) {
        // Restore is still offered when backups arrived but the result is not a success, with a
        // generic message in that case; launchUndo then also reports the failure.
        val message = (result as? ActionResult.Success)?.message ?: "Undo stopped part way"
        showRestore(message) { project.restoreFiles(saved) }
    }
    return result
}

/**
 * Undo one file's edit without waiting on the result. On success the notification offers to
 * apply the edit again.
 */
fun launchUndoFile(project: GitProject, path: String, cleared: String, marker: String, hasUnsaved: Boolean): Job =
    scope.launch {
        val result = project.revertEdit(path, cleared, marker)
        if (result is ActionResult.Success) {
            // hasUnsaved changes only the notification wording, not what gets reverted.
            val title = if (hasUnsaved) "${fileStem(path)} matches the last commit again" else "Undid 1 change"
            // Passing marker and cleared in swapped order is the reverse of the call above.
            showRestore(title) { project.revertEdit(path, marker, cleared) }
        } else {
            reportFailure(result)
        }
    }

private fun showRestore(message: String, restoreAction: suspend () -> ActionResult) {
    // The Restore button does not run restoreAction itself; it hands it to restore, which launches
    // it on the shared scope.
    AppNotifications.post(
        AppNotification(message, NotificationKind.Undo, action = NotificationAction("Restore") { restore(restoreAction) })
    )
}

private fun restore(restoreAction: suspend () -> ActionResult) {
    scope.launch {
        val result = restoreAction()
        // A successful restore shows a short confirmation, and a failed one is reported like any
        // other failure.
        if (result is ActionResult.Success) {
            AppNotifications.show("Restored")
        } else {
            reportFailure(result)
        }
    }
}
