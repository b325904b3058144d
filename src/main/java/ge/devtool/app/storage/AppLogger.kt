/*
 * Writes log lines to standard error in the form "level/tag: message", followed by the stack trace
 * when a throwable is given.
 */
package ge.devtool.app.storage

/** The app's log, written to the console. */
object AppLogger {
    fun e(tag: String, message: String, throwable: Throwable? = null) = write("E", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = write("W", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = write("I", tag, message, throwable)

    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message")
        // printStackTrace also writes to standard error, so the trace follows its line.
        throwable?.printStackTrace()
    }
}
