/*
 * Folds the path, modification time and size of git's state files and of every loose ref into one
 * number. A caller compares two results to see whether the repository has moved.
 */
package app.git

import java.io.File

/** A signature of Git's own state, for noticing commits, checkouts, merges and fetches. */
object RepoHasher {
    private val stateFiles = listOf("HEAD", "index", "packed-refs", "MERGE_HEAD", "FETCH_HEAD")

    /** Changes when HEAD, the index, the refs, packed-refs, MERGE_HEAD or FETCH_HEAD of the repository
     *  that holds [dir] change; 0 when there is no repository. */
    fun hash(dir: File): Long {
        val root = GitTrustPolicy.findRepoRoot(dir) ?: return 0
        val gitDir = GitTrustPolicy.gitDir(root) ?: return 0
        // 17 and 31 are the usual seed and multiplier for a combined hash. A missing file adds 0
        // for both its time and its length, so only its path counts.
        var hash = 17L
        (stateFiles.map { File(gitDir, it) }.asSequence() + File(gitDir, "refs").walkTopDown().filter { it.isFile })
            .forEach { file -> hash = hash * 31 + file.path.hashCode() + file.lastModified() + file.length() }
        return hash
    }
}
