/*
 * Keeps the current auth Data in memory, persists it to preferences and adds a Bearer access token
 * to outgoing OkHttp requests. getHandshakeData reloads the stored Data, and setHandshakeData
 * saves a new response along with an update timestamp that both token getters compare against the
 * token lifetimes. The interceptor uses a still-valid access token and otherwise calls
 * refreshAuthData, which under a lock tries the refresh token, then a full handshake, and clears
 * stored data if both fail. While data is null the getters return null, so a handshake is
 * attempted.
 */
package com.brimevia.services.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.data.repository.TimeRepository
import com.brimevia.services.newapiretrofit.WBCRetroService2
import com.brimevia.services.newapiretrofit.models.Data
import com.brimevia.services.newapiretrofit.responses.NewResponse
import com.brimevia.services.utils.extensions.secondsInMillis
import com.brimevia.services.utils.extensions.toJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Response

object AuthDataUtils {

  /**
   * This is the monitor for refreshAuthData, so concurrent requests wait for one refresh instead
   * of each starting their own.
   */
  private const val LOCK = "lock"

  /**
   * This is epoch seconds, the unit in which token lifetimes and the stored update timestamp are
   * compared.
   */
  internal fun getCurrentTime(): Long = System.currentTimeMillis() / 1000

  /**
   * This is the in-memory copy that both token getters read.
   */
  var data: Data? = null

  /**
   * This only overwrites data when preferences hold a Data, so a missing entry leaves the
   * in-memory copy as it was.
   */
  @JvmStatic
  fun getHandshakeData(context: Context): Data? =
      getResponseData(context)?.also { data = it }

  /**
   * This yields an empty string instead of null and skips the expiry check that the suspend
   * overload performs.
   */
  @JvmStatic
  fun getRefreshToken(): String = data?.refreshToken.orEmpty()

  @JvmStatic
  @Throws(IOException::class, CloneNotSupportedException::class, InterruptedException::class)
  fun getClientInterceptor(context: Context?, chain: Interceptor.Chain): Response {
    val original = chain.request()
    val builder = original.newBuilder()

    // This blocks the OkHttp thread until a token is found or refreshed. runCatching swallows any
    // failure, so the request still proceeds, just without an Authorization header, as it also
    // does when context is null.
    runBlocking {
      runCatching {
        context?.let { ctx ->
          (getAccessToken(context = ctx) ?: refreshAuthData(context = ctx))
              ?.let { token ->
                builder.header(
                    "Authorization",
                    "Bearer $token",
                )
              }
        }
      }
    }
    return chain.proceed(builder.build())
  }

  @JvmStatic
  fun setHandshakeData(
    context: Context,
    data: NewResponse<Data>?,
  ) {
    // Passing null clears both the memory copy and the stored handshake, and refreshAuthData uses
    // this to reset after a failed refresh.
    this.data = data?.data

    PreferenceUtils.saveInPreferences(context, PreferenceUtils.PREF_HANDSHAKE, data?.data)

    runBlocking {
      val timeInSeconds = TimeRepository().currentTime().toLong()
      data?.data
          ?.toJson()
          ?.let { json ->
            Gson().fromJson(json, Handshake::class.java)
          }?.let {
            PreferenceUtils.saveInPreferences(
                context,
                PreferenceUtils.PREF_HANDSHAKE_EXPIRATION,
                HandshakeExpiration(
                    expiration = timeInSeconds + it.expiresIn.secondsInMillis,
                    refreshExpiration = timeInSeconds + it.refreshExpiresIn.secondsInMillis,
                ),
            )
          }
    }
    // The timestamp is backdated by 60 seconds so tokens count as expired a minute early. For
    // example, saving at 1000 stores 940, and with expiresIn 300 getAccessToken returns null from
    // 1241 on.
    PreferenceUtils.saveLong(
        context,
        PreferenceUtils.PREF_AUTH_DATA_UPDATE_TIMESTAMP,
        getCurrentTime() - 60,
    )
  }

  private fun getResponseData(context: Context): Data? {
    val type = object : TypeToken<Data>() {}.type
    // Anything that is not a Data, including null, yields null.
    return when (
      val result =
        PreferenceUtils.getFromPreferences(
            context,
            PreferenceUtils.PREF_HANDSHAKE,
            type,
        )
    ) {
      is Data -> result
      else -> null
    }
  }

  internal suspend fun getAccessToken(context: Context): String? =
      withContext(Dispatchers.IO) {
        val data = AuthDataUtils.data ?: return@withContext null
        val accessToken = data.accessToken
        val expiration = data.expiresIn
        val currentTime = getCurrentTime()
        val lastUpdatedTimestamp =
            PreferenceUtils.getLong(
                context,
                PreferenceUtils.PREF_AUTH_DATA_UPDATE_TIMESTAMP,
            )

        // A null expiresIn gives a limit of 0, and since setHandshakeData's timestamp makes the
        // elapsed time at least 60, the token then counts as expired.
        val limit = expiration ?: 0

        if (accessToken == null || (currentTime - lastUpdatedTimestamp) > limit) {
          return@withContext null
        } else {
          return@withContext accessToken
        }
      }

  /**
   * This is the same check as getAccessToken but against the refresh lifetime, so the refresh
   * token can stay usable after the access token lapses.
   */
  internal suspend fun getRefreshToken(context: Context): String? =
      withContext(Dispatchers.IO) {
        val data = AuthDataUtils.data ?: return@withContext null
        val refreshToken = data.refreshToken
        val expiration = data.refresExpiresIn
        val currentTime = getCurrentTime()
        val lastUpdatedTimestamp =
            PreferenceUtils.getLong(
                context,
                PreferenceUtils.PREF_AUTH_DATA_UPDATE_TIMESTAMP,
            )

        val limit = expiration ?: 0

        if (refreshToken == null || (currentTime - lastUpdatedTimestamp) > limit) {
          return@withContext null
        } else {
          return@withContext refreshToken
        }
      }

  @Throws(InterruptedException::class)
  private suspend fun refreshAuthData(context: Context): String? =
      synchronized(LOCK) {
        runBlocking(Dispatchers.IO) {
          val accessToken = getAccessToken(context = context)
          val refreshToken = getRefreshToken(context = context)

          if (accessToken != null) {
            return@runBlocking accessToken
          }

          // A failed refresh call becomes null, which falls through to a full handshake.
          val refreshResp =
              refreshToken?.let {
                runCatching { WBCRetroService2.refreshAuthData(it).blockingGet() }.getOrNull()
              }

          val resp =
              refreshResp ?: runCatching { WBCRetroService2.performHandshake().blockingGet() }.getOrNull()

          // Stored data is wiped only when both the refresh and the handshake failed, so the next
          // call starts from a handshake.
          if (resp != null) {
            WBCRetroService2.saveHandshakeData(context, resp)
            return@runBlocking resp.data?.accessToken
          } else {
            setHandshakeData(context = context, data = null) // reset data to null
            return@runBlocking null
          }
        }
      }
}
