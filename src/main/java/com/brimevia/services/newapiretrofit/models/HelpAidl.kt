package com.brimevia.services.newapiretrofit.models

/**
 * The pairing and sync help, fetched together for the AIDL callers.
 */
class HelpAidl {
    var helpPairing: DataPairing? = null
    var helpSync: DataSync? = null
}
