/*
 * Treats a null Boolean as false, so null.orFalse yields false.
 */
package com.brimevia.services.utils.extensions

val Boolean?.orFalse: Boolean get() = this ?: false
