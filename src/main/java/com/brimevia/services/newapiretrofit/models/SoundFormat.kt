/*
 * Maps integer audio encoding codes to display labels. Lookups scan every entry and fall back to
 * Default for any code with no match. fromEncodings resolves each code of an array through
 * fromEncoding and joins the labels into one string.
 */
package com.brimevia.services.newapiretrofit.models

import java.io.IOException
import kotlin.jvm.JvmStatic

enum class SoundFormat(val encoding: Int, val value: String) {
    Invalid(0, "Invalid"),
    Default(1, "Default"),
    Pcm16Bit(2, "PCM 16 bit"),
    Pcm8Bit(3, "PCM 8 bit"),
    PcmFloat(4, "PCM Float"),
    Ac3(5, "AC3"),
    EAc3(6, "E-AC3"),
    Dts(7, "DTS"),
    DtsHd(8, "DTS-HD"),
    Mp3(9, "MP3"),
    AacLc(10, "AAC LC"),
    AacHeV1(11, "AAC HE v1"),
    AacHeV2(12, "AAC HE v2"),
    Iec61937(13, "IEC 61937"),
    DolbyTrueHd(14, "Dolby TrueHD"),
    AacEld(15, "AAC ELD"),
    AacXhe(16, "AAC XHE"),
    Ac4(17, "AC4"),
    EAc3Joc(18, "E-AC3 JOC"),
    DolbyMat(19, "Dolby MAT"),
    Opus(20, "Opus"),
    Pcm24BitPacked(21, "PCM 24 bit packed"),
    Pcm32Bit(22, "PCM 32 bit"),
    MpeghBlL3(23, "MPEG-H BL L3"),
    MpeghBlL4(24, "MPEG-H BL L4"),
    MpeghLcL3(25, "MPEG-H LC L3"),
    MpeghLcL4(26, "MPEG-H LC L4"),
    DtsUhd(27, "DTS UHD"),
    Drac(28, "DRAC");

    companion object {
        @JvmStatic
        fun fromEncoding(encoding: Int): SoundFormat {
            // A linear scan over all entries; an unmatched code such as 99 yields Default, not
            // Invalid.
            return values().firstOrNull { it.encoding == encoding } ?: Default
        }

        @Throws(IOException::class)
        @JvmStatic
        fun fromEncodings(encodings: IntArray): String {
            // Returning Default's label keeps the result from being blank when no codes are given.
            if (encodings.isEmpty()) {
                return Default.value
            }
            // For example, [2, 5] gives "PCM 16 bit | AC3", and [2, 99] gives "PCM 16 bit |
            // Default".
            return encodings.joinToString(separator = " | ") { fromEncoding(it).value }
        }
    }
}
