/*
 * Converts epoch-millisecond Longs to ISO-chronology Joda DateTimes, and second counts to
 * milliseconds (5 gives 5000).
 */
package com.brimevia.services.utils.extensions

import kotlin.time.Duration.Companion.seconds

import org.joda.time.DateTime

val Long.dateTimeISO: DateTime
    get() = DateTime(this).toDateTimeISO()

val Long.secondsInMillis: Long
    get() = this.seconds.inWholeMilliseconds
