/*
 * Outcome of ROM validation: valid, invalid with message, or informational notice.
 */
package com.android.update.utils

sealed class ValidationResult {
    object Valid : ValidationResult()
    data class Invalid(val message: String, val errorRes: Int) : ValidationResult()
    data class Info(val infoRes: Int) : ValidationResult()
}
