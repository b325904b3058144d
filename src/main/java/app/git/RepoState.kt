/*
 * Models what the UI can show for the project folder, from startup to a fully read repository,
 * along with the status types that a Repository snapshot holds. errorText gives every state one
 * place to read a message, so the UI can fall back to it for states that it doesn't draw on their
 * own.
 */
package app.git

/** What the project folder is, as the UI shows it. */
sealed class RepoState {
    /** The error or reason that this state carries; null when there is none. */
    open val errorText: String? get() = null

    data object Initializing : RepoState()

    data object NotARepository : RepoState()

    data object GitMissing : RepoState()

    /** A repository that is not read: its Git settings aren't trusted ([reason] null), or it can't be read. */
    data class UnreadableRepo(val path: String, val reason: String?) : RepoState() {
        /**
         * A null reason means the repository is untrusted, and the window then shows a default
         * text and a Trust button.
         */
        override val errorText: String? get() = reason
    }

    data class ErrorState(val path: String, val text: String) : RepoState() {
        override val errorText: String get() = text
    }

    /** A snapshot of the repository at [path]; [subdir] is the project folder within it ("" or ending in '/'). */
    data class Repository(
        val path: String,
        val subdir: String,
        val status: RepoStatus,
        val branches: List<BranchRef>,
        val remotes: List<String>,
        val merging: Boolean,
        val error: String? = null,
    ) : RepoState() {
        /**
         * error is optional, so a snapshot can carry a message alongside its data.
         */
        override val errorText: String? get() = error
    }
}

/** What `git status` says of the branch and the changed files. */
data class RepoStatus(
    val branch: String,
    val upstream: String?,
    /** True when HEAD names no commit to read from (a new repository), so there is no `git show HEAD:`,
     *  no `git diff HEAD` and no history. A checked-out tag or commit does not set it. */
    val isDetached: Boolean,
    val files: List<FileChange>,
)

/** One changed path; [oldPath] is where a renamed file came from. */
data class FileChange(val path: String, val kind: ChangeKind, val oldPath: String? = null) {
    /**
     * Renamed also covers copies, because the parser maps every "2" record to it.
     */
    enum class ChangeKind { Modified, Added, Deleted, Renamed, Untracked, Conflict }
}

/** A local branch ("main") or a remote one ("origin/main"). */
data class BranchRef(val name: String, val isRemote: Boolean)
