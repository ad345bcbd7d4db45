/*
 * Top-level retry settings; unlike AuthRepository's companion, the delay is a Double.
 */
@file:JvmName("AuthRepositoryKt")

package com.brimevia.services.data.repository

const val AUTH_RETRY_COUNT = 3

const val AUTH_RETRY_DELAY = 3.0
