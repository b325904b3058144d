/*
 * Describes a line diff as alternating runs of shared and differing lines. A selection and a row
 * point back into those runs by index.
 */
package app.git

/** A run of lines that both sides share, or a run that differs between them. */
sealed class DiffSegment {
    data class UnchangedSegment(val lines: List<String>) : DiffSegment()

    /**
     * Either side may be empty: an empty base means lines were added, and an empty working side
     * means lines were removed.
     */
    data class ChangedSegment(val base: List<String>, val working: List<String>) : DiffSegment()
}

/** The change that the user picked in a diff, by its index in [LineDiff.segments]. */
data class SegmentSelection(val segment: Int)

/** A diff row's colour. */
enum class RowTone { Unchanged, Added, Removed }

/** A row that can undo the change at this index in [LineDiff.segments]; null when it can't. */
interface HasUndoSegment {
    val undoSegment: Int?
}
