/*
 * Single-method interface for a no-argument callback that returns nothing.
 */
package com.android.update.utils

fun interface JavaFunction0 {
    fun invoke()
}
