package ge.devtool.app.storage

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** A scope in which one failed job doesn't cancel the others. */
fun supervisedScope(context: CoroutineContext): CoroutineScope = CoroutineScope(SupervisorJob() + context)
