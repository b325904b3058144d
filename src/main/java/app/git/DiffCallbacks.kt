package app.git

/** Groups related action callbacks into one value. */
internal class DiffCallbacks(
    val onApprove: () -> Unit,
    val onDiscard: () -> Unit,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onSelectSegment: (SegmentSelection) -> Unit,
    val onClose: () -> Unit,
)
