/*
 * A confirmation screen for a pending reboot: confirm asks PowerManager to restart the device, and
 * cancel only closes the screen.
 */
package com.android.update.newui

import android.app.Activity
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.widget.Button
import com.android.update.R

/**
 * Tells that a reboot is required to finish the update: confirm reboots, cancel closes.
 */
class DialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        // The EXTRA_ITEM flag is only logged, and a missing extra reads as false.
        Log.i(TAG, "Reboot required, from service: ${intent.getBooleanExtra(EXTRA_ITEM, false)}")

        findViewById<Button>(R.id.btConfirm)!!.setOnClickListener {
            Log.i(TAG, "Rebooting to finish the update")
            // A null reason restarts normally; the caller must hold the platform's reboot
            // permission for this call to work.
            getSystemService(PowerManager::class.java)!!.reboot(null)
        }
        findViewById<Button>(R.id.btCancel)!!.setOnClickListener { finish() }
    }

    companion object {
        private const val TAG = "DialogActivity"
        const val EXTRA_ITEM = "EXTRA_ITEM"
    }
}
