package app.git

import app.git.FileChange.ChangeKind
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Git state and operations for one project folder. Every operation that touches the repository
 *  runs on IO under one mutex and refreshes [state] afterwards. */
class GitProject(
    val repoDir: File,
    private val scope: CoroutineScope = supervisedScope(Dispatchers.IO),
    gitCommand: (File, List<String>) -> ProcessOutput = Companion::runCommand,
    plainCommand: (File, List<String>) -> ProcessOutput = Companion::runCommandNoThrow,
    private val locator: GitTrustPolicy = GitTrustPolicy.create()
) {
    // Both runners are built on the trust policy; [plainRunner] is used for reads such as `git show`.
    private val gitRunner = TrustGatedGitRunner(locator, gitCommand)
    private val plainRunner = TrustGatedGitRunner(locator, plainCommand)

    private val mutableState = MutableStateFlow<RepoState>(RepoState.Initializing)
    val state: StateFlow<RepoState> = mutableState.asStateFlow()
    private val mutableBusyMessage = MutableStateFlow<String?>(null)

    /** Non-null while a git operation is running. */
    val busyMessage: StateFlow<String?> = mutableBusyMessage.asStateFlow()

    private val mutex = Mutex()
    private var watchJob: Job? = null
    private var lastError: String? = null

    /**
     * Starts watching the repository. [onChange] is only invoked when a *working-tree file*
     * changes — not when only Git's own state changes.
     */
    fun startWatching(onChange: () -> Unit) {
        // A second call is ignored. close does not reset watchJob, so after close this stays a
        // no-op.
        if (watchJob != null) return
        watchJob = scope.launch {
            // Baselines are taken before the first refresh, so changes made during it are seen on
            // the first tick.
            var lastRepoHash = repoHash()
            var lastFileHash = fileSignature()
            // First snapshot lets the UI resolve `Initializing`.
            refreshState()
            var lastFetch = System.currentTimeMillis()
            while (isActive) {
                delay(1_500)
                val fileHash = fileSignature()
                val repoHash = repoHash()
                val changed = fileHash != lastFileHash
                if (changed) {
                    // A throwing callback must not stop the watcher.
                    try {
                        onChange()
                    } catch (throwable: Throwable) {
                        AppLogger.e("GitProject", "Reload after a file change failed", throwable)
                    }
                }
                // Refresh when anything changed or the current state carries an error.
                val changedRepo = repoHash != lastRepoHash
                // While the state carries an error, the refresh repeats every 1.5 s; errorState
                // logs a repeated message only once.
                if (changedRepo || changed || mutableState.value.errorText != null) {
                    refreshState()
                }
                lastRepoHash = repoHash
                lastFileHash = fileHash
                // Background fetch at most once per [fetchInterval].
                if (System.currentTimeMillis() - lastFetch > fetchInterval.inWholeMilliseconds) {
                    lastFetch = System.currentTimeMillis()
                    backgroundFetch()
                }
            }
        }
    }

    fun close() {
        // Cancelling the scope also ends the watch loop and any running background work launched
        // on it.
        scope.cancel()
    }

    suspend fun isTrusted(): Boolean =
        runWithRepo { root -> locator.isTrusted(root) }

    /** Records trust for the repository and refreshes the state. */
    suspend fun trustRepo(): Boolean =
        runWithRepo { root ->
            locator.trust(root)
            true
        }

    /** Resolves the repository root on IO and runs [block] against it (false when there is none),
     *  then refreshes the state. */
    private suspend fun runWithRepo(block: (File) -> Boolean): Boolean {
        val result = withContext(Dispatchers.IO) {
            // Without a repository root, block is not run and the result is false. The state is
            // refreshed either way.
            GitTrustPolicy.findRepoRoot(repoDir)?.let(block) ?: false
        }
        refreshState()
        return result
    }

    /** Snapshots the repository for the UI. */
    suspend fun refreshState() {
        withContext(Dispatchers.IO) {
            ThreadGuard.check()
            // Under the mutex, so a snapshot never interleaves with an operation running in
            // runExclusive.
            mutex.withLock { mutableState.value = detectState() }
        }
    }

    /** Stages [paths] (or only already-staged files when empty) and commits. */
    suspend fun commit(paths: List<String>, message: String, amend: Boolean): ActionResult =
        runExclusive(busyLabel = "Committing…") { root ->
            commitFiles(root, message, amend, paths)
        }

    /** Pushes the current branch, uploading LFS objects first. */
    suspend fun push(): ActionResult =
        runExclusive(busyLabel = "Pushing…") { root -> pushToRemote(root) }

    /** Pulls the current branch from its upstream. */
    suspend fun update(): ActionResult =
        runExclusive(busyLabel = "Updating…") { root -> pullRemote(root) }

    /** Switches to [branch]. A remote branch with no local branch yet gets created via
     *  `git switch --track`; one that already exists locally just gets switched to. */
    suspend fun switchBranch(branch: BranchRef): ActionResult =
        runExclusive(busyLabel = "Switching branch…") { root -> switchTo(root, branch) }

    /** Creates and switches to a new branch named [name] from the current HEAD. */
    suspend fun createBranch(name: String): ActionResult =
        runExclusive(busyLabel = "Creating branch…") { root -> createBranchAt(root, name) }

    /**
     * Turns the project folder into a new Git repository: `git init` on `main`, a `.gitignore`
     * seed (an existing one is never overwritten), everything staged in one first commit, and —
     * when [remoteUrl] is given — the `origin` remote plus a push to it. A missing author identity
     * does not undo the init; the failure says so and points at `git config`.
     */
    suspend fun createRepository(projectName: String, remoteUrl: String?): ActionResult =
        withContext(Dispatchers.IO) {
            // Works on repoDir itself, since there is no repository root to resolve yet.
            mutex.withLock {
                mutableBusyMessage.value = "Creating repository…"
                try {
                    val init = gitRunner.runIfTrusted(repoDir, listOf("init", "-b", "main"))
                    if (!init.isSuccess) {
                        return@withLock errorFrom("git init failed", init)
                    }
                    // A failure here is only logged; the add, commit and push below still run.
                    if (!locator.recordTrust(repoDir)) {
                        AppLogger.w("GitProject", "Couldn't record trust for the new repository")
                    }
                    val ignore = File(repoDir, ".gitignore")
                    // An existing .gitignore is left untouched.
                    if (!ignore.exists()) {
                        ignore.writeText(".DS_Store\n*.unreadable\n*.tmp\n")
                    }
                    val add = gitRunner.runIfTrusted(repoDir, listOf("add", "-A"))
                    if (!add.isSuccess) return@withLock errorFrom("Repository created, but its files couldn't be staged", add)
                    val commit =
                        gitRunner.runIfTrusted(repoDir, listOf("commit", "-m", "Add Dev Scenario project $projectName"))
                    if (!commit.isSuccess && commit.combinedOutput.contains("Please tell me who you are")) {
                        return@withLock ActionResult.Failure(
                            "Repository created, but Git doesn't know who you are yet, so nothing is committed.",
                            "In the Terminal tab run:\n" +
                                "  git config --global user.name \"Your Name\"\n" +
                                "  git config --global user.email you@example.com",
                        )
                    }
                    if (!commit.isSuccess) return@withLock errorFrom("Repository created, but the first commit failed", commit)
                    if (!remoteUrl.isNullOrBlank()) {
                        gitRunner.runIfTrusted(repoDir, listOf("remote", "add", "origin", remoteUrl.trim()))
                        val push = gitRunner.runIfTrusted(repoDir, listOf("push", "-u", "origin", "main"))
                        if (!push.isSuccess) {
                            return@withLock errorFrom("Repository created and committed, but the push failed", push)
                        }
                    }
                    ActionResult.Success("Repository created")
                } catch (e: IOException) {
                    ActionResult.Failure("Couldn't run git", e.message.orEmpty())
                } catch (e: GitTimeoutException) {
                    ActionResult.Failure("Git took too long", e.message.orEmpty())
                } finally {
                    mutableBusyMessage.value = null
                    // The mutex is already held and is not reentrant, so the snapshot is taken
                    // with detectState directly; calling refreshState here would wait on this same
                    // lock forever.
                    mutableState.value = detectState()
                }
            }
        }

    /** The two sides of one changed file's diff: [FileSides.base] is the content at HEAD (null for
     *  untracked files or when the status is detached), [FileSides.working] the file on disk (null
     *  when it isn't a file). Null when the repository or the file can't be read. */
    suspend fun loadFileSides(change: FileChange): FileSides? = withContext(Dispatchers.IO) {
        ThreadGuard.check()
        val repo = mutableState.value as? RepoState.Repository ?: return@withContext null
        val root = File(repo.path)
        val base = if (change.kind != ChangeKind.Untracked && !repo.status.isDetached) {
            // A renamed file's committed content lives at its old path.
            val rel = change.oldPath ?: change.path
            val out = runGit(root, listOf("show", "HEAD:$rel"), plainRunner)
            if (out.isSuccess) out.stdout else null
        } else {
            null
        }
        // A tracked change must have a committed base; a failed `git show` hides the viewer.
        if (base == null && !repo.status.isDetached && change.kind in TRACKED_CHANGE_KINDS) {
            return@withContext null
        }
        try {
            // working is null when the path is not a regular file, for example a deleted file.
            FileSides(base, File(root, change.path).takeIf { it.isFile }?.readText())
        } catch (e: IOException) {
            AppLogger.w("GitProject", "Couldn't read ${change.path}: ${e.message}")
            null
        }
    }

    /** Undoes the changes in [batch]; [onUndone] receives byte snapshots of the affected files
     *  taken before the undo. */
    suspend fun undoChanges(batch: List<FileChange>, onUndone: (List<FileBackup>) -> Unit): ActionResult =
        runExclusive(busyLabel = "Undoing…") { root -> undoSelected(batch, onUndone, root) }

    /** Restores [files] from byte snapshots taken by [undoChanges]. */
    suspend fun restoreFiles(files: List<FileBackup>): ActionResult =
        runExclusive(busyLabel = "Restoring…") { root -> restoreBackups(files, root) }

    /**
     * Overwrites a viewed file with [replacement] when its current content still matches
     * [expected]; refuses, leaving the file untouched, when it has been edited since.
     */
    suspend fun revertEdit(path: String, replacement: String, expected: String?): ActionResult =
        runExclusive(busyLabel = "Undoing…") { root -> applyRevert(path, expected, replacement, root) }

    /** A failure when the repository state can't be read, otherwise null. */
    private fun findUndoBlocker(): ActionResult.Failure? {
        val repo = mutableState.value as? RepoState.Repository
            ?: return ActionResult.Failure(
                "Couldn't read the repository, so nothing was undone.",
                cause = mutableState.value.errorText.orEmpty(),
            )
        repo.error?.let {
            return ActionResult.Failure("Couldn't read the repository, so nothing was undone.", cause = it)
        }
        return null
    }

    /** True when the repo-relative [relative] path resolves to a location inside [root]. */
    private fun isPathInside(root: File, relative: String): Boolean {
        val canonical = File(root, relative).canonicalFile.path
        // Appending the separator keeps a sibling such as "/work/repo2" from passing for root
        // "/work/repo". The root itself fails too, so "" or "." is rejected. Canonical paths
        // resolve ".." and symlinks before the comparison.
        return canonical.startsWith(root.canonicalFile.path + File.separator)
    }

    /** File name (no directories, no extension) used by the result messages. */
    private fun fileStem(path: String): String =
        path.substringAfterLast('/').let { name -> name.substringBeforeLast('.').ifEmpty { name } }

    /** Up to [limit] recent commits that touched [path] (or the project folder), newest first. */
    suspend fun loadHistory(path: String?, limit: Int): Result<List<LogEntry>> =
        withContext(Dispatchers.IO) {
            val repo = mutableState.value as? RepoState.Repository
                ?: return@withContext notRepoFailure()
            // No history is read when the status is detached; the result is an empty list.
            if (repo.status.isDetached) return@withContext Result.success(emptyList())
            val output = runGit(
                File(repo.path),
                listOf(
                    "log", "-n", limit.toString(), "--date=format:%Y-%m-%d %H:%M",
                    // Each record starts with 0x1e; its fields are separated by 0x1f.
                    "--format=%x1e%h%x1f%ad%x1f%an%x1f%s", "--name-status",
                    "--", path ?: repo.subdir.ifEmpty { "." },
                ),
            )
            if (!output.isSuccess) return@withContext failureResult("Couldn't read the history", output)
            Result.success(GitParser.parseLog(output.stdout))
        }

    /** The contents of the repo-relative [path] as recorded at [rev]; null when `git show` fails. */
    suspend fun readFileAtRev(rev: String, path: String): String? =
        withContext(Dispatchers.IO) {
            val repo = mutableState.value as? RepoState.Repository
                ?: return@withContext null
            val output = runGit(File(repo.path), listOf("show", "$rev:$path"), plainRunner)
            if (output.isSuccess) output.stdout else null
        }

    /** Diff of [path] (or the project folder) against HEAD; when the status is detached, the
     *  staged diff followed by the unstaged one. Cut at 60000 characters. */
    suspend fun loadDiff(path: String?): Result<String> = withContext(Dispatchers.IO) {
        ThreadGuard.check()
        val repo = mutableState.value as? RepoState.Repository ?: return@withContext notRepoFailure()
        val target = path ?: repo.subdir.ifEmpty { "." }
        val diffArgs = listOf("--", target)
        val baseArgs = listOf("diff", "--no-ext-diff", "--no-textconv")
        val commands = if (repo.status.isDetached) {
            // When detached, two diffs run, staged then unstaged, and are joined.
            listOf(baseArgs + "--cached" + diffArgs, baseArgs + diffArgs)
        } else {
            listOf(baseArgs + "HEAD" + diffArgs)
        }
        val outputs = commands.map { runGit(File(repo.path), it) }
        outputs.firstOrNull { !it.isSuccess }?.let { return@withContext failureResult("Couldn't read the diff", it) }
        // Blank outputs are dropped so no stray separator line is added.
        val text = outputs.map(ProcessOutput::stdout).filter { it.isNotBlank() }
            .joinToString("\n")
        // A 70000-character diff keeps its first 60000 characters plus the note.
        Result.success(if (text.length > 60_000) {
            text.take(60_000) + "\n… (diff cut at 60000 characters)"
        } else {
            text
        })
    }

    /** The sides of a conflicted file for the three-pane merge view. */
    suspend fun loadConflictSides(path: String): Result<ConflictSides> = withContext(Dispatchers.IO) {
        val repo = mutableState.value as? RepoState.Repository ?: return@withContext notRepoFailure()
        ContentLoader(
            File(repo.path),
            { root, args -> runGit(root, args) },
            { root, args -> runGit(root, args, plainRunner) },
        ).loadConflictSides(path)
    }

    /** Writes the merge view's [content] over the conflicted [path] and stages it so the
     *  conflict clears. Refuses a path outside the repository. */
    suspend fun resolveConflict(path: String, content: String): ActionResult =
        runExclusive(busyLabel = "Resolving…") { root -> writeResolution(path, content, root) }

    /** Aborts an in-progress merge. */
    suspend fun abortMerge(): ActionResult =
        runExclusive(busyLabel = "Aborting merge…") { root -> abortMergeAt(root) }

    /** Detects the repository state at `repoDir`. A repository that the trust policy reports as
     *  unreadable or untrusted is not read with git. */
    private fun detectState(): RepoState {
        if (!repoDir.isDirectory) return RepoState.NotARepository
        val locatorRoot = GitTrustPolicy.findRepoRoot(repoDir)
        if (locatorRoot != null) {
            val unreadable = GitTrustPolicy.unreadableReason(locatorRoot)
            // An unreadable or untrusted repository is reported without running git in it.
            if (unreadable != null || !locator.isTrusted(locatorRoot)) {
                return RepoState.UnreadableRepo(locatorRoot.path, unreadable)
            }
        }
        val toplevel = try {
            gitRunner.runIfTrusted(repoDir, listOf("rev-parse", "--show-toplevel"))
        } catch (e: IOException) {
            AppLogger.w("GitProject", "git isn't available: ${e.message}")
            return RepoState.GitMissing
        } catch (e: GitTimeoutException) {
            failureOutput(e)
        }
        if (!toplevel.isSuccess) {
            return if (locatorRoot != null) {
                errorState(locatorRoot, toplevel)
            } else {
                RepoState.NotARepository
            }
        }
        // Canonical, so the relativeToOrNull against the canonical repoDir below compares like
        // with like.
        val gitRoot = File(toplevel.stdout.trim()).canonicalFile

        return readStatus(gitRoot)
    }

    /** Reads status, branches, remotes and merge state for the working tree under [gitRoot]. */
    private fun readStatus(gitRoot: File): RepoState {
        val workCanonical = repoDir.canonicalFile
        // Example: gitRoot "/a" with repoDir "/a/b/c" gives "b/c/". The same folder gives "", and
        // a repoDir outside gitRoot also gives "".
        val subdir = workCanonical.relativeToOrNull(gitRoot)?.invariantSeparatorsPath
            ?.let { if (it.isEmpty()) "" else "$it/" } ?: ""

        val listing = runGit(
            repoDir,
            listOf("status", "--porcelain=v2", "--branch", "-z", "--untracked-files=all", "--", "."),
        )
        if (!listing.isSuccess) return errorState(gitRoot, listing)
        val status = GitParser.parseStatus(listing.stdout)
        // A status that cannot name the branch is reported as an error.
        if (status.branch == "(unknown)") {
            return errorState(gitRoot, ConflictUndoer.unknownBranch())
        }

        val refs = runGit(
            gitRoot,
            listOf(
                "for-each-ref",
                "--format=%(refname)%09%(upstream:short)%09%(upstream:track,nobracket)%09" +
                    "%(committerdate:unix)",
                "refs/heads",
                "refs/remotes",
            ),
        )
        if (!refs.isSuccess) return errorState(gitRoot, refs)
        val remotes = runGit(gitRoot, listOf("remote"))
        if (!remotes.isSuccess) return errorState(gitRoot, remotes)
        val gitDir = runGit(gitRoot, listOf("rev-parse", "--absolute-git-dir"))
        if (!gitDir.isSuccess) return errorState(gitRoot, gitDir)
        // Cleared so the next error is logged again even if its text repeats.
        lastError = null

        return RepoState.Repository(
            path = gitRoot.path,
            subdir = subdir,
            status = status,
            branches = GitParser.parseBranches(refs.stdout),
            remotes = remotes.stdout.lines().filter { it.isNotBlank() },
            merging = File(gitDir.stdout.trim(), "MERGE_HEAD").exists(),
        )
    }

    private fun errorState(gitRoot: File, output: ProcessOutput): RepoState {
        val text = summarizeOutput(output).ifBlank { "git exited with ${output.exitCode}" }
        // Warn only when the message differs from the last one, so a persistent error logs once.
        if (text != lastError) {
            AppLogger.w("GitProject", "Couldn't read the repository at ${gitRoot.path}: $text")
        }
        lastError = text
        // Keep the last snapshot of this same repository and attach the error to it.
        val last = mutableState.value as? RepoState.Repository
        // The previous snapshot is kept only if it belongs to the same root; otherwise an
        // ErrorState replaces it.
        val preserved = last?.takeIf { it.path == gitRoot.path }
        return preserved?.copy(error = text)
            ?: RepoState.ErrorState(gitRoot.path, text)
    }

    /** Runs git, turning a thrown [IOException] or [GitTimeoutException] into a failed output. */
    private fun runGit(
        dir: File,
        args: List<String>,
        runner: TrustGatedGitRunner = gitRunner,
    ): ProcessOutput =
        try {
            runner.runIfTrusted(dir, args)
        } catch (e: IOException) {
            failureOutput(e)
        } catch (e: GitTimeoutException) {
            failureOutput(e)
        }

    /** A `ProcessOutput` standing for a git run that never happened. */
    private fun failureOutput(e: Exception): ProcessOutput =
        ProcessOutput(-1, "", e.message.orEmpty())

    /** Fetches quietly when the repository has remotes and no operation is running, then
     *  refreshes the state. */
    suspend fun backgroundFetch() {
        val snapshot = mutableState.value as? RepoState.Repository ?: return
        // No fetch without remotes or while an operation shows a busy message.
        if (snapshot.remotes.isEmpty() || mutableBusyMessage.value != null) return
        // An exception from the fetch is dropped; the state is still refreshed below. The fetch
        // holds the mutex, so no operation runs alongside it.
        val result = runCatching {
            mutex.withLock { gitRunner.runIfTrusted(File(snapshot.path), listOf("fetch", "--quiet", "--prune")) }
        }.getOrNull()
        if (result != null && !result.isSuccess) {
            AppLogger.i("GitProject", "Background fetch failed: ${result.stderr.trim().take(200)}")
        }
        refreshState()
    }

    /** Runs [block] on IO under the mutex against the repository root, showing [busyLabel],
     *  and refreshes the repository snapshot afterwards. */
    private suspend fun runExclusive(
        busyLabel: String,
        block: (File) -> ActionResult,
    ): ActionResult = withContext(Dispatchers.IO) {
        ThreadGuard.check()
        mutex.withLock {
            val repo = mutableState.value as? RepoState.Repository
            // Without a repository snapshot, block runs against repoDir.
            val root = repo?.let { File(it.path) } ?: repoDir
            mutableBusyMessage.value = busyLabel
            try {
                try {
                    block(root)
                } catch (e: IOException) {
                    ActionResult.Failure("Couldn't run git", e.message.orEmpty())
                } catch (e: GitTimeoutException) {
                    ActionResult.Failure("Git took too long", e.message.orEmpty())
                }
            } finally {
                // Still inside mutex.withLock, so the state is rebuilt with detectState rather
                // than refreshState, which would try to take the non-reentrant mutex again. This
                // runs even when block throws something other than IOException or
                // GitTimeoutException, which then propagates.
                mutableBusyMessage.value = null
                // Pick up commit/branch changes immediately.
                mutableState.value = detectState()
            }
        }
    }

    /** The message of the most recent commit, used when a commit is made without one. */
    private fun lastCommitMessage(root: File): String =
        gitRunner.runIfTrusted(root, listOf("log", "-1", "--format=%B")).stdout.trim()

    /** Failure with git's output summarized — the standard mapping for non-zero exits. */
    private fun errorFrom(title: String, output: ProcessOutput): ActionResult.Failure =
        ActionResult.Failure(title, summarizeOutput(output))

    /** Failure mapping for functions whose return type is `Result<T>`. */
    private fun <T> failureResult(title: String, output: ProcessOutput): Result<T> =
        Result.failure(
            IOException("$title: ${summarizeOutput(output).ifBlank { "git exited with ${output.exitCode}" }}"),
        )

    private fun <T> notRepoFailure(): Result<T> =
        Result.failure(IOException("Not a Git repository."))

    private fun repoHash(): Long =
        RepoHasher.hash(repoDir)

    /** Signature of the files under [repoDir] (paths, modification times, sizes), skipping
     *  nested `.git` folders. */
    private fun fileSignature(): Long {
        // A missing folder yields 0, so the folder disappearing counts as one change.
        if (!repoDir.isDirectory) return 0
        var hash = 17L
        repoDir.walkTopDown()
            .onEnter { it == repoDir || it.name != ".git" }
            .filter { it.isFile }
            .forEach { file ->
                hash = hash * 31 + file.path.hashCode() + file.lastModified() + file.length()
            }
        return hash
    }

    companion object {
        // Change kinds whose committed base HEAD must supply.
        private val TRACKED_CHANGE_KINDS =
            setOf(ChangeKind.Modified, ChangeKind.Deleted, ChangeKind.Renamed)

        /**
         * Matches a line that starts with exactly seven '<', '=' or '>' followed by a space or the
         * end of the line: "=======" and "<<<<<<< HEAD" match, "========" does not.
         */
        private val conflictMarkerRegex = Regex("^(<{7}|={7}|>{7})( |$)", RegexOption.MULTILINE)

        /** Minimum time between background fetches. */
        private val fetchInterval: Duration = 5.minutes

        /** The user-facing error text for a failed git invocation: stderr when it has anything,
         *  otherwise stdout, cut to the first 12 lines. */
        fun summarizeOutput(output: ProcessOutput): String {
            // Stderr is preferred; stdout is used only when stderr is blank.
            val source = output.stderr.trim().ifBlank { output.stdout.trim() }
            return source.lines().take(12).joinToString("\n")
        }

        /** Default command for [gitRunner]. */
        fun runCommand(workingDir: File, arguments: List<String>): ProcessOutput =
            GitCommands.execute(workingDir, arguments, true)

        /** Default command for [plainRunner]. */
        fun runCommandNoThrow(workingDir: File, arguments: List<String>): ProcessOutput =
            GitCommands.execute(workingDir, arguments, false)

        private fun GitProject.commitFiles(
            root: File,
            message: String,
            amend: Boolean,
            paths: List<String>,
        ): ActionResult {
            val merging = (mutableState.value as? RepoState.Repository)?.merging == true
            if (message.isBlank() && !amend) {
                return ActionResult.Failure("Write a commit message first.")
            }
            // An empty selection is allowed only when amending or while merging, where the commit
            // covers what is already staged.
            if (paths.isEmpty() && !amend && !merging) {
                return ActionResult.Failure("Select the files to commit.")
            }
            if (paths.isNotEmpty()) {
                // `-A` with explicit paths also stages deletions and the removal side of renames.
                val add = gitRunner.runIfTrusted(root, listOf("add", "-A", "--") + paths)
                if (!add.isSuccess) return errorFrom("Couldn't stage the files", add)
            }
            // A merge commit must cover every conflict, not just the selected paths.
            if (merging) {
                val unresolved = gitRunner.runIfTrusted(root, listOf("diff", "--name-only", "--diff-filter=U", "-z"))
                if (GitParser.parseNulList(unresolved.stdout).isNotEmpty()) {
                    return ActionResult.Failure("Some files are still in conflict. Resolve them first.")
                }
            }
            // During a merge the commit takes no pathspec, because git refuses a partial commit
            // while merging; all staged changes go in.
            val pathspec = if (merging) emptyList() else listOf("--") + paths
            // A blank message only gets this far with amend, and then the previous commit's
            // message is reused.
            val tail = if (message.isBlank()) listOf("-m", lastCommitMessage(root)) else listOf("-m", message)
            val commit = gitRunner.runIfTrusted(
                root,
                listOf("commit") + tail + (if (amend) listOf("--amend") else emptyList()) + pathspec,
            )
            return when {
                commit.isSuccess && merging -> ActionResult.Success("Merge committed")
                commit.isSuccess ->
                    ActionResult.Success("Committed ${paths.size} ${if (paths.size == 1) "file" else "files"}")
                commit.combinedOutput.contains("Please tell me who you are") -> ActionResult.Failure(
                    "Git doesn't know who you are yet.",
                    "In the Terminal tab run:\n" +
                        "  git config --global user.name \"Your Name\"\n" +
                        "  git config --global user.email you@example.com",
                )
                else -> errorFrom("Commit failed", commit)
            }
        }

        /** Pushes to `origin` (or the first remote); a branch without upstream is pushed with `-u`.
         *  LFS objects are uploaded first to the upstream's remote. */
        private fun GitProject.pushToRemote(root: File): ActionResult {
            val repo = mutableState.value as? RepoState.Repository
                ?: return ActionResult.Failure("Not a Git repository.")
            val remote = repo.remotes.firstOrNull { it == "origin" }
                ?: repo.remotes.firstOrNull()
                ?: return ActionResult.Failure(
                    "This repository has no remote yet.",
                    "Add one in the Terminal tab: git remote add origin <url>",
                )
            val upstream = repo.status.upstream
            val lfsRemote = if (upstream != null) {
                // The LFS remote follows the upstream prefix: upstream "fork/main" uploads to
                // "fork" when that remote exists, otherwise to the pushed remote.
                repo.remotes.firstOrNull { upstream.startsWith("$it/") } ?: remote
            } else {
                remote
            }
            GitLfs.upload(root, lfsRemote, gitRunner)?.let {
                return errorFrom("Git LFS couldn't upload the large files", it)
            }
            // Without an upstream, `-u` sets one so later pushes and pulls have a target.
            val push = if (repo.status.upstream == null) {
                gitRunner.runIfTrusted(root, listOf("push", "-u", remote, "HEAD"))
            } else {
                gitRunner.runIfTrusted(root, listOf("push"))
            }
            return if (push.isSuccess) {
                ActionResult.Success("Pushed to ${repo.status.upstream ?: "$remote/${repo.status.branch}"}")
            } else if (GitParser.isNonFastForward(push.stderr)) {
                ActionResult.Rejected("The remote has commits this branch doesn't have. Update the project, then push.")
            } else {
                errorFrom("Push failed", push)
            }
        }

        /** Pulls the current branch from its upstream; reports conflicts left by the merge. */
        private fun GitProject.pullRemote(root: File): ActionResult {
            val repo = mutableState.value as? RepoState.Repository
                ?: return ActionResult.Failure("Not a Git repository.")
            if (repo.status.upstream == null) {
                return ActionResult.Failure("This branch isn't on a remote yet; push it first.")
            }
            val pull = gitRunner.runIfTrusted(root, listOf("pull", "--no-rebase", "--no-edit"))
            // Conflicts are looked for even when the pull failed, and they take priority over the
            // failure.
            val conflicts =
                GitParser.parseNulList(gitRunner.runIfTrusted(root, listOf("diff", "--name-only", "--diff-filter=U", "-z")).stdout)
            return when {
                conflicts.isNotEmpty() -> ActionResult.Conflicts(conflicts)
                pull.isSuccess -> ActionResult.Success(
                    if (pull.stdout.contains("Already up to date")) "Already up to date"
                    else "Project updated",
                )
                else -> errorFrom("Update failed", pull)
            }
        }

        private fun GitProject.abortMergeAt(root: File): ActionResult {
            val abort = gitRunner.runIfTrusted(root, listOf("merge", "--abort"))
            return if (abort.isSuccess) ActionResult.Success("Merge aborted")
            else errorFrom("Couldn't abort the merge", abort)
        }

        private fun GitProject.switchTo(root: File, branch: BranchRef): ActionResult {
            val state = mutableState.value as? RepoState.Repository
            val output = if (!branch.isRemote) {
                gitRunner.runIfTrusted(root, listOf("switch", branch.name))
            } else {
                // Only the first segment is cut: "origin/feature/x" becomes "feature/x".
                val shortName = branch.name.substringAfter('/')
                val hasLocal = state?.branches?.any { !it.isRemote && it.name == shortName } ?: false
                // An existing local branch is switched to; `--track` would refuse it.
                if (hasLocal) {
                    gitRunner.runIfTrusted(root, listOf("switch", shortName))
                } else {
                    gitRunner.runIfTrusted(root, listOf("switch", "--track", branch.name))
                }
            }
            return if (output.isSuccess) {
                ActionResult.Success("On " + (if (branch.isRemote) branch.name.substringAfter('/') else branch.name))
            } else {
                errorFrom("Couldn't switch branch", output)
            }
        }

        private fun GitProject.createBranchAt(root: File, name: String): ActionResult {
            val output = gitRunner.runIfTrusted(root, listOf("switch", "-c", name.trim()))
            return if (output.isSuccess) ActionResult.Success("On ${name.trim()}")
            else errorFrom("Couldn't create the branch", output)
        }

        /** Reverts the selected files; conflicts are left out. [onUndone] is handed the byte
         *  snapshots taken before anything is reverted. */
        private fun GitProject.undoSelected(
            batch: List<FileChange>,
            onUndone: (List<FileBackup>) -> Unit,
            root: File,
        ): ActionResult {
            findUndoBlocker()?.let { return it }
            // findUndoBlocker above established this is a Repository.
            val repo = mutableState.value as RepoState.Repository
            // Conflicted entries are dropped from the batch; the merge view or abortMerge handles
            // them.
            val restorable = batch.filterNot { it.kind == ChangeKind.Conflict }
            if (restorable.isEmpty()) {
                return ActionResult.Failure("Conflicts can't be undone here. Resolve them, or abort the merge.")
            }
            // Old paths are included so the source side of a rename is snapshotted and reverted as
            // well.
            val paths = restorable.flatMap { listOfNotNull(it.path, it.oldPath) }.distinct()
            // Validate every path before anything is changed.
            if (paths.any { !isPathInside(root, it) }) {
                return ActionResult.Failure("That path is outside the repository.")
            }
            // Taken before anything is reverted; a path that is not a regular file gets null
            // contents, which restoreBackups turns into a delete.
            val snapshot = paths.map { path ->
                val file = File(root, path)
                FileBackup(path, file.takeIf { it.isFile }?.readBytes())
            }
            val failure = ConflictUndoer(
                root,
                { dir, args -> gitRunner.runIfTrusted(dir, args) },
                { dir, args -> plainRunner.runIfTrusted(dir, args) },
            ).undo(paths, repo.status.isDetached) {
                onUndone(snapshot)
            }
            return failure ?: ActionResult.Success(
                when (restorable.size) {
                    1 -> "Undid changes to " + fileStem(restorable.single().path)
                    else -> "Undid changes in ${restorable.size} files"
                },
            )
        }

        /** Writes captured byte snapshots back over the working tree (see [restoreFiles]). A
         *  `null`-contents entry means "remove this file". Paths outside the repository are skipped. */
        private fun GitProject.restoreBackups(files: List<FileBackup>, root: File): ActionResult {
            for (file in files) {
                // Paths outside the root are skipped silently; the result is still "Restored".
                if (!isPathInside(root, file.path)) continue
                val target = File(root, file.path)
                val bytes = file.contents
                if (bytes == null) target.delete() else {
                    target.parentFile?.mkdirs()
                    target.writeBytes(bytes)
                }
            }
            return ActionResult.Success("Restored")
        }

        /**
         * Overwrites [path] with [replacement] — only while the file still holds exactly
         * [expected]. Runs under the mutex so nothing can rewrite the file between the check and
         * the write.
         */
        private fun GitProject.applyRevert(
            path: String,
            expected: String?,
            replacement: String,
            root: File,
        ): ActionResult {
            findUndoBlocker()?.let { return it }
            if (!isPathInside(root, path)) {
                return ActionResult.Failure("That path is outside the repository.")
            }
            val target = File(root, path)
            val current = target.takeIf { it.isFile }?.readText()
            // Null equals null, so an absent file with expected == null passes the check and is
            // then created with replacement.
            if (current != expected) {
                return ActionResult.Failure(
                    fileStem(path) + " changed since this diff was read, so nothing was undone.",
                )
            }
            target.writeText(replacement)
            return ActionResult.Success()
        }

        /** Writes the cleaned content over a file mid-merge and stages it, which is what git treats
         *  as resolving the conflict. */
        private fun GitProject.writeResolution(
            path: String,
            content: String,
            root: File,
        ): ActionResult {
            // Markers are checked before the path, so leftover markers are reported even for a
            // path that would be refused.
            if (conflictMarkerRegex.containsMatchIn(content)) {
                return ActionResult.Failure("The content still has conflict markers.")
            }
            if (!isPathInside(root, path)) {
                return ActionResult.Failure("That path is outside the repository.")
            }
            // The file is written before staging; if `git add` fails, the new content stays on
            // disk.
            File(root, path).writeText(content)
            val add = gitRunner.runIfTrusted(root, listOf("add", "--", path))
            return if (add.isSuccess) ActionResult.Success("Resolved $path")
            else errorFrom("Couldn't mark it resolved", add)
        }
    }

    data class FileSides(val base: String?, val working: String?)

    /** Byte-exact content of one repo-relative path; null contents means the file didn't exist. */
    class FileBackup(val path: String, val contents: ByteArray?)

    /** Raw text of the merge sides for the three-pane merge view. [base], [ours] and [theirs]
     *  may be null; [working] is the file as it sits on disk. */
    data class ConflictSides(
        val base: String?,
        val ours: String?,
        val theirs: String?,
        val working: String,
    )

    /** One commit from the project's history. */
    data class LogEntry(
        val hash: String,
        val date: String,
        val author: String,
        val subject: String,
        val files: List<String>,
    )
}
