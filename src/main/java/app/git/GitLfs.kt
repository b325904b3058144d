/*
 * Pushes LFS objects only for repositories whose root .gitattributes mentions the lfs filter, and
 * reports only a push that failed.
 */
package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/** Git LFS, for repositories that keep large files outside Git. */
object GitLfs {
    /** Uploads the LFS objects of HEAD to [remote]. Null when the repository uses no LFS or the
     *  upload worked; otherwise the failed output. */
    fun upload(root: File, remote: String, runner: (File, List<String>) -> ProcessOutput): ProcessOutput? {
        val attributes = File(root, ".gitattributes")
        // The test is a plain substring match. A missing .gitattributes means the repository has
        // no LFS.
        if (!attributes.isFile || "filter=lfs" !in attributes.readText()) return null
        return runner(root, listOf("lfs", "push", remote, "HEAD")).takeUnless { it.isSuccess }
    }
}
