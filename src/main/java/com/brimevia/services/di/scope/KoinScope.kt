package com.brimevia.services.di.scope

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.QualifierValue

/**
 * Base of the scope objects; each one is a Koin qualifier named after its class.
 */
abstract class KoinScope : Qualifier {
    override val value: QualifierValue get() = this::class.java.name
}
