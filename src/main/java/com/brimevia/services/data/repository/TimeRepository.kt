package com.brimevia.services.data.repository

import android.net.TrafficStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ntp.NTPUDPClient
import java.net.InetAddress
import java.time.Duration

class TimeRepository : ITimeRepository {

    override suspend fun currentTime(): Long {
        // DNS lookup and the UDP exchange block, so they run on IO.
        return withContext(Dispatchers.IO) {
            // Tag this thread's socket traffic so it is attributed in network stats
            TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
            val client = NTPUDPClient()
            // Without an answer in this time the receive fails instead of blocking for good.
            client.setDefaultTimeout(Duration.ofSeconds(5))
            client.open()
            try {
                // This is the server's transmit time in epoch milliseconds, with no correction for
                // network delay.
                client.getTime(InetAddress.getByName(GOOGLE_HOST)).message.transmitTimeStamp.time
            } finally {
                // This releases the UDP socket even when getTime throws.
                client.close()
            }
        }
    }

    companion object {
        const val GOOGLE_HOST = "time.google.com"
    }
}
