/*
 * Exception carrying a condition failure message and whether it reflects expiry.
 */
package com.brimevia.services.data.model.notification

data class ConditionException(override val message: String, val isExpired: Boolean = false) : Exception(message)
