/*
 * Divides a random 0..5 Int by 10, for example 3 gives 0.3, so results run 0.0 to 0.5 in tenths.
 */
package com.brimevia.services.utils.extensions

val ramdomDoubleBetween0andHalf: Double
    get() = (ramdomIntBetween0and5 / 10.0)
