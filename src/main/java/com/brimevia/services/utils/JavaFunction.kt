/*
 * Callback with no arguments that returns Unit; a lambda converts to it, and instances are called
 * as f().
 */
package com.brimevia.services.utils

fun interface JavaFunction {
    operator fun invoke()
}
