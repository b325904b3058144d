/*
 * Computes a line diff between a base text and a working text and lets one changed region at a
 * time be turned back to its base lines. The diff trims the shared prefix and suffix, runs a
 * longest-common-subsequence table on the middle, then merges neighbouring segments of the same
 * kind; toText rebuilds the working text from the segments.
 */
package app.git

import app.git.DiffSegment.ChangedSegment
import app.git.DiffSegment.UnchangedSegment
import kotlin.math.max

data class LineDiff(
    val segments: List<DiffSegment>,
    val baseEndsWithNewline: Boolean = true,
    val workingEndsWithNewline: Boolean = true,
) {
    val changes: List<ChangedSegment> get() = segments.filterIsInstance<ChangedSegment>()

    val hasNewlineChange: Boolean
        get() = baseEndsWithNewline != workingEndsWithNewline

    fun toText(): String {
        val lines = segments.flatMap {
            when (it) {
                is UnchangedSegment -> it.lines
                is ChangedSegment -> it.working
            }
        }
        // A final newline is added only when the working text had one and there are lines, so an
        // empty diff yields an empty string.
        return lines.joinToString("\n") + if (workingEndsWithNewline && lines.isNotEmpty()) "\n" else ""
    }

    fun acceptChangeAt(i: Int): LineDiff {
        val change = segments.getOrNull(i) as? ChangedSegment ?: return this
        // When nothing but empty unchanged segments follows (or nothing at all), the change
        // reaches the end of the file, so accepting it also takes the base's final-newline flag.
        val tailIsAllBlank = segments.drop(i + 1).all { it is UnchangedSegment && it.lines.isEmpty() }
        val newSegments = segments.toMutableList()
        newSegments[i] = UnchangedSegment(change.base)
        return copy(
            segments = newSegments,
            workingEndsWithNewline = if (tailIsAllBlank) baseEndsWithNewline else workingEndsWithNewline,
        )
    }

    companion object {
        /**
         * A null text gives no lines and counts as ending with a newline.
         */
        fun diff(base: String?, working: String?): LineDiff {
            val a = splitLines(base)
            val b = splitLines(working)
            return diffLines(a, b).copy(
                baseEndsWithNewline = base?.endsWith('\n') ?: true,
                workingEndsWithNewline = working?.endsWith('\n') ?: true
            )
        }

        fun diffLines(a: List<String>, b: List<String>): LineDiff {
            var prefix = 0
            while (prefix < a.size && prefix < b.size && a[prefix] == b[prefix]) prefix++
            var suffix = 0
            // The suffix is bounded by size minus prefix so the two runs never overlap; for
            // example, a = [x, y] and b = [x, y, y] give prefix 2, suffix 0, and a middle of []
            // against [y].
            while (suffix < a.size - prefix && suffix < b.size - prefix &&
                a[a.size - 1 - suffix] == b[b.size - 1 - suffix]) {
                suffix++
            }

            val baseMiddle = a.subList(prefix, a.size - suffix)
            val workingMiddle = b.subList(prefix, b.size - suffix)

            val rawSegments = mutableListOf<DiffSegment>()
            if (prefix > 0) rawSegments.add(UnchangedSegment(a.subList(0, prefix)))
            // A middle needing more than four million table cells is reported as one whole
            // replacement to bound time and memory; the product is taken as Long so it cannot
            // overflow.
            if (baseMiddle.size.toLong() * workingMiddle.size > 4_000_000L) {
                rawSegments.add(ChangedSegment(baseMiddle, workingMiddle))
            } else {
                buildDiffSegments(baseMiddle, workingMiddle, rawSegments)
            }
            if (suffix > 0) rawSegments.add(UnchangedSegment(a.subList(a.size - suffix, a.size)))

            return LineDiff(mergeAdjacent(rawSegments))
        }

        private fun buildDiffSegments(a: List<String>, b: List<String>, out: MutableList<DiffSegment>) {
            // lcs[i][j] is the common-subsequence length of a from i and b from j, filled backward
            // so both neighbours are ready; the extra row and column stay zero.
            val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
            for (i in a.size - 1 downTo 0) {
                for (j in b.size - 1 downTo 0) {
                    lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else max(lcs[i + 1][j], lcs[i][j + 1])
                }
            }

            var i = 0
            var j = 0
            val removed = mutableListOf<String>()
            val added = mutableListOf<String>()
            val common = mutableListOf<String>()

            fun flushChange() {
                if (removed.isNotEmpty() || added.isNotEmpty()) {
                    out.add(ChangedSegment(base = removed.toList(), working = added.toList()))
                    removed.clear()
                    added.clear()
                }
            }
            fun flushUnchanged() {
                if (common.isNotEmpty()) {
                    out.add(UnchangedSegment(common.toList()))
                    common.clear()
                }
            }

            while (i < a.size || j < b.size) {
                when {
                    i < a.size && j < b.size && a[i] == b[j] -> {
                        flushChange()
                        common.add(a[i])
                        i++
                        j++
                    }
                    // On a tie the working line is consumed first; when b is used up, the else
                    // branch can only remove, since the loop guarantees i < a.size.
                    j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> {
                        flushUnchanged()
                        added.add(b[j])
                        j++
                    }
                    else -> {
                        flushUnchanged()
                        removed.add(a[i])
                        i++
                    }
                }
            }
            // At most one buffer is still filled, because each branch flushes the other kind
            // before adding.
            flushChange()
            flushUnchanged()
        }

        /**
         * Neighbouring segments of the same kind are joined, so kinds alternate in the result.
         */
        private fun mergeAdjacent(segments: List<DiffSegment>): List<DiffSegment> {
            val merged = mutableListOf<DiffSegment>()
            for (segment in segments) {
                val last = merged.lastOrNull()
                when {
                    last is UnchangedSegment && segment is UnchangedSegment ->
                        merged[merged.lastIndex] = UnchangedSegment(last.lines + segment.lines)
                    last is ChangedSegment && segment is ChangedSegment ->
                        merged[merged.lastIndex] =
                            ChangedSegment(base = last.base + segment.base, working = last.working + segment.working)
                    else -> merged.add(segment)
                }
            }
            return merged
        }

        private fun splitLines(s: String?): List<String> {
            if (s.isNullOrEmpty()) return emptyList()
            // One trailing newline is dropped so it adds no empty last line; "a\nb\n" and "a\nb"
            // both give [a, b], and diff's flags keep the difference.
            return s.removeSuffix("\n").split('\n')
        }
    }
}
