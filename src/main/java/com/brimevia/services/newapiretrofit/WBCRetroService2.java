/*
 * Sends the device's requests to a remote service through Retrofit and RxJava and hands each
 * result to a caller-supplied SingleObserver. getInstance must run first, because its constructor
 * reads the two base URLs from string resources into static fields that every Retrofit builder
 * depends on, including the static handshake helpers. Most calls take an IWBCService from
 * getAPIService, which reuses one static Retrofit. Handshake and refresh paths build fresh
 * authorization instances, and each handshake method also clears the shared one so that it is
 * rebuilt afterwards. Requests run on the io scheduler and are observed on the caller's scheduler.
 * Several methods zip two or three requests into one result, and some store that result through
 * ConfigDataDao or DeviceDao on the way.
 */
package com.brimevia.services.newapiretrofit;

import static io.reactivex.schedulers.Schedulers.io;
import static org.koin.java.KoinJavaComponent.get;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brimevia.services.R;
import com.brimevia.services.data.local.ConfigDataDao;
import com.brimevia.services.data.local.DeviceDao;
import com.brimevia.services.data.model.box.Configs;
import com.brimevia.services.model.ConfigData;
import com.brimevia.services.model.IDeviceModel;
import com.brimevia.services.network.AuthInterceptor;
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
import com.brimevia.services.newapiretrofit.models.HelpAidl;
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
import com.brimevia.services.utils.AuthDataUtils;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function3;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Instances hold only the context. Every Retrofit and host field is static, so the single instance
 * and the static helpers share the same caches and base URLs.
 */
public class WBCRetroService2 {

    /**
     * Set once by getInstance and never cleared, so the context passed on the first call is the
     * one every later instance call uses.
     */
    private static WBCRetroService2 mInstance;
    private static String TAG = "WBCRetroService2";
    /**
     * Base URL for every Retrofit here except the version-check one. It stays null until the
     * constructor runs, so static callers such as performHandshake and refreshAuthData rely on
     * getInstance having been called.
     */
    private static String host;
    /**
     * Base URL used only by getRetrofitCheck and by the checkApiVersion log line;
     * isServerReachable reads the same resource itself.
     */
    private static String host2;
    /**
     * Shared instance for non-authorization requests. getRetrofitInstance(false) builds it lazily,
     * and each handshake method sets it to null so that the next ordinary request rebuilds it.
     */
    private static Retrofit retrofit;
    /**
     * Holds the most recent authorization Retrofit. It is replaced on every authorization call and
     * set to null whenever the shared instance is rebuilt.
     */
    private static Retrofit retroAuth;
    /**
     * Written by every getRetrofitProv call. That method builds a new instance each time and never
     * returns a stored one.
     */
    private static Retrofit retroProv;
    /**
     * Built on the first checkApiVersion call and reused after that, since nothing in this class
     * resets it.
     */
    private static Retrofit retrofitCheck;
    /**
     * Applied as the connect, read and write timeout, each in seconds, by every Retrofit built
     * here through getClientWithTimeout.
     */
    private static int TIMEOUT_IN_SECS = 10080;

    /**
     * Used by getHandshakeData and getAPIService. isServerReachable takes its own context argument
     * instead.
     */
    private Context context;

    /**
     * Retrofit rejects a base URL whose path does not end in '/', so both resources must end with
     * one; the log lines also append paths such as "handshake" directly to host.
     */
    protected WBCRetroService2(Context context) {
        host = context.getString(R.string.box_services_url);
        host2 = context.getString(R.string.box_services_url2);

        this.context = context;
    }

