package com.android.update.utils

import com.brimevia.services.utils.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Helper para download de arquivos usando Retrofit
 * Implementa Singleton para reutilizar instância do Retrofit
 * Executa downloads em Coroutines sem bloquear a thread
 */
class FileDownloadHelper private constructor() {


    /**
     * Interface Retrofit para download de arquivos
     */
    interface FileDownloadApi {
        /**
         * Streaming hands the body back unbuffered, so large files are not loaded whole into
         * memory before being written.
         */
        @Streaming
        @GET
        suspend fun downloadFile(@Url fileUrl: String): ResponseBody
    }

    /**
     * Cria a API de download a partir do Retrofit (lazy)
     */
    internal val api by lazy {
        // Both properties are lazy, so declaring this before retrofit is fine: nothing is created
        // until the first download call.
        retrofit.create(FileDownloadApi::class.java)
    }

    /**
     * Lazy initialization do Retrofit
     */
    private val retrofit: Retrofit by lazy {
        createRetrofit()
    }

    /**
     * The base URL is never used: each download gives its whole URL through @Url.
     */
    private fun createRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .build()

    /**
     * Faz o download do arquivo de forma assíncrona
     *
     * @param url URL do arquivo a ser baixado
     * @param destinationFile Arquivo de destino onde o download será salvo
     * @param onCompleted Callback chamado quando download é concluído
     * @param onError Callback chamado se ocorrer erro
     * @param onErrorNotEnoughSpace Callback chamado se não houver espaço suficiente
     * @param onProgress Callback chamado com progresso do download
     */
    fun downloadFile(
        url: String,
        destinationFile: File,
        onCompleted: JavaFunction1<File>,
        onError: JavaFunction1<Error>,
        onErrorNotEnoughSpace: JavaFunction1<FileDownloadHelper.ErrorNotEnoughSpace>,
        onProgress: JavaFunction1<Progress>
    ) {
        // A new scope per call means this returns at once, and results reach the caller only
        // through the callbacks.
        CoroutineScope(Dispatchers.IO).launch {
            // The returned File is dropped here because the Java-facing API reports the result
            // through onCompleted.
            downloadFileSuspend(
                url = url,
                file = destinationFile,
                onCompleted = { file -> onCompleted.invoke(file) },
                onError = { error -> onError.invoke(error) },
                onErrorNotEnoughSpace = { errorSpace -> onErrorNotEnoughSpace.invoke(errorSpace) },
                onProgress = { progress -> onProgress.invoke(progress) }
            )
        }
    }

    /**
     * The logI and logE defaults write to Log, and callers can pass other loggers.
     */
    suspend fun downloadFileSuspend(
        url: String,
        file: File,
        onCompleted: (File) -> Unit,
        onError: (Error) -> Unit,
        onErrorNotEnoughSpace: (ErrorNotEnoughSpace) -> Unit,
        onProgress: (Progress) -> Unit,
        logI: (String, String) -> Unit = { tag, message -> Log.i(tag, message) },
        logE: (String, String, Throwable) -> Unit = { tag, message, err -> Log.e(tag, message, err) }
    ): File = withContext(Dispatchers.IO) {
        // withContext moves the blocking network and disk work to IO even when the caller runs on
        // the main thread.
        downloadFileSuspendBody(
            destinationFile = file,
            helper = this@FileDownloadHelper,
            fileUrl = url,
            logE = logE,
            onError = onError,
            logI = logI,
            onErrorNotEnoughSpace = onErrorNotEnoughSpace,
            onProgress = onProgress,
            onCompleted = onCompleted
        )
    }

    /**
     * Classe para representar progresso do download
     */
    data class Progress(
        val currentBytes: Long,
        val progressPercent: Int,
        val totalBytes: Long
    )

    /**
     * Classe para representar erro durante download
     */
    data class Error(
        val code: Int,
        val message: String
    )

    data class ErrorNotEnoughSpace(
        val availableBytes: Long,
        val totalBytes: Long,
    )

    companion object {
        @Volatile
        private var INSTANCE: FileDownloadHelper? = null
        const val TAG = "FileDownloadHelper"

        /**
         * Obtém a instância única da classe (Singleton)
         *
         * @return Instância de FileDownloadHelper
         */
        @JvmStatic
        fun getInstance(): FileDownloadHelper {
            // The Volatile read lets a thread skip the lock once INSTANCE is published.
            return INSTANCE ?: synchronized(this) {
                // Checking again inside the lock stops two racing threads from each creating an
                // instance.
                INSTANCE ?: FileDownloadHelper().also { INSTANCE = it }
            }
        }
    }
}

/**
 * Streams the body at fileUrl into destinationFile, reporting each new whole percent through
 * onProgress. A body larger than the free space goes to onErrorNotEnoughSpace, an HTTP or IO
 * failure to onError; the file is returned either way.
 */
suspend fun downloadFileSuspendBody(
    destinationFile: File,
    helper: FileDownloadHelper,
    fileUrl: String,
    logE: (String, String, Throwable) -> Unit,
    onError: (FileDownloadHelper.Error) -> Unit,
    logI: (String, String) -> Unit,
    onErrorNotEnoughSpace: (FileDownloadHelper.ErrorNotEnoughSpace) -> Unit,
    onProgress: (FileDownloadHelper.Progress) -> Unit,
    onCompleted: (File) -> Unit
): File {
    try {
        val body = helper.api.downloadFile(fileUrl)
        val totalBytes = body.contentLength()
        val availableBytes = destinationFile.absoluteFile.parentFile?.usableSpace ?: 0L
        if (totalBytes > availableBytes) {
            body.close()
            onErrorNotEnoughSpace(FileDownloadHelper.ErrorNotEnoughSpace(availableBytes, totalBytes))
            return destinationFile
        }
        logI(FileDownloadHelper.TAG, "Downloading $fileUrl ($totalBytes bytes) to ${destinationFile.absolutePath}")
        var currentBytes = 0L
        var lastPercent = -1
        body.byteStream().use { input ->
            destinationFile.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    currentBytes += read
                    val percent = if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0
                    if (percent > lastPercent) {
                        lastPercent = percent
                        onProgress(FileDownloadHelper.Progress(currentBytes, percent, totalBytes))
                    }
                }
            }
        }
        logI(FileDownloadHelper.TAG, "Downloaded $currentBytes bytes")
        onCompleted(destinationFile)
    } catch (e: HttpException) {
        logE(FileDownloadHelper.TAG, "Download of $fileUrl failed", e)
        onError(FileDownloadHelper.Error(e.code(), e.message()))
    } catch (e: IOException) {
        logE(FileDownloadHelper.TAG, "Download of $fileUrl failed", e)
        onError(FileDownloadHelper.Error(0, e.message ?: e.toString()))
    }
    return destinationFile
}
