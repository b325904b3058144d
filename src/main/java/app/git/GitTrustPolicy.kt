/*
 * Decides whether git may run for a folder by asking whether the repository root above it has been
 * trusted; implementations keep that trust. The companion holds file-system checks that the rest
 * of the package shares. They find a root by walking up to a .git entry, resolve a .git file to
 * its git dir, and explain why a repository can't be read or trusted.
 */
package app.git

import java.io.File
import java.io.IOException

/**
 * Which repositories may run Git here. A repository's config can start programs (hooks, filters,
 * editors), so Git runs only in repositories that the user has trusted.
 */
interface GitTrustPolicy {
    fun isTrusted(file: File): Boolean

    fun trust(file: File): Boolean

    fun untrust(file: File)

    /** True when [dir] lies in no repository (a plain folder has no settings to distrust), else
     *  whether its repository's root is trusted. */
    fun isTrustedFor(dir: File): Boolean {
        // findRepoRoot walks upward from the canonical folder, so a subfolder is judged by its
        // repository's root.
        val root = findRepoRoot(dir) ?: return true
        return isTrusted(root)
    }

    /** Trusts the repository just made by `git init` in [dir]. */
    fun recordTrust(dir: File): Boolean = findRepoRoot(dir)?.let(::trust) ?: false

    companion object {
        /**
         * Trust is kept in a .devtool folder under the user's home.
         */
        fun create(): GitTrustPolicy = GitTrustStore(File(System.getProperty("user.home"), ".devtool"))

        /** The nearest folder, from [dir] upward, that holds `.git`; null when there is none. */
        fun findRepoRoot(dir: File): File? =
            generateSequence(dir.canonicalFile) { it.parentFile }.firstOrNull { File(it, ".git").exists() }

        /** Why the repository at [root] can't be read; null when it can. */
        fun unreadableReason(root: File): String? {
            val dotGit = File(root, ".git")
            // canRead checks the .git entry itself, whether it is a folder or a file.
            if (!dotGit.canRead()) return "Can't read ${dotGit.path}."
            if (dotGit.isDirectory) return null
            // A .git that is a file, as in a worktree or a submodule, must point at an existing
            // folder.
            return if (gitDir(root) == null) "${dotGit.path} points at a Git folder that isn't there." else null
        }

        /** Why trust can't be recorded for [file]; null when it is the root of a readable repository. */
        fun blockedBy(file: File): String? =
            if (!File(file, ".git").exists()) "${file.path} isn't the root of a Git repository."
            else unreadableReason(file)

        /** The git dir of the repository at [root]: `.git` itself, or the folder a `.git` file points at. */
        internal fun gitDir(root: File): File? {
            val dotGit = File(root, ".git")
            if (dotGit.isDirectory) return dotGit
            val target = try {
                // A .git file reads "gitdir: <path>". Trimming before and after the prefix handles
                // the trailing newline and the space after the colon.
                dotGit.readText().trim().removePrefix("gitdir:").trim()
            } catch (e: IOException) {
                return null
            }
            // A relative target is resolved against root. Example: "gitdir: ../.git/modules/x"
            // under root r gives r/../.git/modules/x. A target that isn't an existing folder gives
            // null.
            return File(target).let { if (it.isAbsolute) it else File(root, target) }.takeIf { it.isDirectory }
        }
    }
}
