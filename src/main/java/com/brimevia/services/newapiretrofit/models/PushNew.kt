/*
 * @Parcelize class with an empty constructor, so nothing is written to its parcel.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class PushNew() : Parcelable
