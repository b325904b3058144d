package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/**
 * Runs Git in a repository only while its config is trusted (see [GitTrustPolicy]); otherwise the
 * Git run is inert.
 */
class TrustGatedGitRunner(
    private val trustStore: GitTrustPolicy,
    private val runner: (dir: File, cmd: List<String>) -> ProcessOutput,
) : (File, List<String>) -> ProcessOutput {

    /**
     * An untrusted directory never reaches the runner. It gets exit code 125 and an explanatory
     * message.
     */
    fun runIfTrusted(dir: File, cmd: List<String>): ProcessOutput =
        if (trustStore.isTrustedFor(dir)) runner(dir, cmd) else ProcessOutput(
            125, "",
            "This repository's Git settings aren't trusted yet, so Dev Scenario runs no Git in it."
        )

    /**
     * Used as a plain function value, the same trust check applies.
     */
    override fun invoke(dir: File, cmd: List<String>): ProcessOutput = runIfTrusted(dir, cmd)
}
