/*
 * Gathers the three merge stages and the working text of one conflicted path. A missing stage
 * becomes null, while any exception, such as an unreadable working file, fails the whole Result.
 */
package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/** Reads the sides of a conflicted file. [plainGit] reads the index's merge stages; [git], which
 *  would make changes, isn't needed for that. */
class ContentLoader(
    private val root: File,
    git: (File, List<String>) -> ProcessOutput,
    private val plainGit: (File, List<String>) -> ProcessOutput,
) {
    /** Base, ours and theirs from the index stages 1 to 3 (null where one is missing), and the file on disk. */
    fun loadConflictSides(path: String): Result<GitProject.ConflictSides> = runCatching {
        GitProject.ConflictSides(
            base = stage(1, path),
            ours = stage(2, path),
            theirs = stage(3, path),
            working = File(root, path).readText(),
        )
    }

    /**
     * ":1:path" names stage 1 of path in the index. A show that fails, as when one side lacks the
     * file, gives null instead of an error.
     */
    private fun stage(number: Int, path: String): String? =
        plainGit(root, listOf("show", ":$number:$path")).takeIf { it.isSuccess }?.stdout
}
