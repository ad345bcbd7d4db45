/*
 * Exposes the device's remote API to the rest of the app, running each remote call through
 * requestRetry on one injected dispatcher so callers receive a RequestResult rather than a raw
 * response. Most methods forward a single BoxApi call. A few also write local state: getSync saves
 * configuration and device data, getDevice saves the device, and putStatus saves the status,
 * writes it to a file and uploads only the keys that changed. The two bootstrap methods refresh
 * those local caches first and continue even if the refresh fails. ValidatorApi and ProvisionApi
 * are each used by exactly one method.
 */
package com.brimevia.services.data.repository

import android.util.Log
import com.google.gson.JsonObject
import com.brimevia.services.data.api.BoxApi
import com.brimevia.services.data.api.ProvisionApi
import com.brimevia.services.data.api.ValidatorApi
import com.brimevia.services.data.local.ConfigDataDao
import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.data.local.StatusDao
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.box.ApiVersion
import com.brimevia.services.model.ConfigData
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.requestRetry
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
import com.brimevia.services.utils.extensions.onlyDifferences
import com.brimevia.services.utils.extensions.ramdomIntBetween1and5
import com.brimevia.services.utils.extensions.toJsonObject
import com.brimevia.services.utils.extensions.writeToFile
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Implements IBoxRepository; boxApi and deviceDao are internal so other code in the module can
 * reach them, and dispatcher defaults to Dispatchers.IO so blocking DAO and file work stays off
 * the caller's thread.
 */
