/*
 * Sets up process-wide update plumbing when the app process starts. On A/B devices it starts a
 * dedicated "update_engine" HandlerThread and builds an UpdateManager around a new UpdateEngine
 * that posts to that thread. Other components read the handler and manager through the static
 * instance. onTerminate stops the thread and unbinds the manager, and Lokalise SDK initialization
 * runs separately on a background coroutine.
 */
package com.android.update

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.UpdateEngine
import co.lokalise.android.sdk.LokaliseSDK
import com.android.update.utils.UpdateManager
import com.android.update.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Update : Application() {

    /**
     * Stays null on non-A/B devices, as does updateManager, so every caller must null-check both.
     */
    var workHandler: Handler? = null
        private set
    var updateManager: UpdateManager? = null
        private set

    private var mWorkingThread: HandlerThread? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so anything reading Update.instance after onCreate starts sees this
        // object, even on non-A/B devices.
        instance = this
        if (Utils.isAB()) {
            mWorkingThread = HandlerThread("update_engine")
            mWorkingThread!!.start()
            workHandler = Handler(mWorkingThread!!.looper)
            val updateEngine = UpdateEngine()
            updateManager = UpdateManager(updateEngine, workHandler)
        }

        // Init Lokalise SDK
        CoroutineScope(Dispatchers.Default).launch {
            // The coroutine runs on a Default-dispatcher thread and initializes the SDK about 5 s
            // after onCreate; the scope is not kept, so nothing cancels it.
            delay(5000)
            LokaliseSDK.init(
                "LOKALISE_SDK_TOKEN_PLACEHOLDER",
                "LOKALISE_PROJECT_ID_PLACEHOLDER",
                this@Update
            )
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        if (Utils.isAB()) {
            // The !! holds only if Utils.isAB() returns the same result as in onCreate; otherwise
            // mWorkingThread is null and this throws.
            mWorkingThread!!.quitSafely()
            if (updateManager != null) {
                updateManager!!.unbind()
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    companion object {
        private const val TAG = "OTAUpdate"
        /**
         * Volatile makes the assignment in onCreate visible to background threads, such as the IO
         * coroutine in DiagnosticsService that reads instance.updateManager.
         */
        @Volatile
        var instance: Update? = null
            private set
    }
}
