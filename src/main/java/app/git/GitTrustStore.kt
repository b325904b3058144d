/*
 * Keeps a saved set of path-and-key entries and answers, grants and revokes Git trust for a
 * repository directory, with every operation under one lock. Each entry is built from the
 * canonical path plus a key from RepoTrustKeys, and every change rewrites the whole sorted list
 * through the config store.
 */
package app.git

import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** Remembers which repositories the user has trusted to run Git here; see [GitTrustPolicy]. */
class GitTrustStore(file: File) : GitTrustPolicy {

    /** Trusted entries stored as `"<canonical repo path>\t<repo trust key>"`. */
    private val store = ConfigStore("git-trusted-repos.json", ListSerializer(String.serializer()), emptyList(), file)
    /**
     * Saved entries whose key after the last tab fails validation are dropped on load, so they can
     * never match.
     */
    private val trustedEntries = store.load().asSequence()
        .filter { RepoTrustKeys.isValid(it.substringAfterLast('\t', "")) }.toHashSet()

    @Synchronized
    override fun isTrusted(file: File): Boolean {
        val key = RepoTrustKeys.keyOf(file) ?: return false
        return entryOf(file, key) in trustedEntries
    }

    @Synchronized
    override fun trust(file: File): Boolean {
        if (GitTrustPolicy.blockedBy(file) != null) return false
        // The predicate lets freshKey see which keys already have an entry; a null key means
        // nothing is stored and trust is refused.
        val key = RepoTrustKeys.freshKey(file) { entryOf(file, it) in trustedEntries } ?: return false
        if (trustedEntries.add(entryOf(file, key))) store.save(trustedEntries.sorted())
        return true
    }

    @Synchronized
    override fun untrust(file: File) {
        // The trailing tab stops a sibling path that only shares a leading part from being
        // removed, while every key stored for this exact path is removed.
        val prefix = "${file.canonicalPath}\t"
        if (trustedEntries.removeAll { it.startsWith(prefix) }) store.save(trustedEntries.sorted())
    }

    private fun entryOf(file: File, key: String) = "${file.canonicalPath}\t$key"
}
