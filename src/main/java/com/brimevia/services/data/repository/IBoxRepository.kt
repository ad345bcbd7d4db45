/*
 * Declares the box repository contract, the device's gateway to the box backend for configuration,
 * provisioning, status and failure reports, and file uploads. Every call is a suspend function
 * whose outcome is wrapped in RequestResult, so callers branch on success or error. Most
 * successful results carry an ApiResponse envelope with a payload that may be null. A few calls
 * skip that envelope: getSync returns ConfigData?, putStatus and unregisterRom return only Unit?,
 * getApiVersion returns the version directly, and selfProvision and both uploads return a raw
 * JsonObject?.
 */
package com.brimevia.services.data.repository

import com.google.gson.JsonObject
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.box.ApiVersion
import com.brimevia.services.model.ConfigData
import com.brimevia.services.network.RequestResult
import com.brimevia.services.newapiretrofit.Provision
import com.brimevia.services.newapiretrofit.models.AppConfigs
import com.brimevia.services.newapiretrofit.models.AppsUpdateData
import com.brimevia.services.newapiretrofit.models.BootstrapData
import com.brimevia.services.newapiretrofit.models.Consent
import com.brimevia.services.newapiretrofit.models.DataPairing
import com.brimevia.services.newapiretrofit.models.Debugging
import com.brimevia.services.newapiretrofit.models.Device
import com.brimevia.services.newapiretrofit.models.DeviceControlData
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import com.brimevia.services.newapiretrofit.models.HelpAidl
import com.brimevia.services.newapiretrofit.models.Locked
import com.brimevia.services.newapiretrofit.models.Permissions
import com.brimevia.services.newapiretrofit.models.PushyData
import com.brimevia.services.newapiretrofit.models.RebootResponse
import com.brimevia.services.newapiretrofit.models.ReleaseData
import com.brimevia.services.newapiretrofit.models.RomRegister
import com.brimevia.services.newapiretrofit.models.RomResponse
import com.brimevia.services.newapiretrofit.models.SelfUpdateData
import com.brimevia.services.newapiretrofit.models.SocketStatus
import com.brimevia.services.newapiretrofit.models.Status
import com.brimevia.services.newapiretrofit.models.Uuid
import java.io.File

interface IBoxRepository {
    suspend fun getSync(): RequestResult<ConfigData?>

    /**
     * Here the payload type is non-null BootstrapData, while getBootstrapWithDevice uses a
     * nullable one; ApiResponse.data is still read as nullable, as the data?.let check in
     * fetchBootstrap shows.
     */
    suspend fun getBootstrap(): RequestResult<ApiResponse<BootstrapData>>
    suspend fun getBootstrapWithDevice(): RequestResult<ApiResponse<BootstrapData?>>

    suspend fun getDevice(): RequestResult<ApiResponse<Device?>>
    suspend fun getAppsToInstall(): RequestResult<ApiResponse<AppsUpdateData?>>
    suspend fun getAppConfigurations(): RequestResult<ApiResponse<AppConfigs?>>

    suspend fun getReboot(): RequestResult<ApiResponse<RebootResponse?>>

    suspend fun getPermissions(): RequestResult<ApiResponse<Permissions?>>
    suspend fun getSelfUpdate(): RequestResult<ApiResponse<SelfUpdateData?>>

    suspend fun getLockStatus(): RequestResult<ApiResponse<Locked?>>
    /**
     * Lock state is read and written with the same Locked model, and the write answers with an
     * untyped JsonObject payload.
     */
    suspend fun putLockStatus(lockedStatus: Locked): RequestResult<ApiResponse<JsonObject?>>

    suspend fun getPairing(): RequestResult<ApiResponse<DataPairing?>>
    suspend fun getIsDebugging(): RequestResult<ApiResponse<Debugging?>>

    suspend fun getOTAUpdates(): RequestResult<ApiResponse<RomResponse?>>
    /**
     * Looks up a ROM by a cascade id that the caller supplies, and returns the same RomResponse
     * shape as getOTAUpdates.
     */
    suspend fun getRomByCascadeId(cascadeId: String): RequestResult<ApiResponse<RomResponse?>>

    suspend fun putStatus(status: Status): RequestResult<Unit?>

    /**
     * The out projection lets callers read a HelpAidl, or a subtype of it, from the result; no
     * ApiResponse envelope is involved.
     */
    suspend fun getHelpAidlInfo(): RequestResult<out HelpAidl?>

    suspend fun registerRom(romRegister: RomRegister): RequestResult<ApiResponse<RomRegister?>>
    suspend fun unregisterRom(): RequestResult<Unit?>

    /**
     * Every failure report (OTA, install, socket, speed test and push) sends an ErrorFailure and
     * receives an ErrorFailure-typed payload back.
     */
    suspend fun sendOtaFailure(errorFailure: ErrorFailure): RequestResult<ApiResponse<ErrorFailure?>>

    suspend fun sendInstallFailure(errorFailure: ErrorFailure): RequestResult<ApiResponse<ErrorFailure?>>

    suspend fun getRelease(): RequestResult<ApiResponse<ReleaseData?>>
    suspend fun putRelease(dataToSet: ReleaseData): RequestResult<ApiResponse<ReleaseData?>>
    suspend fun sendSocketFailure(errorFailure: ErrorFailure): RequestResult<ApiResponse<ErrorFailure?>>

    suspend fun sendSpeedTestFailure(errorFailure: ErrorFailure): RequestResult<ApiResponse<ErrorFailure?>>

    suspend fun getConsent(): RequestResult<ApiResponse<Consent?>>
    suspend fun setConsent(consent: Consent): RequestResult<ApiResponse<Consent?>>

    /**
     * Control data and ROM data each have a data variant and a version variant; all four take
     * DeviceControlData and return a JsonObject payload.
     */
    suspend fun putDeviceControlData(data: DeviceControlData): RequestResult<ApiResponse<JsonObject?>>
    suspend fun putDeviceControlVersion(dataToSet: DeviceControlData): RequestResult<ApiResponse<JsonObject?>>

    suspend fun putDeviceRomData(data: DeviceControlData): RequestResult<ApiResponse<JsonObject?>>
    suspend fun putDeviceRomVersion(dataToSet: DeviceControlData): RequestResult<ApiResponse<JsonObject?>>

    suspend fun putPushyData(pushyData: PushyData): RequestResult<ApiResponse<PushyData?>>
    suspend fun sendPushFailure(errorFailure: ErrorFailure): RequestResult<ApiResponse<ErrorFailure?>>
    suspend fun setSocket(socketStatus: SocketStatus): RequestResult<ApiResponse<SocketStatus?>>
    suspend fun setProvisionId(provision: Provision): RequestResult<ApiResponse<Provision?>>
    suspend fun setUuid(uuid: Uuid): RequestResult<ApiResponse<Uuid?>>

    suspend fun getApiVersion(): RequestResult<ApiVersion>

    /**
     * Takes the same Provision model as setProvisionId but returns a bare JsonObject? instead of
     * an ApiResponse.
     */
    suspend fun selfProvision(provision: Provision): RequestResult<JsonObject?>

    /**
     * Both uploads take a local File and return the server's reply as a JsonObject?, which may be
     * null.
     */
    suspend fun uploadScreenshot(file: File): RequestResult<JsonObject?>

    suspend fun uploadLog(file: File): RequestResult<JsonObject?>
}
