/*
 * Plain class whose only constructor is the implicit one taking no arguments.
 */
package com.brimevia.services.newapiretrofit.models

class Bluetooth
