/*
 * Five-argument form of the same Unit-returning callback; a lambda converts to it.
 */
package com.brimevia.services.utils

fun interface JavaFunction5<A1, A2, A3, A4, A5> {
    operator fun invoke(a1: A1, a2: A2, a3: A3, a4: A4, a5: A5)
}
