/*
 * Holds the single current notification in a state flow that windows collect. A post replaces it,
 * and show is a shortcut for an Info notification.
 */
package ge.devtool.app.storage

import app.git.AppNotification
import app.git.NotificationKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The one notification a window shows; each post replaces the one before. */
object AppNotifications {
    private val mutableCurrent = MutableStateFlow<AppNotification?>(null)
    val current: StateFlow<AppNotification?> = mutableCurrent.asStateFlow()

    fun post(notification: AppNotification) {
        // A StateFlow ignores a value equal to the current one, so posting an equal notification
        // doesn't emit again.
        mutableCurrent.value = notification
    }

    fun show(message: String) = post(AppNotification(message, NotificationKind.Info))
}
