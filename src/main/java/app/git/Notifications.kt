/*
 * Defines the notification that the window shows, and turns a non-successful ActionResult into an
 * error notification. Each post replaces what was shown before.
 */
package app.git

import ge.devtool.app.storage.AppNotifications

data class AppNotification(val message: String, val kind: NotificationKind, val action: NotificationAction? = null)

enum class NotificationKind { Info, Undo, Error }

class NotificationAction(val label: String, val onClick: () -> Unit)

/** Shows what went wrong: the failure's message and its cause. */
fun reportFailure(result: ActionResult) {
    /**
     * Success returns without posting, so a successful action leaves the current notification in
     * place. Example: a Failure with a blank cause shows only its message, because blank lines are
     * filtered out.
     */
    val text = when (result) {
        is ActionResult.Failure -> listOf(result.message, result.cause).filter { it.isNotBlank() }.joinToString("\n")
        is ActionResult.Rejected -> result.message
        is ActionResult.Conflicts -> "Conflicts in " + result.paths.joinToString(", ")
        is ActionResult.Success -> return
    }
    AppNotifications.post(AppNotification(text, NotificationKind.Error))
}