    /**
     * Synchronized so that two threads cannot both see null and construct two instances. After the
     * first call the context argument is ignored.
     */
    public synchronized static WBCRetroService2 getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WBCRetroService2(context);
        }
        return mInstance;
    }

    /**
     * Reads through AuthDataUtils with the stored context on every call; nothing here caches the
     * result.
     */
    public Data getHandshakeData() {
        return AuthDataUtils.getHandshakeData(context);
    }

    /**
     * Both interceptors are looked up in Koin each time a client is built. OkHttp runs application
     * interceptors in the order they were added, so the plain Interceptor sees each request before
     * AuthInterceptor does. Every Retrofit in this class gets its client here.
     */
    private static OkHttpClient getClientWithTimeout(int timeoutInSeconds) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        client.readTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        client.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        client.addInterceptor(get(Interceptor.class));
        client.addInterceptor(get(AuthInterceptor.class));
        return client.build();
    }

    /**
     * Uses the same interceptors in the same order but makes no timeout calls, so OkHttp's default
     * ten-second timeouts apply.
     */
    private static OkHttpClient getClient() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(get(Interceptor.class));
        client.addInterceptor(get(AuthInterceptor.class));

        return client.build();
    }

    private static Retrofit getRetrofitCheck() {
        // The null check makes this instance get built once, with host2 as its base and the same
        // long timeouts as the others.
        if (retrofitCheck == null) {
            Gson gson = GsonInstance.getInstance().getGson();
            // The Gson converter turns response bodies into the model types, and the RxJava2
            // adapter lets IWBCService methods return Single. RxJava2CallAdapterFactory.create()
            // is synchronous, so a request executes on whichever thread subscribes to it.
            retrofitCheck = new Retrofit.Builder()
                    .baseUrl(host2)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getClientWithTimeout(TIMEOUT_IN_SECS))
                    .build();
        }

        return retrofitCheck;
    }


    /**
     * This method never reuses retroProv. Each call builds a new Retrofit and OkHttpClient with
     * the same base URL and timeouts as the shared instance.
     */
    private static Retrofit getRetrofitProv() {
        Gson gson = GsonInstance.getInstance().getGson();
        retroProv = new Retrofit.Builder()
                .baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getClientWithTimeout(TIMEOUT_IN_SECS))
                .build();

        return retroProv;
    }

    // Authorization requests always get a fresh instance; others share a cached one
    private static Retrofit getRetrofitInstance(boolean authorization) {

        // A new Retrofit and OkHttpClient per authorization call means the interceptors are
        // fetched from Koin again each time.
        if (authorization) {
            Gson gson = GsonInstance.getInstance().getGson();
            retroAuth = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getClientWithTimeout(TIMEOUT_IN_SECS))
                    .build();
            return retroAuth;
        }
        // The authorization branch has already returned by this point, so only the null check
        // decides whether to build.
        if (retrofit == null && !authorization) {
            Gson gson = GsonInstance.getInstance().getGson();
            retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getClientWithTimeout(TIMEOUT_IN_SECS))
                    .build();

            // Building the shared instance drops the last authorization Retrofit.
            retroAuth = null;
        }

        return retrofit;
    }

    /**
     * Returns an unsubscribed Single with no schedulers set. Nothing is sent until the caller
     * subscribes, and the request then runs on the subscribing thread unless the caller adds
     * subscribeOn.
     */
    public static Single<NewResponse<Data>> performHandshake() {
        String url = "AuthData executing url: " + host + "handshake";
        Log.i(TAG, url);
        // Cleared before the handshake so that the shared Retrofit is rebuilt on the next ordinary
        // request, together with interceptors fetched from Koin at that time.
        retrofit = null;
        return getRetrofitInstance(true).create(IWBCService.class).performHandshake(getHeaders());
    }

    /**
     * Uses a fresh authorization Retrofit but leaves the shared one in place, unlike
     * performHandshake. The token is passed on as given, with no null check here.
     */
    public static Single<NewResponse<Data>> refreshAuthData(String refresh_token) {
        String url = host + "refresh";
        Log.i(TAG, "AuthData executing url: " + url);
        return getRetrofitInstance(true).create(IWBCService.class).refresh(refresh_token);
    }

    /**
     * For ordinary requests the handshake data is read first and the result is discarded;
     * authorization requests skip that read. In both cases a new IWBCService proxy is created from
     * the chosen Retrofit on every call.
     */
    private IWBCService getAPIService(boolean authorization) {
        if (!authorization) {
            AuthDataUtils.getHandshakeData(context);
        }
        return getRetrofitInstance(authorization).create(IWBCService.class);
    }

    /**
     * Only the two identity headers. performHandshake and the shorter handShake send these; the
     * longer handShake uses the overload below.
     */
    private static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        IDeviceModel device = get(IDeviceModel.class);
        headers.put("device-mac-address", device.cleanMacAddress());
        headers.put("device-serial-number", device.serialNumber());

        return headers;
    }

    /**
     * Adds each optional header only when TextUtils.isEmpty is false, which treats null and ""
     * alike. Example: packageName "a.b", controlVersion null and romVersion "" give three headers:
     * MAC address, serial number and device-control-package-name.
     */
    private Map<String, String> getHeaders(String packageName,
                                           String controlVersion,
                                           String romVersion) {
        Map<String, String> headers = new HashMap<>();
        IDeviceModel device = get(IDeviceModel.class);
        headers.put("device-mac-address", device.cleanMacAddress());
        headers.put("device-serial-number", device.serialNumber());
        

        if(!TextUtils.isEmpty(packageName)) {
            headers.put("device-control-package-name", packageName);
        }
        if(!TextUtils.isEmpty(controlVersion)) {
            headers.put("device-control-version", controlVersion);
        }
        if(!TextUtils.isEmpty(romVersion)) {
            headers.put("device-rom-version", romVersion);
        }


        // Every header is logged, including the MAC address and serial number. HashMap iteration
        // order means the log order can differ from the order in which the headers were put.
        Log.i(TAG, "Headers:\n");
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            Log.i(TAG, entry.getKey() + ": " + entry.getValue());
        }

        return headers;
    }

    /**
     * The request runs on the io scheduler and the observer is called on the given scheduler.
     * Every observer-taking method below follows the same pattern.
     */
    public void handShake(Scheduler scheduler, SingleObserver<NewResponse<Data>> observer) {
        String url = "Executing url: " + host + "handshake";
        Log.i(TAG, url);
        retrofit = null;
        getAPIService(true).performHandshake(getHeaders())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * A blocking probe that bypasses Retrofit and its interceptors, so no auth headers are sent.
     * Android forbids network calls on the main thread, so callers must use a background thread.
     * Only status 200 returns true: any other status, such as 204 or 500, or any IOException,
     * including the 1000 ms connect timeout, gives false.
     */
    public boolean isServerReachable(Context context) {
        String urlString = context.getString(R.string.box_services_url2) + "api/check/version";
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) (new URL(urlString).openConnection());
            urlc.setRequestProperty("User-Agent", "ConnectionTest");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000);
            urlc.connect();
            return (urlc.getResponseCode() == 200);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Disconnecting in finally releases the connection on both the success return and the
            // exception path.
            if (urlc != null) urlc.disconnect();
        }
    }

    public void getRomByCascadeId(Scheduler scheduler, String cascadeId, SingleObserver<NewResponse<RomResponse>> observer) {
        // This string is used only for logging; the request itself is addressed by the IWBCService
        // method called below, and the same holds for the url strings in the other methods.
        String url = host + "rom";
        Log.i(TAG, "request url: " + url);
        // The cascadeId is passed straight through with no check here; an empty or null id reaches
        // the service call as is.
        getAPIService(false).getRomByCascadeId(cascadeId)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * The observer is typed with a raw NewResponse, so the response payload arrives without a
     * model type.
     */
    public void updateLockStatus(Scheduler scheduler, Locked locked, SingleObserver<NewResponse> observer) {
        String url = host + "lock/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).putLockStatus(locked)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * item1 is the pairing response and item2 the sync response, which matches the zip order in
     * getHelpAidlInfo. Only each input's data is copied into a newly built NewResponse. A null
     * data value is stored as null in HelpAidl and does not throw.
     */
    private BiFunction<NewResponse<DataPairing>, NewResponse<DataSync>, NewResponse<HelpAidl>> mergeHelpItems() {
        return new BiFunction<NewResponse<DataPairing>, NewResponse<DataSync>, NewResponse<HelpAidl>>() {
            @Override
            public NewResponse<HelpAidl> apply(@io.reactivex.annotations.NonNull NewResponse<DataPairing> item1, @io.reactivex.annotations.NonNull NewResponse<DataSync> item2) throws Exception {
                NewResponse<HelpAidl> zippedResponse = new NewResponse<>();
                zippedResponse.data = new HelpAidl();
                zippedResponse.data.setHelpSync(item2.data);
                zippedResponse.data.setHelpPairing(item1.data);
                return zippedResponse;
            }
        };
    }

    public void getHelpAidlInfo(Scheduler scheduler, SingleObserver<NewResponse<HelpAidl>> observer) {
        String url = host + "help/pairing  " + host + "help/sync";
        Log.i(TAG, "request url: " + url);
        IWBCService apiService = getAPIService(false);
        Single<NewResponse<DataPairing>> single1 = apiService.pairing();
        Single<NewResponse<DataSync>> single2 = apiService.sync();

        // zip waits for both responses. If either request fails, the observer gets that error and
        // mergeHelpItems never runs. Because the call adapter is synchronous, pairing is sent
        // first and sync only after it returns, both on the io thread.
        Single.zip(single1, single2, mergeHelpItems())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Reads the current consent through the shared Retrofit after the handshake-data read in
     * getAPIService.
     */
    public void consent(Scheduler scheduler, SingleObserver<NewResponse<Consent>> observer) {
        String url = host + "consent";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).consent()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given Consent object and delivers the service's Consent reply to the observer.
     */
    public void consentSet(Scheduler scheduler, Consent consent, SingleObserver<NewResponse<Consent>> observer) {
        String url = host + "consent/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).consentSet(consent)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given Uuid object, and the observer receives a NewResponse carrying a Uuid.
     */
    public void uuidSet(Scheduler scheduler, Uuid uuid, SingleObserver<NewResponse<Uuid>> observer) {
        String url = host + "uuid/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).uuidSet(uuid)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Builds ConfigData from already unwrapped Configs and DataSync values, with no NewResponse
     * wrapping and no storage.
     */
    private BiFunction<Configs, DataSync, ConfigData> mergeConfigItems() {
        return new BiFunction<Configs, DataSync, ConfigData>() {
            @Override
            public ConfigData apply(@io.reactivex.annotations.NonNull Configs item1, @io.reactivex.annotations.NonNull DataSync item2) throws Exception {
                ConfigData configData = new ConfigData(item1, item2);
                return configData;
            }
        };
    }

    /**
     * The ConfigDataDao write runs inside the zip, on the io thread, before observeOn hands the
     * result to the observer. If setConfigData throws, the observer gets onError and never sees
     * the merged data.
     */
    private BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>> mergeAndStoreConfigItems() {
        return new BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<Configs> item1, @io.reactivex.annotations.NonNull NewResponse<DataSync> item2) throws Exception {
                ConfigData configData = new ConfigData(item1.data, item2.data);
                ConfigDataDao.getInstance().setConfigData(configData);
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = configData;
                return zippedResponse;
            }
        };
    }

    /**
     * Same merge as mergeAndStoreConfigItems without the persistence step.
     */
    private BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>> mergeConfigItems3() {
        return new BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<Configs> item1, @io.reactivex.annotations.NonNull NewResponse<DataSync> item2) throws Exception {
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = new ConfigData(item1.data, item2.data);
                return zippedResponse;
            }
        };
    }

    /**
     * Passes null for the configs slot of the three-argument ConfigData constructor, so only the
     * sync and release data are set.
     */
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>> mergeSyncWithRelease() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<DataSync> item1, @io.reactivex.annotations.NonNull NewResponse<ReleaseData> item2) throws Exception {
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = new ConfigData(null, item1.data, item2.data);
                return zippedResponse;
            }
        };
    }

    /**
     * Mutates and returns the bootstrap response itself rather than a new one: the device data is
     * attached to it and also stored through DeviceDao. If the bootstrap data is null, setDevice
     * throws and the observer receives onError, with nothing stored.
     */
    private BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>> mergeBootstrapItems() {
        return new BiFunction<NewResponse<BootstrapData>, NewResponse<Device>, NewResponse<BootstrapData>>() {
            @Override
            public NewResponse<BootstrapData> apply(@io.reactivex.annotations.NonNull NewResponse<BootstrapData> item1, @io.reactivex.annotations.NonNull NewResponse<Device> item2) throws Exception {
                item1.data.setDevice(item2.data);
                DeviceDao.getInstance().setDevice(item2.data);
                return item1;
            }
        };
    }

    /**
     * Three-source form of mergeAndStoreConfigItems. It adds the release data to ConfigData and
     * stores the result before returning it, so storage happens only when all three requests have
     * succeeded.
     */
    private Function3<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>> mergeAndStoreConfigsWithRelease() {
        return new Function3<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<Configs> item1, @io.reactivex.annotations.NonNull NewResponse<DataSync> item2, @io.reactivex.annotations.NonNull NewResponse<ReleaseData> item3) throws Exception {
                ConfigData configData = new ConfigData(item1.data, item2.data, item3.data);
                ConfigDataDao.getInstance().setConfigData(configData);
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = configData;
                return zippedResponse;
            }
        };
    }

    /**
     * Keeps only the second body and drops the first, so in updateDeviceControlData the observer
     * sees the rom-version response. An error from either source still fails the zip.
     */
    private BiFunction<ResponseBody, ResponseBody, ResponseBody> keepSecondBody() {
        return new BiFunction<ResponseBody, ResponseBody, ResponseBody>() {
            @Override
            public ResponseBody apply(@io.reactivex.annotations.NonNull ResponseBody item1, @io.reactivex.annotations.NonNull ResponseBody item2) throws Exception {
                return item2;
            }
        };
    }

    /**
     * Builds the same thing as mergeSyncWithRelease: the configs slot is null, and the sync and
     * release data are filled in.
     */
    private BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>> mergeConfigItems4() {
        return new BiFunction<NewResponse<DataSync>, NewResponse<ReleaseData>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<DataSync> item1, @io.reactivex.annotations.NonNull NewResponse<ReleaseData> item2) throws Exception {
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = new ConfigData(null, item1.data, item2.data);
                return zippedResponse;
            }
        };
    }

    /**
     * Builds the same thing as mergeConfigItems3: configs and sync merged into a new response,
     * with nothing stored.
     */
    private BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>> mergeConfigItems5() {
        return new BiFunction<NewResponse<Configs>, NewResponse<DataSync>, NewResponse<ConfigData>>() {
            @Override
            public NewResponse<ConfigData> apply(@io.reactivex.annotations.NonNull NewResponse<Configs> item1, @io.reactivex.annotations.NonNull NewResponse<DataSync> item2) throws Exception {
                NewResponse<ConfigData> zippedResponse = new NewResponse<>();
                zippedResponse.data = new ConfigData(item1.data, item2.data);
                return zippedResponse;
            }
        };
    }

    /**
     * The observer receives ConfigData only after it has been stored through mergeAndStoreConfigItems.
     */
    public void getCompleteConfigs(Scheduler scheduler, SingleObserver<NewResponse<ConfigData>> observer) {
        String url = host + "configs  " + host + "help/sync";
        Log.i(TAG, "request url: " + url);

        IWBCService apiService = getAPIService(false);
        Single<NewResponse<Configs>> single1 = apiService.configs();
        Single<NewResponse<DataSync>> single2 = apiService.sync();

        // configs is sent before sync, in zip argument order. An error in either request means
        // nothing is stored and the observer gets only the error.
        Single.zip(single1, single2, mergeAndStoreConfigItems())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Result carries no configs; see mergeSyncWithRelease.
     */
    public void syncWithRelease(Scheduler scheduler, SingleObserver<NewResponse<ConfigData>> observer) {
        String url = host + "help/sync  " + host + "release";
        Log.i(TAG, "request url: " + url);
        IWBCService apiService = getAPIService(false);
        Single<NewResponse<DataSync>> single1 = apiService.sync();
        Single<NewResponse<ReleaseData>> single2 = apiService.getRelease();

        // Either request failing fails the whole call. This path stores nothing, so ConfigDataDao
        // keeps whatever it held before.
        Single.zip(single1, single2, mergeSyncWithRelease())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Creating the Singles sends nothing. The zip argument order, configs then sync then release,
     * is what mergeAndStoreConfigsWithRelease depends on, not the order of the lines above.
     */
    public void syncConfigsWithRelease(Scheduler scheduler, SingleObserver<NewResponse<ConfigData>> observer) {
        String url = host + "configs  " + host + "help/sync  " + host + "release";
        Log.i(TAG, "request url: " + url);

        IWBCService apiService = getAPIService(false);
        Single<NewResponse<DataSync>> single2 = apiService.sync();
        Single<NewResponse<Configs>> single1 = apiService.configs();
        Single<NewResponse<ReleaseData>> single3 = apiService.getRelease();

        // The merge runs only once every source has a value, so a failure in any of the three
        // requests leaves ConfigDataDao untouched.
        Single.zip(single1, single2, single3, mergeAndStoreConfigsWithRelease())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Fetches release data on its own; syncWithRelease and syncConfigsWithRelease send the same
     * request as part of a zip.
     */
    public void getRelease(Scheduler scheduler, SingleObserver<NewResponse<ReleaseData>> observer) {
        String url = host + "release";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .getRelease()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given ReleaseData through the shared Retrofit; the observer receives the service's
     * ReleaseData reply.
     */
    public void putRelease(ReleaseData releaseData, Scheduler scheduler, SingleObserver<NewResponse<ReleaseData>> observer) {
        String url = host + "release/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .putRelease(releaseData)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Goes through getAPIService, unlike selfProvision, which uses the separately built
     * provisioning Retrofit.
     */
    public void provisionIdSet(Scheduler scheduler, Provision provision, SingleObserver<NewResponse<Provision>> observer) {
        String url = host + "provision/set";
        Log.i(TAG, "request url: " + url);

        getAPIService(false).provisionIdSet(provision)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);

    }

    /**
     * Reads the refresh token from AuthDataUtils at call time and sends it through the shared
     * Retrofit, not through a fresh authorization one as refreshAuthData does. subscribeWith
     * returns the observer, which is ignored here, so it behaves like subscribe.
     */
    public void refresh(Scheduler scheduler, SingleObserver<NewResponse<Data>> observer) {
        String url = host + "refresh";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).refresh(AuthDataUtils.getRefreshToken())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribeWith(observer);
    }

    /**
     * Writes the handshake data to preferences and into AuthDataUtils, so both hold the same handshake
     * data.
     */
    public static void saveHandshakeData(Context context, NewResponse<Data> data) {
        Log.i(TAG, "Save handshake data...");
        // Only the payload, data.data, goes to preferences, while AuthDataUtils receives the whole
        // response object.
        PreferenceUtils.saveInPreferences(context, PreferenceUtils.PREF_HANDSHAKE, data.data);
        AuthDataUtils.setHandshakeData(context, data);
    }

    /**
     * Returns the id stored by saveHandshakeId under PREF_HANDSHAKE_ID. What comes back when no id
     * was saved depends on PreferenceUtils.getString.
     */
    public static String getHanshakeId(Context context) {
        return PreferenceUtils.getString(context, PreferenceUtils.PREF_HANDSHAKE_ID);
    }

    /**
     * Overwrites any id already stored under the same preference key.
     */
    public static void saveHandshakeId(Context context, String handshakeId) {
        PreferenceUtils.saveString(context, PreferenceUtils.PREF_HANDSHAKE_ID, handshakeId);
    }

    /**
     * Sends the same pairing request that getHelpAidlInfo zips with sync, but delivers it alone.
     */
    public void pairing(Scheduler scheduler, SingleObserver<NewResponse<DataPairing>> observer) {
        String url = host + "help/pairing";
        Log.i(TAG, "request url: " + url);

        getAPIService(false).pairing()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Observer receives the SelfUpdateData reply on the given scheduler.
     */
    public void selfUpdate(Scheduler scheduler, SingleObserver<NewResponse<SelfUpdateData>> observer) {
        String url = host + "update/self";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .selfUpdate()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Asynchronous form of checkAppsToInstallSync, sent to the same update/apps request.
     */
    public void checkAppsToInstall(Scheduler scheduler, SingleObserver<NewResponse<AppsUpdateData>> observer) {
        String url = host + "update/apps";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .checkAppsToInstall()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Runs on the calling thread through Call.execute, so it must not be called on Android's main
     * thread. A non-2xx status comes back as a Response rather than as an exception; only
     * transport failures throw, wrapped in RuntimeException.
     */
    public retrofit2.Response<NewResponse<AppsUpdateData>> checkAppsToInstallSync() {
        String url = host + "update/apps";
        Log.i(TAG, "request url: " + url);
        try {
            return getAPIService(false)
                    .checkAppsToInstallSync()
                    .execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * doOnSuccess comes after observeOn, so the device is stored through DeviceDao on the given
     * scheduler, just before the observer's onSuccess. On error nothing is stored.
     */
    public void getDeviceDetails(Scheduler scheduler, SingleObserver<NewResponse<Device>> observer) {
        String url = host + "device";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .device()
                .subscribeOn(io())
                .observeOn(scheduler)
                .doOnSuccess(response -> DeviceDao.getInstance().setDevice(response.data))
                .subscribe(observer);
    }


    /**
     * Fetches Permissions from the service and delivers them without storing them.
     */
    public void getPermissions(Scheduler scheduler,  SingleObserver<NewResponse<Permissions>> observer) {
        String url = host + "update/apps/permissions";
        Log.i(TAG, "request url: " + url);
        getAPIService(false).getPermissions()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Uses a freshly built Retrofit from getRetrofitProv instead of getAPIService, so the
     * handshake-data read is skipped. The observer gets the raw ResponseBody, not a parsed model.
     */
    public void selfProvision(Scheduler scheduler, Provision provision, SingleObserver<ResponseBody> observer) {
        String url = host + "provision/self";
        Log.i(TAG, "request url: " + url);
        getRetrofitProv().create(IWBCService.class)
                .selfProvision(provision)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void checkLockStatus(Scheduler scheduler, SingleObserver<NewResponse<Locked>> observer) {
        String url = host + "lock";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .checkLockStatus()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void checkRomUpdates(Scheduler scheduler, SingleObserver<NewResponse<RomResponse>> observer) {
        String url = host + "update/ota";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .checkOTAUpdates()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void getIsDebugging(Scheduler scheduler, SingleObserver<NewResponse<Debugging>> observer) {
        String url = host + "debug";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .getIsDebugging()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }


    /**
     * Works like the shorter handShake but adds the optional control and rom headers when they are
     * non-empty; versionName fills device-control-version.
     */
    public void handShake(String packageName,
                          String versionName,
                          String romVersion,
                          Scheduler scheduler, SingleObserver<NewResponse<Data>> observer) {
        String url = "Executing url: " + host + "handshake";
        Log.i(TAG, url);
        retrofit = null;
        getAPIService(true).performHandshake(getHeaders(packageName, versionName, romVersion))
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends only the control version; updateDeviceControlData sends the same object to both the
     * control and rom endpoints.
     */
    public void updateDeviceControlVersion(Scheduler scheduler, DeviceControlData deviceControlData, SingleObserver<ResponseBody> observer) {
        String url = host + "devicecontrol/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .putDeviceControlVersion(deviceControlData)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void updateDeviceControlData(Scheduler scheduler, DeviceControlData deviceControlData, SingleObserver<ResponseBody> observer) {
        String url = host + "devicecontrol/set";
        String url2 = host + "devicerom/set";
        Log.i(TAG, "request url: " + url);
        Log.i(TAG, "request url: " + url2);

        IWBCService api = getAPIService(false);
        Single<ResponseBody> single1 = api.putDeviceControlVersion(deviceControlData);
        Single<ResponseBody> single2 = api.putDeviceRomVersion(deviceControlData);

        // Both calls receive the same DeviceControlData. The control version is sent first and the
        // rom version after it. If either fails, the observer gets the error even when the other
        // one already succeeded on the server.
        Single.zip(single1, single2, keepSecondBody())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given Status and delivers the service's Status reply.
     */
    public void updateStatus(Scheduler scheduler, Status status, SingleObserver<NewResponse<Status>> observer) {
        String url = host + "status/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .putStatus(status)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends the given SocketStatus through the shared Retrofit.
     */
    public void socketSet(Scheduler scheduler, SocketStatus status, SingleObserver<NewResponse<SocketStatus>> observer) {
        String url = host + "socket/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .socketSet(status)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Asynchronous form of updatePushyDataSync.
     */
    public void updatePushyData(Scheduler scheduler, PushyData pushyData, SingleObserver<NewResponse<PushyData>> observer) {
        String url = host + "push/set";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .putPushyData(pushyData)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Same threading and error rules as checkAppsToInstallSync: blocking, HTTP errors returned in
     * the Response, and IOException rethrown as RuntimeException.
     */
    public retrofit2.Response<NewResponse<PushyData>> updatePushyDataSync(PushyData pushyData) {
        String url = host + "push/set";
        Log.i(TAG, "request url: " + url);
        try {
            return getAPIService(false)
                    .putPushyDataSync(pushyData)
                    .execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each send*Failure method posts the same ErrorFailure type, and only the IWBCService method
     * chosen differs.
     */
    public void sendInstallFailure(Scheduler scheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/install";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .sendInstallFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Reports a push failure; the observer receives the echoed ErrorFailure response.
     */
    public void sendPushFailure(Scheduler scheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/push";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .sendPushFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Reports a speed-test failure with the same request shape as the other failure reports.
     */
    public void sendSpeedTestFailure(Scheduler scheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/speedtest";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .sendSpeedTestFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Reports a socket failure with the same request shape as the other failure reports.
     */
    public void sendSocketFailure(Scheduler scheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/socket";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .sendSocketFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Reports an OTA failure with the same request shape as the other failure reports.
     */
    public void sendOtaFailure(Scheduler scheduler, ErrorFailure errorFailure, SingleObserver<NewResponse<ErrorFailure>> observer) {
        String url = host + "failure/ota";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .sendOtaFailure(errorFailure)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Registers the given RomRegister and delivers the service's RomRegister reply.
     */
    public void registerRom(Scheduler scheduler, RomRegister romRegister, SingleObserver<NewResponse<RomRegister>> observer) {
        String url = host + "ota/register";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .registerRom(romRegister)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Sends no body, and the observer gets the raw ResponseBody.
     */
    public void unregisterRom(Scheduler scheduler, SingleObserver<ResponseBody> observer) {
        String url = host + "ota/unregister";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .unregisterRom()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    /**
     * Asks the service about a reboot and delivers the RebootResponse.
     */
    public void rebootCheck(Scheduler scheduler, SingleObserver<NewResponse<RebootResponse>> observer) {
        String url = host + "ota/rebootcheck";
        Log.i(TAG, "request url: " + url);
        getAPIService(false)
                .rebootCheck()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void uploadFile(Scheduler scheduler, File file, SingleObserver<ResponseBody> observer) {
        String url = host + "upload/log";
        Log.i(TAG, "request url: " + url);

        // If probing throws or can't tell the type, the part goes out without a content type:
        // MediaType.parse yields null for an empty type.
        String mimeType = "";
        try {
            // java.nio.file.Files exists on Android only from API level 26, so this method needs
            // at least that level.
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: " + mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : ""), file);
        // The form field is named "log" and the part's filename is the file's own name. OkHttp
        // reads the file when the body is written, so the file must still exist when the request
        // actually goes out on the io thread.
        MultipartBody.Part logPart = MultipartBody.Part.createFormData("log", file.getName(), requestBody);


        Log.i(TAG, "request url: " + host + "upload/log");
        getAPIService(false)
                .uploadLog(logPart)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void uploadScreenshot(Scheduler scheduler, File file, SingleObserver<ResponseBody> observer) {
        String url = host + "upload/screenshot";
        Log.i(TAG, "request url: " + url);

        String mimeType = "";
        try {
            mimeType = Files.probeContentType(file.toPath());
            Log.i(TAG, "Mime type: " + mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : ""), file);
        // Uses the same multipart construction as uploadFile, but with form field "picture". An
        // unknown or unprobeable type sends the part without a content type.
        MultipartBody.Part screenPart = MultipartBody.Part.createFormData("picture", file.getName(), requestBody);

        getAPIService(false)
                .uploadScreenshot(screenPart)
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void getUIConfigs(Scheduler scheduler, SingleObserver<NewResponse<BootstrapData>> observer) {
        String url = host + "bootstrap  " + host + "device";
        Log.i(TAG, "request url: " + url);

        IWBCService apiService = getAPIService(false);
        Single<NewResponse<BootstrapData>> single1 = apiService.bootstrap();

        Single<NewResponse<Device>> single2 = apiService.device();

        // The bootstrap and device requests are zipped, and mergeBootstrapItems attaches the
        // device to the bootstrap data and stores it, so a failure in either request leaves
        // DeviceDao unchanged.
        Single.zip(single1, single2, mergeBootstrapItems())
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void getAppConfigs(Scheduler scheduler, SingleObserver<NewResponse<AppConfigs>> observer) {
        String url = host + "update/apps/configs";
        Log.i(TAG, "request url: " + url);
        // The Single is created here but sends nothing until it is subscribed below.
        Single<NewResponse<AppConfigs>> single = getAPIService(false).getAppConfigurations();

        single.subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    public void checkApiVersion(Scheduler scheduler, SingleObserver<NewResponse<JsonObject>> observer) {
        String url = host2 + "api/check/version";
        Log.i(TAG, "request url: " + url);
        // Goes to host2 through the cached check Retrofit, and the body stays a raw JsonObject
        // inside NewResponse. The logged URL matches the one isServerReachable probes without
        // Retrofit.
        getRetrofitCheck()
                .create(IWBCService.class)
                .checkApiVersion()
                .subscribeOn(io())
                .observeOn(scheduler)
                .subscribe(observer);
    }


}
