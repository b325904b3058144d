/*
 * Exercises GitProject against real git repositories in a temporary folder: status, watching,
 * commits, branches, repository creation, history and diffs, undo with no commit, and fetching.
 * Most tests build a seed repository, a bare remote beside it and a clone named work, then open a
 * trusted project whose first snapshot is already read. Each test runs in runBlocking because the
 * project's actions suspend.
 */
package app.git

import app.git.FileChange.ChangeKind
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Running git and reading the repository, through [GitProject]. */
class RepositoryTest {
    /**
     * JUnit gives each test a fresh folder, so the fixed names seed, remote.git and work never
     * clash.
     */
    @TempDir
    lateinit var tmp: File

    /**
     * Example: the result is tmp/work, cloned from tmp/remote.git, which holds tmp/seed's history;
     * work tracks origin/main.
     */
    private fun clonedWork(vararg files: Pair<String, String>): File =
        cloneOf(bareRemoteOf(newRepo(File(tmp, "seed"), *files)), "work")

    @Test
    fun `reads the branch, upstream, each kind of change, branches and remotes`() = runBlocking<Unit> {
        val work = clonedWork("a.txt" to "a\n", "b.txt" to "b\n", "c.txt" to "c\n")
        // feature is made before any edit, so it points at the same commit and adds one local
        // branch to the list.
        git(work, "branch", "feature")
        // The lines below make one change of each kind: a.txt modified, b.txt deleted, c.txt
        // renamed and staged, f.txt added and g.txt untracked.
        File(work, "a.txt").writeText("changed\n")
        File(work, "b.txt").delete()
        // The space in the new name checks that a renamed path is kept whole.
        git(work, "mv", "c.txt", "new name.txt")
        File(work, "f.txt").writeText("f\n")
        git(work, "add", "f.txt")
        File(work, "g.txt").writeText("g\n")

        val repo = trustedProject(work).repo
        assertEquals("main", repo.status.branch)
        assertEquals("origin/main", repo.status.upstream)
        assertFalse(repo.status.isDetached)
        // Sets are compared, so the order in which status lists the files doesn't matter.
        assertEquals(
            setOf(
                FileChange("a.txt", ChangeKind.Modified),
                FileChange("b.txt", ChangeKind.Deleted),
                FileChange("new name.txt", ChangeKind.Renamed, oldPath = "c.txt"),
                FileChange("f.txt", ChangeKind.Added),
                FileChange("g.txt", ChangeKind.Untracked),
            ),
            repo.status.files.toSet(),
        )
        // The clone also makes origin/HEAD, which the parser leaves out, so only origin/main
        // appears among the remote branches.
        assertEquals(
            setOf(BranchRef("main", false), BranchRef("feature", false), BranchRef("origin/main", true)),
            repo.branches.toSet(),
        )
        assertEquals(listOf("origin"), repo.remotes)
        assertFalse(repo.merging)

        // A plain folder with a store of its own. Nothing has read its state yet, so refreshState
        // is called directly.
        val plain = GitProject(File(tmp, "plain").apply { mkdirs() }, locator = GitTrustStore(File(tmp, "config")))
        plain.refreshState()
        assertEquals(RepoState.NotARepository, plain.state.value)
    }

    @Test
    fun `watching reports file changes and picks up a commit made by plain git`() = runBlocking<Unit> {
        val dir = newRepo(File(tmp, "repo"), "a.txt" to "a\n")
        val project = trustedProject(dir)
        val changes = AtomicInteger()
        // The callback only counts change reports; the state itself is checked through
        // project.repo.
        project.startWatching { changes.incrementAndGet() }
        try {
            val file = File(dir, "a.txt")
            // The file is appended to on every round, because a write made before the watcher is
            // ready can go unseen. The 400 ms pause gives each write time to be reported.
            waitFor("onChange") {
                file.appendText("more\n")
                Thread.sleep(400)
                changes.get() > 0
            }
            waitFor("the change in the state") { project.repo.status.files.isNotEmpty() }
            // The commit is made by plain git outside the project, so only the watcher can bring
            // the empty file list.
            git(dir, "commit", "-q", "-am", "second")
            waitFor("the commit in the state") { project.repo.status.files.isEmpty() }
        } finally {
            // close runs in finally, so the watcher stops even when a wait times out.
            project.close()
        }
    }

