/*
 * Undoes the working changes to a set of paths by comparing each one with HEAD. Paths that HEAD
 * holds are checked out from it, and the rest are dropped from the index and deleted from disk.
 * All reads of HEAD go through the plain runner and every change goes through the other one. Each
 * step returns at its first failure, so the steps after it never run.
 */
package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/** Brings selected paths back to HEAD. [git] makes the changes; [plainGit] reads. */
class ConflictUndoer(
    private val root: File,
    private val git: (File, List<String>) -> ProcessOutput,
    private val plainGit: (File, List<String>) -> ProcessOutput,
) {
    /**
     * A path that HEAD has is restored in the index and on disk; one that HEAD lacks (every path when
     * [detached]) is unstaged and deleted. [onStarted] runs once, right before the first change.
     * Returns null on success, or a failure that names what failed.
     */
    fun undo(paths: List<String>, detached: Boolean, onStarted: () -> Unit): ActionResult.Failure? {
        // With no commit to read, the detached flag skips the cat-file calls and sends every path
        // to the delete side. Example: for paths a and b where HEAD has only a, inHead is [a] and
        // notInHead is [b].
        val (inHead, notInHead) = paths.partition {
            !detached && plainGit(root, listOf("cat-file", "-e", "HEAD:$it")).isSuccess
        }
        // Runs after every read and before any write, so the caller learns that work has begun
        // only once files are about to change.
        onStarted()
        if (inHead.isNotEmpty()) {
            val checkout = git(root, listOf("checkout", "HEAD", "--") + inHead)
            if (!checkout.isSuccess) return failure(inHead, GitProject.summarizeOutput(checkout))
        }
        if (notInHead.isNotEmpty()) {
            // --ignore-unmatch keeps a path that was never in the index from failing the command.
            // -f allows the removal even when the index and the file differ.
            val unstage = git(root, listOf("rm", "--cached", "-f", "-q", "--ignore-unmatch", "--") + notInHead)
            if (!unstage.isSuccess) return failure(notInHead, GitProject.summarizeOutput(unstage))
            // A path counts as kept only when delete fails and the file still exists, so a file
            // that is already gone is not a failure.
            val kept = notInHead.filter { File(root, it).let { file -> !file.delete() && file.exists() } }
            if (kept.isNotEmpty()) return failure(kept, "Couldn't delete them.")
        }
        return null
    }

    private fun failure(paths: List<String>, cause: String) =
        ActionResult.Failure("Couldn't undo changes to ${paths.joinToString(", ")}", cause)

    companion object {
        /** What is reported when the status can't name the current branch. */
        fun unknownBranch(): ProcessOutput = ProcessOutput(1, "", "Git couldn't name the current branch.")
    }
}
