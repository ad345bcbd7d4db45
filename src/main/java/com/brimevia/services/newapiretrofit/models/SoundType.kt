/*
 * Maps integer output-device codes to SoundType entries, each tagged with a coarser Type category:
 * speaker, wired, Bluetooth or unknown. fromType resolves a code by scanning every entry and falls
 * back to Unknown when nothing matches.
 */
package com.brimevia.services.newapiretrofit.models

import kotlin.jvm.JvmStatic

enum class SoundType(val type: Int, val value: Type) {
    Unknown(0, Type.Unknown),
    BuiltinEarpiece(1, Type.Wired),
    BuiltinSpeaker(2, Type.Speaker),
    WiredHeadset(3, Type.Wired),
    WiredHeadphones(4, Type.Wired),
    LineAnalog(5, Type.Wired),
    LineDigital(6, Type.Wired),
    BluetoothSco(7, Type.Bluetooth),
    BluetoothA2dp(8, Type.Bluetooth),
    Hdmi(9, Type.Wired),
    HdmiArc(10, Type.Wired),
    UsbDevice(11, Type.Wired),
    UsbAccessory(12, Type.Wired),
    Dock(13, Type.Unknown),
    Fm(14, Type.Unknown),
    BuiltinMic(15, Type.Wired),
    FmTurner(16, Type.Unknown),
    TvTuner(17, Type.Wired),
    Telephony(18, Type.Unknown),
    AuxLine(19, Type.Wired),
    Ip(20, Type.Unknown),
    Bus(21, Type.Unknown),
    UsbHeadset(22, Type.Wired),
    HearingAid(23, Type.Wired),
    BuiltinSpeakerSafe(24, Type.Speaker),
    RemoteSubmix(25, Type.Wired),
    BleHeadset(26, Type.Bluetooth),
    BleSpeaker(27, Type.Bluetooth),
    EchoReference(28, Type.Wired),
    HdmiEarc(29, Type.Wired);

    /**
     * Type's own value is separate from the entry codes. Its Unknown is -1, while
     * SoundType.Unknown uses code 0.
     */
    enum class Type(val value: Int) {
        Speaker(0),
        Wired(1),
        Bluetooth(2),
        Unknown(-1)
    }

    companion object {
        @JvmStatic
        fun fromType(type: Int): SoundType {
            // For example, fromType(8) gives BluetoothA2dp, whose value is Type.Bluetooth, and
            // fromType(30) gives Unknown.
            return values().firstOrNull { it.type == type } ?: Unknown
        }
    }
}