    @Test
    fun `commits the selected files, amends, and refuses what git or the user can't commit`() = runBlocking<Unit> {
        val dir = newRepo(File(tmp, "repo"), "a.txt" to "a\n")
        File(dir, "a.txt").writeText("changed\n")
        File(dir, "b.txt").writeText("b\n")
        val project = trustedProject(dir)

        // A message that is only a space counts as no message.
        assertEquals(ActionResult.Failure("Write a commit message first."), project.commit(listOf("a.txt"), " ", false))
        // An empty selection is refused without amend; with amend it is allowed, as the call below
        // shows.
        assertEquals(ActionResult.Failure("Select the files to commit."), project.commit(emptyList(), "m", false))
        assertEquals(ActionResult.Success("Committed 1 file"), project.commit(listOf("a.txt"), "change a", false))
        // Only a.txt was committed, so the refreshed status shows only the untracked b.txt.
        assertEquals(listOf(FileChange("b.txt", ChangeKind.Untracked)), project.repo.status.files)

        // Amending with no files rewrites the message, and a count of 2 shows that no new commit
        // was added.
        assertIs<ActionResult.Success>(project.commit(emptyList(), "better", true))
        assertEquals("better", git(dir, "log", "-1", "--format=%s"))
        assertEquals("2", git(dir, "rev-list", "--count", "HEAD"))

        // With the repository's identity removed and useConfigOnly set, git won't guess a name,
        // and the project reports that failure in its own words.
        git(dir, "config", "--unset", "user.name")
        git(dir, "config", "--unset", "user.email")
        git(dir, "config", "user.useConfigOnly", "true")
        val noIdentity = assertIs<ActionResult.Failure>(project.commit(listOf("b.txt"), "b", false))
        assertEquals("Git doesn't know who you are yet.", noIdentity.message)
    }

    @Test
    fun `switches to local and remote branches and creates one`() = runBlocking<Unit> {
        // The seed gets a feature branch with a commit that main lacks, then goes back to main.
        // The clone therefore starts on main and has feature only as origin/feature.
        val seed = newRepo(File(tmp, "seed"), "a.txt" to "a\n")
        git(seed, "switch", "-q", "-c", "feature")
        commitFiles(seed, "feature work", "f.txt" to "f\n")
        git(seed, "switch", "-q", "main")
        val project = trustedProject(cloneOf(bareRemoteOf(seed), "work"))

        // Switching to the remote branch makes a local feature that tracks origin/feature and
        // brings in f.txt.
        assertEquals(ActionResult.Success("On feature"), project.switchBranch(BranchRef("origin/feature", true)))
        assertEquals("origin/feature", project.repo.status.upstream)
        assertTrue(File(project.repoDir, "f.txt").exists())
        assertEquals(ActionResult.Success("On main"), project.switchBranch(BranchRef("main", false)))
        assertEquals("main", project.repo.status.branch)
        // The name is trimmed: " topic " creates topic and switches to it.
        assertEquals(ActionResult.Success("On topic"), project.createBranch(" topic "))
        assertEquals("topic", project.repo.status.branch)
    }

    @Test
    fun `creates a repository with its first commit and pushes it to a remote`() = runBlocking<Unit> {
        val dir = File(tmp, "plain").apply { mkdirs() }
        File(dir, "notes.txt").writeText("notes\n")
        val remote = File(tmp, "remote.git")
        git(tmp, "init", "-q", "--bare", remote.path)
        // This runner adds an identity to every call through -c, so the project can commit in a
        // folder with no identity configured.
        val withIdentity = { workDir: File, args: List<String> ->
            GitProject.runCommand(workDir, listOf("-c", "user.name=Test", "-c", "user.email=test@example.com") + args)
        }
        val project = GitProject(dir, gitCommand = withIdentity, locator = GitTrustStore(File(tmp, "config")))

        // The checks below show what creation leaves: main with nothing pending, a .gitignore, and
        // main pushed to the remote at the same commit as HEAD.
        assertEquals(ActionResult.Success("Repository created"), project.createRepository("demo", remote.path))
        assertEquals("main", project.repo.status.branch)
        assertEquals(emptyList(), project.repo.status.files)
        assertTrue(File(dir, ".gitignore").isFile)
        assertEquals(git(dir, "rev-parse", "HEAD"), git(remote, "rev-parse", "main"))
    }

