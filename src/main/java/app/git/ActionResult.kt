/*
 * Models how a Git action ends. reportFailure turns every kind except Success into an error
 * notification.
 */
package app.git

/** How a Git action ended, as the UI reports it. */
sealed class ActionResult {
    data class Success(val message: String? = null) : ActionResult()

    /**
     * A blank cause is dropped when the failure is shown, so the message then stands alone.
     */
    data class Failure(val message: String, val cause: String = "") : ActionResult()

    /** The remote refused the push; the branch must be updated first. */
    data class Rejected(val message: String) : ActionResult()

    /** The update left these paths in conflict. */
    data class Conflicts(val paths: List<String>) : ActionResult()
}
