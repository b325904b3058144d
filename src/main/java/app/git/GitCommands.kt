/*
 * Starts git as a child process, collects its exit code and both output streams, and kills it once
 * a time limit passes. execute chooses whether a start failure or a timeout throws or comes back
 * as a failed ProcessOutput with exit code -1. ThreadGuard is a separate check that blocking work
 * is not on the AWT event thread.
 */
package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.minutes

/** Runs the `git` program. */
object GitCommands {
    /** A git run that takes longer is killed. */
    private val timeLimit = 5.minutes

    /** Reads git's output streams; daemon threads, so that they never keep the app alive. */
    private val readers = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /**
     * Runs `git` with [args] in [dir], with no input and no terminal prompt. With [mayThrow], a git
     * that can't be started throws [IOException] and a timeout throws [GitTimeoutException];
     * without it, both come back as a failed output with the reason in stderr.
     */
    fun execute(dir: File, args: List<String>, mayThrow: Boolean): ProcessOutput {
        if (mayThrow) return run(dir, args)
        return try {
            run(dir, args)
        } catch (e: IOException) {
            // Exit code -1 makes isSuccess false, and the reason takes the place of git's stderr.
            ProcessOutput(-1, "", e.message.orEmpty())
        } catch (e: GitTimeoutException) {
            ProcessOutput(-1, "", e.message.orEmpty())
        }
    }

    private fun run(dir: File, args: List<String>): ProcessOutput {
        val builder = ProcessBuilder(listOf("git") + args).directory(dir)
        // With GIT_TERMINAL_PROMPT set to 0, git fails instead of asking for credentials on a
        // terminal that nobody reads.
        builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
        val process = builder.start()
        // Closing stdin gives git an immediate end of input, so a command that reads input doesn't
        // wait for it.
        process.outputStream.close()
        // Both streams are read at once, so that a full pipe never stalls git.
        val stdout = CompletableFuture.supplyAsync({ process.inputStream.bufferedReader().readText() }, readers)
        val stderr = CompletableFuture.supplyAsync({ process.errorStream.bufferedReader().readText() }, readers)
        // waitFor returns false while git is still running. Example: the 5-minute limit becomes
        // 300000 ms.
        if (!process.waitFor(timeLimit.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            // Children such as hooks or credential helpers are killed first, since killing git
            // alone can leave them running.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            throw GitTimeoutException("git ${args.firstOrNull().orEmpty()} ran longer than $timeLimit and was stopped.")
        }
        // exitValue is read only after waitFor has returned true, and join then waits for each
        // reader to reach the end of its stream.
        return ProcessOutput(process.exitValue(), stdout.join(), stderr.join())
    }
}

/** Thrown when a git run outlives its time limit. */
class GitTimeoutException(message: String) : Exception(message)

object ThreadGuard {
    /** Refuses to run blocking work on the UI (AWT event) thread. */
    fun check() = kotlin.check(!java.awt.EventQueue.isDispatchThread()) { "Git work must not run on the UI thread" }
}
