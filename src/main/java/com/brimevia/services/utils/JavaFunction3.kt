/*
 * Three-argument form of the same Unit-returning callback, called as f(a1, a2, a3).
 */
package com.brimevia.services.utils

fun interface JavaFunction3<A1, A2, A3> {
    operator fun invoke(a1: A1, a2: A2, a3: A3)
}
