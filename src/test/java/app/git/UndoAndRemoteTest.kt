/*
 * Runs undo, restore, conflict, push and update actions against real repositories in a temporary
 * directory and checks both the files on disk and the ActionResult each action returns. An undo
 * posts an offer with a Restore action to the shared AppNotifications.current. The tests click
 * that action and then poll with waitFor, because the restore finishes later. The remote tests
 * push from one clone of a bare remote so that another clone falls behind and diverges.
 */
package app.git

import app.git.DiffSegment.ChangedSegment
import app.git.FileChange.ChangeKind
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** Undo and restore, conflicts, push and update. */
class UndoAndRemoteTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Returns null for a missing file, so deleted and never-created files compare as null in the
     * maps below.
     */
    private fun text(dir: File, path: String): String? = File(dir, path).takeIf { it.exists() }?.readText()

    @Test
    fun `undoes changes of each kind and restores them from the notification`() = runBlocking<Unit> {
        val dir = newRepo(File(tmp, "repo"), "m.txt" to "m\n", "d.txt" to "d\n")
        File(dir, "m.txt").writeText("changed\n")
        File(dir, "d.txt").delete()
        File(dir, "a.txt").writeText("added\n")
        git(dir, "add", "a.txt")
        File(dir, "u.txt").writeText("u\n")
        val project = trustedProject(dir)
        // Snapshot of the four kinds of change: modified, deleted, a staged addition and an
        // untracked file.
        val edited = listOf("m.txt", "d.txt", "a.txt", "u.txt").associateWith { text(dir, it) }

        assertEquals(ActionResult.Success("Undid changes in 4 files"), undoChanges(project, project.repo.status.files))
        // Files that were added or untracked are removed rather than emptied, so their text is
        // null.
        val undone = mapOf("m.txt" to "m\n", "d.txt" to "d\n", "a.txt" to null, "u.txt" to null)
        assertEquals(undone, edited.mapValues { text(dir, it.key) })
        // Empty porcelain output means nothing staged, modified or untracked is left.
        assertEquals("", git(dir, "status", "--porcelain"))

        // The latest notification is the undo offer, which carries the Restore action.
        val offer = AppNotifications.current.value!!
        assertEquals(NotificationKind.Undo, offer.kind)
        assertEquals("Restore", offer.action!!.label)
        offer.action!!.onClick()
        // The restore runs asynchronously, so poll for its message before checking the files.
        waitFor("Restored") { AppNotifications.current.value?.message == "Restored" }
        assertEquals(edited, edited.mapValues { text(dir, it.key) })

        // A list that holds only conflicts fails and posts no new notification, so the previous
        // message stays.
        val conflictsOnly = undoChanges(project, listOf(FileChange("m.txt", ChangeKind.Conflict)))
        assertIs<ActionResult.Failure>(conflictsOnly)
        assertEquals("Restored", AppNotifications.current.value?.message)
    }

    @Test
    fun `reverts one edit of a file, restores it, and refuses a file changed since`() = runBlocking<Unit> {
        val dir = newRepo(File(tmp, "repo"), "f.txt" to "1\n2\n3\n4\n5\n")
        val edited = "1\nX\n3\n4\nY\n"
        File(dir, "f.txt").writeText(edited)
        val project = trustedProject(dir)

        val diff = LineDiff.diff(project.readFileAtRev("HEAD", "f.txt"), edited)
        // Takes the first changed segment back to HEAD's text, so X reverts to 2 and Y stays.
        val cleared = diff.acceptChangeAt(diff.segments.indexOfFirst { it is ChangedSegment }).toText()
        assertEquals("1\n2\n3\n4\nY\n", cleared)
        // The launched job is joined so that the file is written before the check.
        launchUndoFile(project, "f.txt", cleared, edited, hasUnsaved = false).join()
        assertEquals(cleared, text(dir, "f.txt"))

        val offer = AppNotifications.current.value!!
        assertEquals("Undid 1 change", offer.message)
        offer.action!!.onClick()
        waitFor("the edit back") { text(dir, "f.txt") == edited }

        // The expected old text no longer matches the file, so the revert is refused and the file
        // is left as it was.
        assertIs<ActionResult.Failure>(project.revertEdit("f.txt", cleared, "what the diff once read"))
        assertEquals(edited, text(dir, "f.txt"))
    }

    @Test
    fun `an update that conflicts can be aborted, or resolved and committed`() = runBlocking<Unit> {
        // Both clones change c.txt from base, and theirs pushes first, so mine's update must merge
        // conflicting lines.
        val remote = bareRemoteOf(newRepo(File(tmp, "seed"), "c.txt" to "base\n"))
        val mine = cloneOf(remote, "mine")
        commitFiles(mine, "mine", "c.txt" to "mine\n")
        val theirs = cloneOf(remote, "theirs")
        commitFiles(theirs, "theirs", "c.txt" to "theirs\n")
        git(theirs, "push", "-q")
        val project = trustedProject(mine)

        assertEquals(ActionResult.Conflicts(listOf("c.txt")), project.update())
        assertTrue(project.repo.merging)
        assertEquals(listOf(FileChange("c.txt", ChangeKind.Conflict)), project.repo.status.files)
        assertEquals(ActionResult.Success("Merge aborted"), project.abortMerge())
        assertFalse(project.repo.merging)
        assertEquals("mine\n", text(mine, "c.txt"))

        assertEquals(ActionResult.Conflicts(listOf("c.txt")), project.update())
        // The three sides come from the merge base, the local commit and the incoming commit.
        val sides = project.loadConflictSides("c.txt").getOrThrow()
        assertEquals(listOf("base\n", "mine\n", "theirs\n"), listOf(sides.base, sides.ours, sides.theirs))
        // Resolving with the working text as loaded is refused, while the plain text below is
        // accepted.
        assertIs<ActionResult.Failure>(project.resolveConflict("c.txt", sides.working))
        assertEquals(ActionResult.Success("Resolved c.txt"), project.resolveConflict("c.txt", "both\n"))
        // An empty file list with a message completes the pending merge.
        assertEquals(ActionResult.Success("Merge committed"), project.commit(emptyList(), "Merge", false))
        assertFalse(project.repo.merging)
        // rev-list --parents prints the commit and then its parents, so three tokens mean a merge
        // commit with two parents.
        assertEquals(3, git(mine, "rev-list", "--parents", "-n", "1", "HEAD").split(' ').size)
    }

    @Test
    fun `pushes a new branch and one with an upstream, is rejected when behind, and updates`() = runBlocking<Unit> {
        val remote = bareRemoteOf(newRepo(File(tmp, "seed"), "a.txt" to "a\n"))
        val mine = cloneOf(remote, "mine")
        git(mine, "switch", "-q", "-c", "topic")
        commitFiles(mine, "one", "one.txt" to "1\n")
        val project = trustedProject(mine)

        // The branch has no upstream yet, and the first push sets origin/topic, as the next line
        // checks.
        assertEquals(ActionResult.Success("Pushed to origin/topic"), project.push())
        assertEquals("origin/topic", project.repo.status.upstream)
        commitFiles(mine, "two", "two.txt" to "2\n")
        assertEquals(ActionResult.Success("Pushed to origin/topic"), project.push())
        assertEquals(git(mine, "rev-parse", "HEAD"), git(remote, "rev-parse", "topic"))

        // Another clone pushes to topic, leaving mine both ahead of and behind the remote.
        val other = cloneOf(remote, "other")
        git(other, "switch", "-q", "topic")
        commitFiles(other, "elsewhere", "other.txt" to "o\n")
        git(other, "push", "-q")
        commitFiles(mine, "three", "three.txt" to "3\n")
        project.refreshState()
        assertIs<ActionResult.Rejected>(project.push())

        // Update merges the other clone's commit, which brings in other.txt.
        assertEquals(ActionResult.Success("Project updated"), project.update())
        assertEquals("o\n", text(mine, "other.txt"))
    }
}
