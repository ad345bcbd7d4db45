/*
 * Fire-and-forget launchers that start a block on the Main or IO dispatcher, each in a fresh scope
 * created per call.
 */
package com.brimevia.services.utils.extensions

import com.brimevia.services.utils.JavaFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The returned Job is dropped, so callers can neither cancel nor await the block.
 */
fun launchMainJava(block: JavaFunction) {
    CoroutineScope(Dispatchers.Main).launch { block.invoke() }
}

fun launchIOJava(block: JavaFunction) {
    CoroutineScope(Dispatchers.IO).launch { block.invoke() }
}

fun launchIO(block: suspend () -> Unit) {
    CoroutineScope(Dispatchers.IO).launch { block() }
}

fun launchMain(block: suspend () -> Unit) {
    CoroutineScope(Dispatchers.Main).launch { block() }
}
