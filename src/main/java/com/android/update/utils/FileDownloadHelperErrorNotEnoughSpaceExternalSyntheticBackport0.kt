/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.android.update.utils

class FileDownloadHelperErrorNotEnoughSpaceExternalSyntheticBackport0
