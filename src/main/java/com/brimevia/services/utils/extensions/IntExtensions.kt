/*
 * Null-to-zero default and random Ints from inclusive ranges, where 5and10 adds 5 to a 0..5 pick.
 */
package com.brimevia.services.utils.extensions

val Int?.orZero: Int get() = this ?: 0

val ramdomIntBetween0and5: Int get() = (0..5).random()

val ramdomIntBetween5and10 get() = 5 + ramdomIntBetween0and5

val ramdomIntBetween1and5 get() = (1..5).random()
