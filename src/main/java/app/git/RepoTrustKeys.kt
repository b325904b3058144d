/*
 * Reads and creates a random key file inside a repository's git dir, so that stored trust can be
 * tied to that key and not only to a path. keyOf accepts only a well-formed key. freshKey keeps
 * drawing keys until the caller reports one as unused, and then writes it.
 */
package app.git

import java.io.File
import java.io.IOException
import java.security.SecureRandom

/**
 * A repository's trust key: a random token kept inside its git dir, so that trust given to a folder
 * does not pass to a different repository put later at the same path.
 */
object RepoTrustKeys {
    private const val FILE_NAME = "devtool-trust-key"
    /**
     * Matches 32 lowercase hex digits, the form that freshKey writes for 16 random bytes.
     */
    private val keyForm = Regex("[0-9a-f]{32}")
    private val random = SecureRandom()

    /** The key of the repository at [file]; null when it has none or it isn't valid. */
    fun keyOf(file: File): String? {
        val keyFile = keyFile(file) ?: return null
        return try {
            // A missing or unreadable file gives null, and so does a trimmed key that doesn't
            // match the form.
            keyFile.readText().trim().takeIf(::isValid)
        } catch (e: IOException) {
            null
        }
    }

    /** Makes and stores a new key for the repository at [file] that [isTaken] refuses; null when it can't be stored. */
    fun freshKey(file: File, isTaken: (String) -> Boolean): String? {
        val keyFile = keyFile(file) ?: return null
        var key: String
        do {
            val bytes = ByteArray(16).also(random::nextBytes)
            // "%02x" writes each signed byte as two hex digits. Example: byte -1 becomes "ff".
            key = bytes.joinToString("") { "%02x".format(it) }
        } while (isTaken(key))
        return try {
            // writeText replaces any key file that is already there.
            keyFile.writeText(key)
            key
        } catch (e: IOException) {
            null
        }
    }

    fun isValid(key: String): Boolean = keyForm.matches(key)

    private fun keyFile(file: File): File? = GitTrustPolicy.gitDir(file)?.let { File(it, FILE_NAME) }
}