    @Test
    fun `reads history, content at a revision, diffs and the sides of changed files`() = runBlocking<Unit> {
        // The first commit holds a.txt as "one" and b.txt. The second moves b.txt to moved.txt and
        // sets a.txt to "two". On disk, a.txt then reads "three", moved.txt is gone and c.txt is
        // untracked.
        val dir = newRepo(File(tmp, "repo"), "a.txt" to "one\n", "b.txt" to "b\n")
        git(dir, "mv", "b.txt", "moved.txt")
        commitFiles(dir, "second", "a.txt" to "two\n")
        File(dir, "a.txt").writeText("three\n")
        File(dir, "moved.txt").delete()
        File(dir, "c.txt").writeText("c\n")
        val project = trustedProject(dir)

        // The history of a.txt lists the newest commit first, and that entry names only a.txt.
        val history = project.loadHistory("a.txt", 10).getOrThrow()
        assertEquals(listOf("second", "first"), history.map { it.subject })
        assertEquals(listOf("a.txt"), history.first().files)
        // With no path and a limit of 1, only the second commit is read. Its files give the
        // renamed path as moved.txt, after a.txt.
        assertEquals(listOf(listOf("a.txt", "moved.txt")), project.loadHistory(null, 1).getOrThrow().map { it.files })
        // HEAD~1 is the first commit, in which a.txt was "one".
        assertEquals("one\n", project.readFileAtRev("HEAD~1", "a.txt"))

        val fileDiff = project.loadDiff("a.txt").getOrThrow()
        assertTrue("-two" in fileDiff && "+three" in fileDiff, fileDiff)
        // The diff of the whole tree includes moved.txt's deleted line, shown as "-b".
        assertTrue("-b" in project.loadDiff(null).getOrThrow())

        val changes = project.repo.status.files.associateBy { it.path }
        // FileSides pairs HEAD's text with the text on disk: a modified file has both, a deleted
        // file has no working side, and an untracked file has no HEAD side.
        assertEquals(GitProject.FileSides("two\n", "three\n"), project.loadFileSides(changes.getValue("a.txt")))
        assertEquals(GitProject.FileSides("b\n", null), project.loadFileSides(changes.getValue("moved.txt")))
        assertEquals(GitProject.FileSides(null, "c\n"), project.loadFileSides(changes.getValue("c.txt")))
    }

    @Test
    fun `a new repository has no commit to read, and undo removes its files`() = runBlocking<Unit> {
        // a.txt is staged but nothing is committed, so HEAD names no commit.
        val dir = File(tmp, "repo").apply { mkdirs() }
        git(dir, "init", "-q", "-b", "main")
        File(dir, "a.txt").writeText("a\n")
        git(dir, "add", "a.txt")
        val project = trustedProject(dir)

        // isDetached is true here because of the "(initial)" marker, not because of a detached
        // checkout.
        assertTrue(project.repo.status.isDetached)
        val added = project.repo.status.files.single()
        assertEquals(GitProject.FileSides(null, "a\n"), project.loadFileSides(added))
        // With no commit there is no history, and the result is an empty list, not an error.
        assertEquals(emptyList(), project.loadHistory(null, 5).getOrThrow())
        assertTrue("+a" in project.loadDiff(null).getOrThrow())
        // With no HEAD to restore from, undoing an added file removes it from the index and from
        // disk.
        assertIs<ActionResult.Success>(project.undoChanges(listOf(added)) {})
        assertFalse(File(dir, "a.txt").exists())
        assertNull(project.repo.status.files.firstOrNull())
    }

    @Test
    fun `a background fetch brings the remote's new commit`() = runBlocking<Unit> {
        // A second clone pushes a commit to the shared remote, so work's origin/main stays behind
        // until it fetches.
        val work = clonedWork("a.txt" to "a\n")
        val other = cloneOf(File(tmp, "remote.git"), "other")
        commitFiles(other, "from elsewhere", "b.txt" to "b\n")
        git(other, "push", "-q")
        val project = trustedProject(work)

        // The check follows right away, so backgroundFetch must have updated origin/main by the
        // time it returns.
        project.backgroundFetch()
        assertEquals(git(other, "rev-parse", "HEAD"), git(work, "rev-parse", "origin/main"))
    }
}
