/*
 * Singleton object extending KoinScope, adding no members or behaviour here.
 */
package com.brimevia.services.di.scope

internal object InterceptorLevelScope : KoinScope()
