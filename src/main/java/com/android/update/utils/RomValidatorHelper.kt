/*
 * Checks a server-provided Rom before it is offered as an update, and keeps a persisted list of
 * cascade link ids. validateRom runs the checks in order and returns the first failure, or Valid
 * if none fails. The build-number check writes a fallback into rom.buildNumber, and the date check
 * reads it later. The id list is one shared companion field: addToCascadeList reloads it from
 * SharedPreferences and writes it back, while isCascadeAlreadyVerified reads only the cached copy.
 */
package com.android.update.utils

import android.content.Context
import android.util.Log
import android.webkit.URLUtil
import com.android.update.R
import com.brimevia.services.newapiretrofit.models.Rom

class RomValidatorHelper {
    companion object {
        private const val TAG = "RomValidatorHelper"

        private var cascadeLinksIds: MutableList<String?>? = null

        /**
         * Each check returns null to pass, so a rom with status 0 yields Info before its path is
         * examined.
         */
        fun validateRom(rom: Rom): ValidationResult {
            return validateStatus(rom)
                ?: validatePath(rom)
                ?: validateBuildNumber(rom)
                ?: validateBuildDate(rom)
                ?: ValidationResult.Valid
        }

        private fun validateStatus(rom: Rom): ValidationResult? {
            if (rom.status != 1) {
                return ValidationResult.Info(R.string.error_no_new_rom)
            }
            return null
        }

        private fun validatePath(rom: Rom): ValidationResult? {
            // The url test uses the trimmed path, and the zip test is a substring match anywhere
            // in the path, not only at its end.
            val isValidPackage = !rom.path.isNullOrEmpty()
                    && URLUtil.isValidUrl(rom.path?.trim())
                    && rom.path!!.contains("zip")
            if (!isValidPackage) {
                return ValidationResult.Invalid(
                    "Package path is empty, has an invalid url and/or invalid extension (must be a zip file)",
                    R.string.error_invalid_package
                )
            }
            return null
        }

        private fun validateBuildNumber(rom: Rom): ValidationResult? {
            // Mutates the rom: a null buildNumber is replaced by buildNumber2, which
            // extractValidBuildDate later reads when no build date is present.
            rom.buildNumber = rom.buildNumber ?: rom.buildNumber2
            val buildNumberStr = rom.buildNumber

            if (buildNumberStr.isNullOrEmpty()) {
                return ValidationResult.Invalid("Build number cannot be null.", R.string.error_build)
            }

            if (Utils.isEqual(buildNumberStr.trim())) {
                return ValidationResult.Invalid("Current build and update are the same.", R.string.error_build)
            }

            return null
        }

        private fun validateBuildDate(rom: Rom): ValidationResult? {
            val validBuildDate = extractValidBuildDate(rom)
            if (validBuildDate == null) {
                return ValidationResult.Invalid("Build date cannot be null and not possible to extract it from build number.", R.string.error_build)
            }

            if (!Utils.isNewer(validBuildDate)) {
                return ValidationResult.Invalid(
                    "Current build is equal or more recent than the update. Aborting download.",
                    R.string.error_build
                )
            }
            return null
        }

        private fun extractValidBuildDate(rom: Rom): String? {
            var validBuildDate: String? = null
            // Dashes are removed and everything from the first T onward is cut, so
            // YYYY-MM-DDThh:mm becomes YYYYMMDD.
            if (!rom.buildDate.isNullOrEmpty()) {
                validBuildDate = rom.buildDate!!.replace("-", "").replace("T.*".toRegex(), "")
            } else {
                val extractedDate = Utils.extractDateFromBuildNumber(rom.buildNumber).trim()
                // A blank extracted date leaves the result null, which makes validateBuildDate
                // reject the rom.
                if (extractedDate.isNotEmpty()) {
                    validBuildDate = extractedDate
                }
            }
            return validBuildDate
        }

        fun isAllowingCascadeLink(rom: Rom): Boolean {
            val buildNumber = Utils.getCurrentBuildNumber()

            // A non-empty deniedBuilds is the only list consulted; allowedBuilds is checked only
            // when deniedBuilds is null or empty, and with neither the result is false.
            val (isAllowed, reason) = if (!rom.deniedBuilds.isNullOrEmpty()) {
                (rom.deniedBuilds?.contains(buildNumber) ?: false) to "blacklist"
            } else if (!rom.allowedBuilds.isNullOrEmpty()) {
                !(rom.allowedBuilds?.contains(buildNumber) ?: false) to "whitelist"
            } else {
                false to "none"
            }

            Log.i(TAG, "Allow cascade: $isAllowed ($reason)")

            return isAllowed
        }

        fun clearCascadeList(context: Context) {
            if (cascadeLinksIds != null) {
                cascadeLinksIds!!.clear()
            }
            SharedPreferences.setCascadeIdList(context, cascadeLinksIds)
        }

        fun addToCascadeList(id: String?, context: Context) {
            Log.i(TAG, "addToCascadeList: $id")
            // Gson builds a List as an ArrayList, so the cast yields a mutable list; reloading
            // first keeps the cache in step with storage.
            cascadeLinksIds = SharedPreferences.getCascadeList(context) as MutableList<String?>?
            if (cascadeLinksIds == null) {
                cascadeLinksIds = ArrayList()
            }
            if (!cascadeLinksIds!!.contains(id)) {
                cascadeLinksIds!!.add(id)
            }
            SharedPreferences.setCascadeIdList(context, cascadeLinksIds)
        }

        fun isCascadeAlreadyVerified(cascadeLink: String?): Boolean {
            Log.i(TAG, "isCascadeAlreadyVerified: $cascadeLink")
            // A null cache, as before any addToCascadeList call in this process, counts as not
            // verified.
            return cascadeLinksIds?.contains(cascadeLink) ?: false
        }
    }
}
