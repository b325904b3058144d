/*
 * Turns the text output of git status, for-each-ref and log into the app's data classes.
 * parseStatus walks the NUL-separated fields in one pass with a cursor, because a rename record
 * also takes the next field as its old path. The other parsers split on lines or separator bytes
 * and skip entries that don't fit.
 */
package app.git

import app.git.FileChange.ChangeKind

/** Reads the output of the git commands that [GitProject] runs. */
object GitParser {
    /** Reads `git status --porcelain=v2 --branch -z --untracked-files=all`. */
    fun parseStatus(output: String): RepoStatus {
        var branch = ""
        var upstream: String? = null
        var isDetached = false
        val files = mutableListOf<FileChange>()
        // With -z every entry ends in NUL, so the last field is empty and matches no case.
        val fields = output.split('\u0000')
        // i is advanced both here and inside the rename case, which is why the loop is a while and
        // not a for.
        var i = 0
        while (i < fields.size) {
            val field = fields[i++]
            when {
                // "(initial)" after branch.oid means there is no commit yet. A detached checkout
                // of a commit gives a hash here, so isDetached stays false.
                field.startsWith("# branch.oid ") -> isDetached = field.endsWith(" (initial)")
                // The value is the branch name, or "(detached)" when HEAD points at a commit
                // rather than a branch.
                field.startsWith("# branch.head ") -> branch = field.removePrefix("# branch.head ")
                field.startsWith("# branch.upstream ") -> upstream = field.removePrefix("# branch.upstream ")
                // Ordinary: "1 XY sub mH mI mW hH hI path".
                field.startsWith("1 ") -> {
                    // A limit of 9 keeps a path with spaces whole in parts[8]. Example: a record
                    // for "new name.txt" still splits into 9 parts, with the full name last.
                    val parts = field.split(' ', limit = 9)
                    files += FileChange(parts[8], ordinaryKind(parts[1]))
                }
                // Renamed or copied: "2 XY sub mH mI mW hH hI Xscore path", then the original path.
                field.startsWith("2 ") -> {
                    val parts = field.split(' ', limit = 10)
                    // i++ consumes the original path, so the loop doesn't read it as a record.
                    // getOrNull gives null if the output ends right after the record.
                    files += FileChange(parts[9], ChangeKind.Renamed, oldPath = fields.getOrNull(i++))
                }
                // Unmerged: "u XY sub m1 m2 m3 mW h1 h2 h3 path".
                field.startsWith("u ") -> files += FileChange(field.split(' ', limit = 11)[10], ChangeKind.Conflict)
                // "? path" marks an untracked file. Ignored entries, which start with "! ", match
                // no case.
                field.startsWith("? ") -> files += FileChange(field.substring(2), ChangeKind.Untracked)
            }
        }
        return RepoStatus(branch, upstream, isDetached, files)
    }

    /** XY holds the index's letter, then the working tree's. */
    private fun ordinaryKind(xy: String): ChangeKind = when {
        // Example: "A." is Added, ".D" or "D." is Deleted, and "M.", ".M" and "MM" are Modified.
        // "AD" counts as Added because the index letter is checked first.
        xy[0] == 'A' -> ChangeKind.Added
        'D' in xy -> ChangeKind.Deleted
        else -> ChangeKind.Modified
    }

    /** Reads `for-each-ref` lines that start with the full ref name and a tab; a remote's HEAD is left out. */
    fun parseBranches(output: String): List<BranchRef> =
        output.lines().mapNotNull { line ->
            val ref = line.substringBefore('\t')
            when {
                ref.startsWith("refs/heads/") -> BranchRef(ref.removePrefix("refs/heads/"), isRemote = false)
                // refs/remotes/origin/HEAD is a symbolic pointer to the remote's default branch,
                // not a branch of its own.
                ref.startsWith("refs/remotes/") && !ref.endsWith("/HEAD") ->
                    BranchRef(ref.removePrefix("refs/remotes/"), isRemote = true)
                else -> null
            }
        }

    /** Reads `git log --name-status` whose records start with 0x1e and whose fields are split by 0x1f. */
    fun parseLog(output: String): List<GitProject.LogEntry> =
        output.split('\u001e').filter { it.isNotBlank() }.map { record ->
            val lines = record.lines()
            // The first line of a record holds the formatted fields, and the name-status lines
            // follow it. Fields that are missing become empty strings.
            val fields = lines.first().split('\u001f')
            GitProject.LogEntry(
                hash = fields[0],
                date = fields.getOrElse(1) { "" },
                author = fields.getOrElse(2) { "" },
                subject = fields.getOrElse(3) { "" },
                // "M\tpath", or "R100\told\tnew" whose new path comes last.
                files = lines.drop(1).filter { it.isNotBlank() }.map { it.substringAfterLast('\t') },
            )
        }

    /** Splits NUL-separated output (`-z`) into its entries. */
    fun parseNulList(output: String): List<String> = output.split('\u0000').filter { it.isNotEmpty() }

    /** True when git refused a push because the remote has commits that the branch lacks. */
    fun isNonFastForward(stderr: String): Boolean =
        "(non-fast-forward)" in stderr || "(fetch first)" in stderr
}
