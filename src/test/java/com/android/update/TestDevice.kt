package com.android.update

import android.content.Context
import com.android.update.device.DeviceHost
import com.android.update.services.OTAUpdateService3
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A device for one test: the properties getprop answers (a non-A/B device unless told otherwise),
 * and OTAUpdateService3's static status back at its start, since the JVM outlives each test.
 */
fun newDevice(vararg properties: String): DeviceHost {
    DeviceHost.setProperties(*properties)
    ReflectionHelpers.setStaticField(OTAUpdateService3::class.java, "mStatus", OTAUpdateService3.STATUS_NOT_INITIALIZED)
    return DeviceHost()
}

/** Starts Update again, as Android does after a boot of an A/B device. */
fun startAbUpdate(): Update {
    DeviceHost.setProperties("ro.build.ab_update=true")
    return Update().apply {
        ReflectionHelpers.callInstanceMethod<Any>(
            this, "attach", ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext)
        )
        onCreate()
    }
}
