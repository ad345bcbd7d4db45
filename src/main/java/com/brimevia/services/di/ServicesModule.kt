/*
 * Builds a Koin module that registers the library's shared objects for one app context. Each
 * single is created on first lookup and then reused. get() resolves a constructor argument by its
 * type, and the scope qualifiers choose between the Retrofit instances. retrofit gives every
 * instance its own OkHttp client, with the interceptors it is given added in order.
 */
package com.brimevia.services.di

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.brimevia.services.R
import com.brimevia.services.data.api.AgnosticApi
import com.brimevia.services.data.api.AuthApi
import com.brimevia.services.data.api.BoxApi
import com.brimevia.services.data.api.NotificationApi
import com.brimevia.services.data.api.ProvisionApi
import com.brimevia.services.data.api.SmartLogsApi
import com.brimevia.services.data.api.SyncApi
import com.brimevia.services.data.api.ValidatorApi
import com.brimevia.services.data.local.ConfigDataDao
import com.brimevia.services.data.local.DeviceDao
import com.brimevia.services.data.local.StatusDao
import com.brimevia.services.data.repository.AgnosticRepository
import com.brimevia.services.data.repository.AuthRepository
import com.brimevia.services.data.repository.BoxRepository
import com.brimevia.services.data.repository.IAgnosticRepository
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.IBoxRepository
import com.brimevia.services.data.repository.INotificationRepository
import com.brimevia.services.data.repository.ISmartLogsRepository
import com.brimevia.services.data.repository.ISyncRepository
import com.brimevia.services.data.repository.ITimeRepository
import com.brimevia.services.data.repository.NotificationRepository
import com.brimevia.services.data.repository.SmartLogsRepository
import com.brimevia.services.data.repository.SyncRepository
import com.brimevia.services.data.repository.TimeRepository
import com.brimevia.services.di.scope.AgnosticScope
import com.brimevia.services.di.scope.InterceptorLevelScope
import com.brimevia.services.di.scope.NoAuthScope
import com.brimevia.services.di.scope.SmartLogsScope
import com.brimevia.services.model.DeviceModel
import com.brimevia.services.model.IDeviceModel
import com.brimevia.services.network.AuthInterceptor
import com.brimevia.services.usecase.DecryptAutoNetworkInfoUseCase
import com.brimevia.services.utils.DataPreferences
import com.brimevia.services.utils.GsonInstance
import com.brimevia.services.utils.Log
import com.brimevia.services.utils.LoggerInterceptor
import java.io.File
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Tag for the lines that the logging interceptor writes.
 */
private const val TAG = "BoxServices"
/**
 * Names both the SharedPreferences file and the DataStore file, which is stored at
 * files/datastore/box_services.preferences_pb.
 */
private const val PREFERENCES = "box_services"

/**
 * What the library looks up through Koin, for an app's context: its stores, the device identifier,
 * the box backend's APIs and the repositories over them. The APIs of the box services (url) go
 * through AuthInterceptor, except AuthApi, which hands out the tokens (NoAuthScope), and
 * ValidatorApi, which checks the second url's API version (InterceptorLevelScope: logging only).
 */
fun servicesModule(context: Context): Module = module {
    single {
        DataPreferences(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
            PreferenceDataStoreFactory.create { File(context.filesDir, "datastore/$PREFERENCES.preferences_pb") }
        )
    }
    single { ConfigDataDao(get()) }
    single { DeviceDao(get()) }
    single { StatusDao(get()) }
    single<IDeviceModel> { DeviceModel() }
    single<ITimeRepository> { TimeRepository() }
    single<IAuthRepository> { AuthRepository(get(), get()) }
    // This is the only unqualified Interceptor binding, so every get() for an Interceptor,
    // including those in retrofit(...) calls, resolves to this logging interceptor.
    single<Interceptor> {
        LoggerInterceptor(object : LoggerInterceptor.Interceptor {
            override fun log(message: String) = Log.i(TAG, message)
        }).interceptor
    }
    // Registered under its own type rather than as an Interceptor, so it is fetched with
    // get<AuthInterceptor>() and passed in explicitly.
    single { AuthInterceptor(context, get()) }

    // Read once, when the module is built, and captured by the definitions below.
    val url = context.getString(R.string.box_services_url)
    // The default Retrofit instance: logging first, then auth. OkHttp calls application
    // interceptors in the order they are added.
    single { retrofit(url, get(), get<AuthInterceptor>()) }
    // No auth interceptor here: the token API must work before any token exists.
    single(NoAuthScope) { retrofit(url, get()) }
    // A different base url, with logging only.
    single(InterceptorLevelScope) { retrofit(context.getString(R.string.box_services_url2), get()) }
    // Configured like the default instance but built as a separate object with its own client.
    single(SmartLogsScope) { retrofit(url, get(), get<AuthInterceptor>()) }
    single(AgnosticScope) { retrofit(url, get(), get<AuthInterceptor>()) }

    // Each API interface is created from the Retrofit instance whose qualifier matches its needs.
    single { get<Retrofit>(NoAuthScope).create(AuthApi::class.java) }
    single { get<Retrofit>().create(BoxApi::class.java) }
    single { get<Retrofit>().create(ProvisionApi::class.java) }
    single { get<Retrofit>().create(NotificationApi::class.java) }
    single { get<Retrofit>().create(SyncApi::class.java) }
    single { get<Retrofit>(InterceptorLevelScope).create(ValidatorApi::class.java) }
    single { get<Retrofit>(SmartLogsScope).create(SmartLogsApi::class.java) }
    single { get<Retrofit>(AgnosticScope).create(AgnosticApi::class.java) }

    // All six arguments are resolved by the parameter types that BoxRepository declares.
    single<IBoxRepository> { BoxRepository(get(), get(), get(), get(), get(), get()) }
    single<INotificationRepository> { NotificationRepository(get()) }
    single<ISyncRepository> { SyncRepository(get()) }
    single<ISmartLogsRepository> { SmartLogsRepository(get(), get()) }
    single<IAgnosticRepository> { AgnosticRepository(get()) }
    single { DecryptAutoNetworkInfoUseCase(get(), get()) }
}

private fun retrofit(url: String, vararg interceptors: Interceptor): Retrofit {
    // Each call builds a new client, so the Retrofit instances share no connection pool.
    val client = OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build()
    return Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().gson))
        .build()
}