class BoxRepository(
    internal val boxApi: BoxApi,
    private val configDataDao: ConfigDataDao,
    internal val deviceDao: DeviceDao,
    private val provisionApi: ProvisionApi,
    private val statusDao: StatusDao,
    private val validatorApi: ValidatorApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : IBoxRepository {
    /**
     * Fetches configs, sync and release one after another inside a single block, so if
     * requestRetry reruns the block, all four remote calls repeat, including the device fetch.
     */
    override suspend fun getSync(): RequestResult<ConfigData> {
        return requestRetry(
            dispatcher = dispatcher,
            block = {
                val configs = boxApi.getConfigs().data
                val sync = boxApi.getSync().data
                val release = boxApi.getRelease().data
                ConfigData(configs, sync, release).apply {
                    // The combined config is saved before the device is fetched, so a throw from
                    // getDevice leaves the new config stored while the device row keeps its old
                    // value.
                    configDataDao.setConfigData(this)
                    // Runs inside apply, so the device is saved as a side effect while the block
                    // still returns the ConfigData.
                    deviceDao.setDevice(boxApi.getDevice().data)
                }
            }
        )
    }

    override suspend fun getPairing(): RequestResult<ApiResponse<DataPairing>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getPairing() }
        )
    }

    override suspend fun getSelfUpdate(): RequestResult<ApiResponse<SelfUpdateData>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getSelfUpdate() }
        )
    }

    override suspend fun getRelease(): RequestResult<ApiResponse<ReleaseData>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getRelease() }
        )
    }

    override suspend fun putRelease(dataToSet: ReleaseData):
            RequestResult<ApiResponse<ReleaseData>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putRelease(dataToSet) }
        )
    }

    override suspend fun getRomByCascadeId(cascadeId: String):
            RequestResult<ApiResponse<RomResponse>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getRomByCascadeId(cascadeId) }
        )
    }

    override suspend fun getAppsToInstall(): RequestResult<ApiResponse<AppsUpdateData>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getAppsToInstall() }
        )
    }


    override suspend fun getLockStatus(): RequestResult<ApiResponse<Locked>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getLockStatus() }
        )
    }

    override suspend fun getOTAUpdates(): RequestResult<ApiResponse<RomResponse>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getOTAUpdates() }
        )
    }

    /**
     * Sends to the same endpoint as putDeviceControlVersion below, passing the data unchanged.
     */
    override suspend fun putDeviceControlData(data: DeviceControlData): RequestResult<ApiResponse<JsonObject>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putDeviceControlVersion(data) }
        )
    }

    /**
     * Sends to the same endpoint as putDeviceRomVersion below, passing the data unchanged.
     */
    override suspend fun putDeviceRomData(data: DeviceControlData): RequestResult<ApiResponse<JsonObject>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putDeviceRomVersion(data) }
        )
    }

    /**
     * Wraps the file as a multipart part named "file" that carries the file's own name. The body
     * is built inside the block, so each attempt gets a fresh part.
     */
    override suspend fun uploadLog(file: File): RequestResult<JsonObject> {
        return requestRetry(
            dispatcher = dispatcher,
            block = {
                val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                boxApi.uploadLog(body)
            }
        )
    }

    /**
     * Uses the same multipart form as uploadLog ("file" part with the file's name), but posts to
     * the screenshot endpoint.
     */
    override suspend fun uploadScreenshot(file: File): RequestResult<JsonObject> {
        return requestRetry(
            dispatcher = dispatcher,
            block = {
                val requestFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                boxApi.uploadScreenshot(body)
            }
        )
    }

    override suspend fun putDeviceControlVersion(dataToSet: DeviceControlData):
            RequestResult<ApiResponse<JsonObject>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putDeviceControlVersion(dataToSet) }
        )
    }

    override suspend fun putDeviceRomVersion(dataToSet: DeviceControlData):
            RequestResult<ApiResponse<JsonObject>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putDeviceRomVersion(dataToSet) }
        )
    }

    override suspend fun putPushyData(pushyData: PushyData)
            : RequestResult<ApiResponse<PushyData>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putPushyData(pushyData) }
        )
    }

    override suspend fun getIsDebugging(): RequestResult<ApiResponse<Debugging>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getIsDebugging() }
        )
    }

    /**
     * Converts the new status to JSON first, so this full JSON is still available as the fallback
     * body if any of the local steps below throw.
     */
    override suspend fun putStatus(status: Status): RequestResult<Unit> {
        val statusToSendToApi = status.toJsonObject()
        runCatching {
            // Reads the previous status before overwriting it; reading it after setStatus would
            // compare the status with itself.
            val statusToUpdate = statusDao.getStatus()
            statusDao.setStatus(status)
            // If this file write throws, the DAO already holds the new status, but runCatching
            // falls back to sending the full status.
            status.writeToFile("status.json")
            // The first status ever stored has no previous value, so every key is sent. Otherwise
            // only the keys that onlyDifferences reports are kept.
            if (statusToUpdate != null) {
                (status to statusToUpdate).onlyDifferences()
            } else {
                statusToSendToApi
            }
        }.onFailure {
            // A local failure is only logged; the upload still happens, using the full status
            // through getOrDefault.
            Log.e(TAG, "putStatus.statusDao $it")
        }.getOrDefault(statusToSendToApi).let {
            // Only the changed keys are sent, with their values taken from the new status
            val updateToSend = JsonObject()
            // Example: if the new status is {a:1,b:3} and onlyDifferences yields only key b, the
            // body becomes {b:3}. An empty set of keys still sends an empty JsonObject.
            for (key in it.keySet()) {
                updateToSend.add(key, statusToSendToApi.get(key))
            }
            return putStatusRequest(updateToSend)
        }
    }

    /**
     * Sends the status body with retry and collapses the typed result to Unit. Any result other
     * than RequestResult.Error counts as success.
     */
    private suspend fun putStatusRequest(body: JsonObject): RequestResult<Unit> {
        val result = requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putStatus(body) }
        )

        var error: Exception? = null

        when (result) {
            is RequestResult.Error -> {
                // The error is logged here and then returned to the caller wrapped in a new
                // RequestResult.Error.
                Log.e(TAG, "putStatus.boxApi", result.error)
                error = result.error
            }

            else -> {
                // Waits a random 1 to 5 seconds after a successful update
                delay(ramdomIntBetween1and5.toDuration(DurationUnit.SECONDS))
            }
        }

        // error stays null on the success branch, so the Elvis operator yields Success(Unit) only
        // after the random delay has run.
        return error?.let { RequestResult.Error(it) } ?: RequestResult.Success(Unit)
    }

    /**
     * Refreshes the stored config and device through getSync before fetching bootstrap.
     * runCatching only catches thrown exceptions, so an Error result from getSync is ignored
     * without logging.
     */
    override suspend fun getBootstrap(): RequestResult<ApiResponse<BootstrapData>> {
        runCatching {
            getSync()
        }.onFailure {
            Log.e(TAG, "getBootstrap.getSync", it)
        }
        // The bootstrap request runs whether or not the refresh succeeded.
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getBootstrap() }
        )
    }

    /**
     * Refreshes only the stored device, not the config, before bootstrap. Failures are logged and
     * ignored, as in getBootstrap.
     */
    override suspend fun getBootstrapWithDevice(): RequestResult<ApiResponse<BootstrapData>> {
        runCatching {
            getDevice()
        }.onFailure {
            Log.e(TAG, "getBootstrap.getDevice", it)
        }
        // Waits a fixed 2 seconds between the device refresh and the bootstrap request.
        delay(2000L)
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getBootstrap() }
        )
    }

    /**
     * Saves the device inside the retried block before returning the response, so a successful
     * result means the DAO has already been updated.
     */
    override suspend fun getDevice(): RequestResult<ApiResponse<Device>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = {
                val apiResponse = boxApi.getDevice()
                deviceDao.setDevice(apiResponse.data)
                apiResponse
            }
        )
    }

    /**
     * Each send*Failure method posts the given ErrorFailure to its own BoxApi endpoint and returns
     * the typed response through the same retry wrapper.
     */
    override suspend fun sendInstallFailure(errorFailure: ErrorFailure):
            RequestResult<ApiResponse<ErrorFailure>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.sendInstallFailure(errorFailure) }
        )
    }

    override suspend fun sendPushFailure(errorFailure: ErrorFailure):
            RequestResult<ApiResponse<ErrorFailure>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.sendPushFailure(errorFailure) }
        )
    }

    override suspend fun sendSpeedTestFailure(errorFailure: ErrorFailure):
            RequestResult<ApiResponse<ErrorFailure>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.sendSpeedTestFailure(errorFailure) }
        )
    }

    override suspend fun sendSocketFailure(errorFailure: ErrorFailure):
            RequestResult<ApiResponse<ErrorFailure>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.sendSocketFailure(errorFailure) }
        )
    }

    override suspend fun sendOtaFailure(errorFailure: ErrorFailure):
            RequestResult<ApiResponse<ErrorFailure>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.sendOtaFailure(errorFailure) }
        )
    }

    override suspend fun getReboot(): RequestResult<ApiResponse<RebootResponse>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getReboot() }
        )
    }

    override suspend fun registerRom(romRegister: RomRegister): RequestResult<ApiResponse<RomRegister>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.registerRom(romRegister) }
        )
    }

    /**
     * Written as an expression body; returns Unit, so the caller only learns whether the call
     * succeeded.
     */
    override suspend fun unregisterRom(): RequestResult<Unit> = requestRetry(
        dispatcher = dispatcher,
        block = { boxApi.unregisterRom() }
    )

    override suspend fun getAppConfigurations(): RequestResult<ApiResponse<AppConfigs>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getAppConfigurations() }
        )
    }

    override suspend fun setSocket(socketStatus: SocketStatus):
            RequestResult<ApiResponse<SocketStatus>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.setSocket(socketStatus) }
        )
    }

    /**
     * The only call made on validatorApi. It returns ApiVersion directly, not wrapped in
     * ApiResponse.
     */
    override suspend fun getApiVersion(): RequestResult<ApiVersion> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { validatorApi.getApiVersion() }
        )
    }

    override suspend fun getPermissions(): RequestResult<ApiResponse<Permissions>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getPermissions() }
        )
    }

    /**
     * Fetches pairing and sync in one block and builds a new HelpAidl on each attempt, so a rerun
     * never reuses data from an earlier, partly failed try.
     */
    override suspend fun getHelpAidlInfo(): RequestResult<HelpAidl> {
        return requestRetry(
            dispatcher = dispatcher,
            block = {
                val pairing = boxApi.getPairing()
                val sync = boxApi.getSync()
                val helpAidl = HelpAidl()
                helpAidl.helpPairing = pairing.data
                helpAidl.helpSync = sync.data
                helpAidl
            }
        )
    }

    override suspend fun putLockStatus(lockedStatus: Locked): RequestResult<ApiResponse<JsonObject>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.putLockStatus(lockedStatus) }
        )
    }

    override suspend fun getConsent(): RequestResult<ApiResponse<Consent>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.getConsent() }
        )
    }

    override suspend fun setConsent(consent: Consent): RequestResult<ApiResponse<Consent>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.setConsent(consent) }
        )
    }

    override suspend fun setUuid(uuid: Uuid): RequestResult<ApiResponse<Uuid>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.setUuid(uuid) }
        )
    }

    /**
     * Sends the provision through boxApi, whereas selfProvision below uses provisionApi.
     */
    override suspend fun setProvisionId(provision: Provision): RequestResult<ApiResponse<Provision>> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { boxApi.setProvisionId(provision) }
        )
    }

    /**
     * The only call made on provisionApi. It returns the raw JsonObject, not an ApiResponse.
     */
    override suspend fun selfProvision(provision: Provision): RequestResult<JsonObject> {
        return requestRetry(
            dispatcher = dispatcher,
            block = { provisionApi.selfProvision(provision) }
        )
    }

    companion object {
        /**
         * Log tag used by the error logs in putStatus, putStatusRequest and the two bootstrap
         * methods.
         */
        const val TAG = "BoxRepository"
    }
}
