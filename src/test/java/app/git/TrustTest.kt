/*
 * Tests that a repository must be trusted in a GitTrustStore kept under a config directory before
 * its state is read or git runs in it, and that trust ends when it is revoked or the repository at
 * that path is replaced. A GitProject uses the store as its locator, so refreshState reports
 * UnreadableRepo until trustRepo succeeds. New stores opened on the same directory check that
 * trust persists.
 */
package app.git

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class TrustTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `trust lets git run, and lasts until untrusted or the repository is replaced`() = runBlocking<Unit> {
        val repo = newRepo(File(tmp, "repo"), "a.txt" to "a\n")
        val config = File(tmp, "config")
        // A store file that can't be read starts the store empty.
        File(config, "git-trusted-repos.json").apply { parentFile.mkdirs() }.writeText("not json")
        val store = GitTrustStore(config)
        val project = GitProject(repo, locator = store)

        project.refreshState()
        assertIs<RepoState.UnreadableRepo>(project.state.value)
        // An untrusted repository gets exit code 125 from the gated runner rather than a real git
        // result.
        assertEquals(125, TrustGatedGitRunner(store, GitProject::runCommand)(repo, listOf("status")).exitCode)

        assertTrue(project.trustRepo())
        assertIs<RepoState.Repository>(project.state.value)
        assertTrue(project.isTrusted())
        // A second store reading the same config directory agrees, so trust outlives the instance
        // that granted it.
        assertTrue(GitTrustStore(config).isTrusted(repo))

        store.untrust(repo)
        assertFalse(project.isTrusted())
        assertFalse(GitTrustStore(config).isTrusted(repo))

        project.trustRepo()
        // The new repository sits at the same path, yet is not trusted, so trust is tied to more
        // than the path.
        repo.deleteRecursively()
        newRepo(repo, "b.txt" to "b\n")
        assertFalse(GitTrustStore(config).isTrusted(repo))
    }

    @Test
    fun `a git file that points nowhere is unreadable and can't be trusted`() = runBlocking<Unit> {
        val repo = File(tmp, "worktree").apply { mkdirs() }
        // A .git file whose gitdir points at a directory that was never created.
        File(repo, ".git").writeText("gitdir: ${File(tmp, "missing").path}\n")
        val project = GitProject(repo, locator = GitTrustStore(File(tmp, "config")))

        project.refreshState()
        val state = assertIs<RepoState.UnreadableRepo>(project.state.value)
        assertNotNull(state.reason)
        // The result is ignored; the assertions below show that nothing was trusted and the state
        // did not change.
        project.trustRepo()
        assertFalse(project.isTrusted())
        assertIs<RepoState.UnreadableRepo>(project.state.value)
    }
}
