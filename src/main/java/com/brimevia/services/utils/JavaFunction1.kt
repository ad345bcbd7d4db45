/*
 * Callback taking one argument and returning Unit; a lambda converts to it, and instances are
 * called as f(a1).
 */
package com.brimevia.services.utils

fun interface JavaFunction1<A1> {
    operator fun invoke(a1: A1)
}
