/*
 * Two-argument form of the same Unit-returning callback, called as f(a1, a2).
 */
package com.brimevia.services.utils

fun interface JavaFunction2<A1, A2> {
    operator fun invoke(a1: A1, a2: A2)
}
