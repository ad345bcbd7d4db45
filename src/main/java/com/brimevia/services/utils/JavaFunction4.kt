/*
 * Four-argument form of the same Unit-returning callback; the arguments keep their declared order.
 */
package com.brimevia.services.utils

fun interface JavaFunction4<A1, A2, A3, A4> {
    operator fun invoke(a1: A1, a2: A2, a3: A3, a4: A4)
}
