/*
 * Declares one suspend call that yields the current time as a Long.
 */
package com.brimevia.services.data.repository

interface ITimeRepository {
    suspend fun currentTime(): Long
}
