/*
 * Helpers for tests that build real repositories on disk. They run git so that a failure fails the
 * test, give each repository a local identity, seed a repository with one commit, and make a bare
 * remote and clones from it. trustedProject opens a GitProject with a trust store beside the
 * folder, and waitFor polls for conditions that arrive asynchronously.
 */
package app.git

import java.io.File

/** Runs real git in [dir] and gives its trimmed stdout; a failed run fails the test. */
fun git(dir: File, vararg args: String): String {
    // With mayThrow, a missing git or a timeout fails the test with its own exception.
    val output = GitCommands.execute(dir, args.toList(), mayThrow = true)
    check(output.isSuccess) { "git ${args.joinToString(" ")} failed: ${output.combinedOutput}" }
    return output.stdout.trim()
}

/** Gives the repository at [dir] an identity of the test's own. */
fun identify(dir: File): File {
    git(dir, "config", "user.name", "Test")
    git(dir, "config", "user.email", "test@example.com")
    return dir
}

/** A repository on main with one commit, "first", holding [files]. */
fun newRepo(dir: File, vararg files: Pair<String, String>): File {
    dir.mkdirs()
    git(dir, "init", "-q", "-b", "main")
    identify(dir)
    commitFiles(dir, "first", *files)
    return dir
}

fun commitFiles(dir: File, message: String, vararg files: Pair<String, String>) {
    // Paths are relative to dir, and any subfolder must already exist.
    for ((path, text) in files) File(dir, path).writeText(text)
    // add -A also stages deletions.
    git(dir, "add", "-A")
    git(dir, "commit", "-q", "-m", message)
}

/** A bare repository beside [seed] that holds its history, as a remote. */
fun bareRemoteOf(seed: File): File {
    // The bare remote is always named remote.git beside seed, so a test can find it again by that
    // name.
    val bare = File(seed.parentFile, "remote.git")
    git(seed.parentFile, "clone", "-q", "--bare", seed.path, bare.path)
    return bare
}

fun cloneOf(remote: File, name: String): File {
    val dir = File(remote.parentFile, name)
    git(remote.parentFile, "clone", "-q", remote.path, dir.path)
    return identify(dir)
}

/** A project on [dir] whose repository is trusted in a store beside it, with its first snapshot read. */
suspend fun trustedProject(dir: File): GitProject {
    // The store sits in a config folder beside dir, so each test's trust stays inside its
    // temporary folder.
    val project = GitProject(dir, locator = GitTrustStore(File(dir.parentFile, "config")))
    project.trustRepo()
    return project
}

/**
 * The cast throws when the state isn't a Repository, which fails the test.
 */
val GitProject.repo: RepoState.Repository get() = state.value as RepoState.Repository

/** Polls [condition] for up to 20 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    // 20_000 ms is the 20-second limit, and the condition is checked every 100 ms.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(100)
    }
}
