/*
 * One display row pairing optional old and new line numbers with text.
 */
package app.git

data class UniRow(
    val oldNo: Int?,
    val newNo: Int?,
    val text: String,
    val tone: RowTone,
    override val undoSegment: Int?,
) : HasUndoSegment
