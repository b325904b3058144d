/*
 * Holds a finished process's exit code and the complete text of stdout and stderr. Success means
 * exit code 0 and nothing else.
 */
package ge.devtool.app.util

/** What a finished process left: its exit code and both output streams in full. */
data class ProcessOutput(val exitCode: Int, val stdout: String, val stderr: String) {
    val isSuccess: Boolean get() = exitCode == 0

    /** Both streams, stdout first, for matching a message whichever stream it went to. */
    val combinedOutput: String get() = stdout + stderr
}
