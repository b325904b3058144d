/*
 * Shows UndoConfirmDialog for a single deleted file and checks that clicking "Bring back" restores
 * its committed content. The deletion is the only change, so the status holds one entry. The test
 * waits up to 20 seconds for the undo notification before it reads the file.
 */
package app.git

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class UndoConfirmDialogTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `confirming Bring back for a deleted file brings it back`() {
        val dir = newRepo(File(tmp, "repo"), "notes.txt" to "notes\n")
        File(dir, "notes.txt").delete()
        // trustedProject is called inside runBlocking, because the Compose test body below is not
        // a coroutine.
        val project = runBlocking { trustedProject(dir) }
        // single() fails the test unless the deletion is the only change in the status.
        val deleted = project.repo.status.files.single()

        runComposeUiTest {
            setContent { UndoConfirmDialog(project, listOf(deleted)) {} }
            onNodeWithText("Bring back").performClick()
            // The message names the file without its extension.
            waitUntil(timeoutMillis = 20_000) { AppNotifications.current.value?.message == "Undid changes to notes" }
        }
        assertEquals("notes\n", File(dir, "notes.txt").readText())
    }
}
