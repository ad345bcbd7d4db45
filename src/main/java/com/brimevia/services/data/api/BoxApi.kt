/*
 * Declares the Retrofit suspend calls the device uses to read its server-side state (device,
 * bootstrap, lock, consent, configs, release, update offers) and to report back (UUID, provision
 * id, socket status, versions, failures, logs, screenshots). Most calls wrap their payload in
 * ApiResponse. putStatus and unregisterRom return no data, and the two uploads return a bare
 * JsonObject. Every GET except getRomByCascadeId takes no arguments, and every PUT or POST except
 * the uploads sends its model as the request body.
 */
package com.brimevia.services.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.box.Configs
import com.brimevia.services.newapiretrofit.Provision
import com.brimevia.services.newapiretrofit.models.AppConfigs
import com.brimevia.services.newapiretrofit.models.AppsUpdateData
import com.brimevia.services.newapiretrofit.models.BootstrapData
import com.brimevia.services.newapiretrofit.models.Consent
import com.brimevia.services.newapiretrofit.models.DataPairing
import com.brimevia.services.newapiretrofit.models.DataSync
import com.brimevia.services.newapiretrofit.models.Debugging
import com.brimevia.services.newapiretrofit.models.Device
import com.brimevia.services.newapiretrofit.models.DeviceControlData
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import com.brimevia.services.newapiretrofit.models.Locked
import com.brimevia.services.newapiretrofit.models.Permissions
import com.brimevia.services.newapiretrofit.models.PushyData
import com.brimevia.services.newapiretrofit.models.RebootResponse
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.newapiretrofit.models.RomRegister
import com.brimevia.services.newapiretrofit.models.RomResponse
import com.brimevia.services.newapiretrofit.models.SelfUpdateData
import com.brimevia.services.newapiretrofit.models.SocketStatus
import com.brimevia.services.newapiretrofit.models.Uuid
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface BoxApi {

    @GET("v1/device")
    suspend fun getDevice(): ApiResponse<Device>

    @GET("v1/bootstrap")
    suspend fun getBootstrap(): ApiResponse<BootstrapData>

    @GET("v1/lock")
    suspend fun getLockStatus(): ApiResponse<Locked>

    /**
     * The reply is an untyped JsonObject inside ApiResponse, not an echoed Locked.
     */
    @PUT("v1/lock/set")
    suspend fun putLockStatus(@Body lockedStatus: Locked): ApiResponse<JsonObject>

    @GET("v1/debug")
    suspend fun getIsDebugging(): ApiResponse<Debugging>

    /**
     * The set calls for push data, UUID, provision and socket each declare the same type they send
     * as their ApiResponse payload.
     */
    @PUT("v1/push/set")
    suspend fun putPushyData(@Body pushyData: PushyData): ApiResponse<PushyData>

    @PUT("v1/uuid/set")
    suspend fun setUuid(@Body uuid: Uuid): ApiResponse<Uuid>

    /**
     * Provision comes from a different package than the other models, and
     * ProvisionApi.selfProvision sends the same type.
     */
    @PUT("v1/provision/set")
    suspend fun setProvisionId(@Body provision: Provision): ApiResponse<Provision>

    @PUT("v1/socket/set")
    suspend fun setSocket(@Body socketStatus: SocketStatus): ApiResponse<SocketStatus>

    /**
     * The body is an arbitrary JsonElement rather than a typed model, and there is no return type,
     * so the caller gets no response data.
     */
    @PUT("v1/status/set")
    suspend fun putStatus(@Body status: JsonElement)

    @GET("v1/consent")
    suspend fun getConsent(): ApiResponse<Consent>

    @PUT("v1/consent/set")
    suspend fun setConsent(@Body consent: Consent): ApiResponse<Consent>

    @GET("v1/configs")
    suspend fun getConfigs(): ApiResponse<Configs>

    /**
     * The cascade id goes into the id query parameter, for example v1/rom?id=abc for cascadeId
     * "abc".
     */
    @GET("v1/rom")
    suspend fun getRomByCascadeId(@Query("id") cascadeId: String): ApiResponse<RomResponse>

    @GET("v1/release")
    suspend fun getRelease(): ApiResponse<ReleaseData>

    @PUT("v1/release/set")
    suspend fun putRelease(@Body dataToSet: ReleaseData): ApiResponse<ReleaseData>

    /**
     * Returns the same RomResponse type as getRomByCascadeId but takes no id.
     */
    @GET("v1/update/ota")
    suspend fun getOTAUpdates(): ApiResponse<RomResponse>

    @POST("v1/ota/register")
    suspend fun registerRom(@Body romRegister: RomRegister): ApiResponse<RomRegister>

    /**
     * DELETE with no body and no returned data.
     */
    @DELETE("v1/ota/unregister")
    suspend fun unregisterRom()

    @GET("v1/ota/rebootcheck")
    suspend fun getReboot(): ApiResponse<RebootResponse>

    @GET("v1/update/self")
    suspend fun getSelfUpdate(): ApiResponse<SelfUpdateData>

    @GET("v1/help/sync")
    suspend fun getSync(): ApiResponse<DataSync>

    @GET("v1/help/pairing")
    suspend fun getPairing(): ApiResponse<DataPairing>

    @GET("v1/update/apps")
    suspend fun getAppsToInstall(): ApiResponse<AppsUpdateData>

    @GET("v1/update/apps/permissions")
    suspend fun getPermissions(): ApiResponse<Permissions>

    @GET("v1/update/apps/configs")
    suspend fun getAppConfigurations(): ApiResponse<AppConfigs>

    /**
     * putDeviceControlVersion and putDeviceRomVersion share the DeviceControlData body and differ
     * only in path.
     */
    @PUT("v1/devicecontrol/set")
    suspend fun putDeviceControlVersion(@Body data: DeviceControlData): ApiResponse<JsonObject>

    @PUT("v1/devicerom/set")
    suspend fun putDeviceRomVersion(@Body data: DeviceControlData): ApiResponse<JsonObject>

    /**
     * The five failure reports share the ErrorFailure body and differ only in the path segment
     * after v1/failure.
     */
    @POST("v1/failure/ota")
    suspend fun sendOtaFailure(@Body errorFailure: ErrorFailure): ApiResponse<ErrorFailure>

    @POST("v1/failure/install")
    suspend fun sendInstallFailure(@Body errorFailure: ErrorFailure): ApiResponse<ErrorFailure>

    @POST("v1/failure/socket")
    suspend fun sendSocketFailure(@Body errorFailure: ErrorFailure): ApiResponse<ErrorFailure>

    @POST("v1/failure/speedtest")
    suspend fun sendSpeedTestFailure(@Body errorFailure: ErrorFailure): ApiResponse<ErrorFailure>

    @POST("v1/failure/push")
    suspend fun sendPushFailure(@Body errorFailure: ErrorFailure): ApiResponse<ErrorFailure>

    @Multipart
    @POST("v1/upload/log")
    suspend fun uploadLog(@Part file: MultipartBody.Part): JsonObject

    /**
     * Same multipart form as uploadLog, posted to the screenshot path.
     */
    @Multipart
    @POST("v1/upload/screenshot")
    suspend fun uploadScreenshot(@Part file: MultipartBody.Part): JsonObject

}
