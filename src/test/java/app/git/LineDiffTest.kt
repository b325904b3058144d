/*
 * Checks how LineDiff splits two texts into segments and how accepting one change rebuilds the
 * text.
 */
package app.git

import app.git.DiffSegment.ChangedSegment
import app.git.DiffSegment.UnchangedSegment
import kotlin.test.Test
import kotlin.test.assertEquals

class LineDiffTest {
    @Test
    fun `accepting a change keeps the other lines and takes base's final newline only at the end`() {
        val diff = LineDiff.diff("a\nb\nc", "a\nB\nc\nd\n")
        assertEquals(
            listOf(UnchangedSegment(listOf("a")), ChangedSegment(listOf("b"), listOf("B")),
                UnchangedSegment(listOf("c")), ChangedSegment(emptyList(), listOf("d"))),
            diff.segments,
        )
        // Accepting segment 1 turns "B" back into "b", while the end still follows the working
        // side, "d" and its newline included.
        assertEquals("a\nb\nc\nd\n", diff.acceptChangeAt(1).toText())
        // Accepting the last change removes "d", and the text then ends as base does, with no
        // newline.
        assertEquals("a\nB\nc", diff.acceptChangeAt(3).toText())
        assertEquals(diff, diff.acceptChangeAt(0))
        // A null working side stands for a deleted file whose text is empty; accepting restores it
        // whole.
        val deleted = LineDiff.diff("gone\n", null)
        assertEquals("", deleted.toText())
        assertEquals("gone\n", deleted.acceptChangeAt(0).toText())
    }
}
