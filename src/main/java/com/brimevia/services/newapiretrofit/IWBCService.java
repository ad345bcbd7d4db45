/*
 * Declares the box API's HTTP calls for Retrofit, which builds the implementation at run time:
 * each method's annotation gives the verb and a path resolved against the Retrofit base URL. Most
 * calls return an RxJava Single of NewResponse, whose data field carries the typed payload, while
 * calls whose answer is not parsed return the raw ResponseBody. A Single sends nothing until it is
 * subscribed, so the Retrofit instance needs an RxJava 2 call adapter as well as a converter for
 * the bodies. Two endpoints, update/apps and push/set, also have a Call form for callers that run
 * the request themselves with execute() or enqueue().
 */
package com.brimevia.services.newapiretrofit;

import com.google.gson.JsonObject;
import com.brimevia.services.data.model.box.Configs;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Consent;
import com.brimevia.services.newapiretrofit.models.Data;
import com.brimevia.services.newapiretrofit.models.DataPairing;
import com.brimevia.services.newapiretrofit.models.DataSync;
import com.brimevia.services.newapiretrofit.models.Debugging;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.Permissions;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.RebootResponse;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.RomResponse;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.newapiretrofit.models.SocketStatus;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.models.Uuid;
import com.brimevia.services.newapiretrofit.responses.NewResponse;

import java.util.Map;

import io.reactivex.Single;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The box services API as WBCRetroService2 calls it, relative to its host.
 */
public interface IWBCService {

    /**
     * Every entry of the map becomes a request header, so the caller decides which headers the
     * handshake carries.
     */
    @GET("handshake")
    Single<NewResponse<Data>> performHandshake(@HeaderMap Map<String, String> headers);

    /**
     * The token goes in the refresh-token header, and Retrofit leaves the header out when the
     * argument is null.
     */
    @GET("refresh")
    Single<NewResponse<Data>> refresh(@Header("refresh-token") String refreshToken);

    /**
     * cascadeId is sent as the id query parameter, for example rom?id=abc, and a null value drops
     * the parameter.
     */
    @GET("rom")
    Single<NewResponse<RomResponse>> getRomByCascadeId(@Query("id") String cascadeId);

    @PUT("lock/set")
    Single<NewResponse> putLockStatus(@Body Locked locked);

    @GET("lock")
    Single<NewResponse<Locked>> checkLockStatus();

    @GET("help/pairing")
    Single<NewResponse<DataPairing>> pairing();

    @GET("help/sync")
    Single<NewResponse<DataSync>> sync();

    @GET("consent")
    Single<NewResponse<Consent>> consent();

    @PUT("consent/set")
    Single<NewResponse<Consent>> consentSet(@Body Consent consent);

    @PUT("uuid/set")
    Single<NewResponse<Uuid>> uuidSet(@Body Uuid uuid);

    @GET("configs")
    Single<NewResponse<Configs>> configs();

    @GET("release")
    Single<NewResponse<ReleaseData>> getRelease();

    @PUT("release/set")
    Single<NewResponse<ReleaseData>> putRelease(@Body ReleaseData releaseData);

    @PUT("provision/set")
    Single<NewResponse<Provision>> provisionIdSet(@Body Provision provision);

    /**
     * Unlike provisionIdSet, the answer is handed over unparsed, and the subscriber owns the
     * ResponseBody and must close it.
     */
    @POST("provision/self")
    Single<ResponseBody> selfProvision(@Body Provision provision);

    @GET("update/self")
    Single<NewResponse<SelfUpdateData>> selfUpdate();

    @GET("update/apps")
    Single<NewResponse<AppsUpdateData>> checkAppsToInstall();

    /**
     * Same request as checkAppsToInstall; execute() on this Call blocks the calling thread until
     * the answer arrives, and Android rejects network I/O on the main thread.
     */
    @GET("update/apps")
    Call<NewResponse<AppsUpdateData>> checkAppsToInstallSync();

    @GET("device")
    Single<NewResponse<Device>> device();

    @GET("update/apps/permissions")
    Single<NewResponse<Permissions>> getPermissions();

    @GET("update/apps/configs")
    Single<NewResponse<AppConfigs>> getAppConfigurations();

    @GET("update/ota")
    Single<NewResponse<RomResponse>> checkOTAUpdates();

    @GET("debug")
    Single<NewResponse<Debugging>> getIsDebugging();

    @PUT("devicecontrol/set")
    Single<ResponseBody> putDeviceControlVersion(@Body DeviceControlData deviceControlData);

    @PUT("devicerom/set")
    Single<ResponseBody> putDeviceRomVersion(@Body DeviceControlData deviceControlData);

    @PUT("status/set")
    Single<NewResponse<Status>> putStatus(@Body Status status);

    @PUT("socket/set")
    Single<NewResponse<SocketStatus>> socketSet(@Body SocketStatus status);

    @PUT("push/set")
    Single<NewResponse<PushyData>> putPushyData(@Body PushyData pushyData);

    /**
     * Blocking twin of putPushyData, for the same path and body.
     */
    @PUT("push/set")
    Call<NewResponse<PushyData>> putPushyDataSync(@Body PushyData pushyData);

    /**
     * The five failure calls post the same ErrorFailure body and differ only by path.
     */
    @POST("failure/install")
    Single<NewResponse<ErrorFailure>> sendInstallFailure(@Body ErrorFailure errorFailure);

    @POST("failure/push")
    Single<NewResponse<ErrorFailure>> sendPushFailure(@Body ErrorFailure errorFailure);

    @POST("failure/speedtest")
    Single<NewResponse<ErrorFailure>> sendSpeedTestFailure(@Body ErrorFailure errorFailure);

    @POST("failure/socket")
    Single<NewResponse<ErrorFailure>> sendSocketFailure(@Body ErrorFailure errorFailure);

    @POST("failure/ota")
    Single<NewResponse<ErrorFailure>> sendOtaFailure(@Body ErrorFailure errorFailure);

    @POST("ota/register")
    Single<NewResponse<RomRegister>> registerRom(@Body RomRegister romRegister);

    /**
     * DELETE without a body, and the answer comes back unparsed.
     */
    @DELETE("ota/unregister")
    Single<ResponseBody> unregisterRom();

    @GET("ota/rebootcheck")
    Single<NewResponse<RebootResponse>> rebootCheck();

    @Multipart
    @POST("upload/log")
    Single<ResponseBody> uploadLog(@Part MultipartBody.Part log);

    @Multipart
    @POST("upload/screenshot")
    Single<ResponseBody> uploadScreenshot(@Part MultipartBody.Part screenshot);

    @GET("bootstrap")
    Single<NewResponse<BootstrapData>> bootstrap();

    /**
     * The payload stays a Gson JsonObject tree rather than a model, so callers read its fields by
     * key.
     */
    @GET("api/check/version")
    Single<NewResponse<JsonObject>> checkApiVersion();
}
