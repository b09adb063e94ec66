/*
 * Builds Retrofit services on OkHttp clients with 30-second connect, read and write timeouts and a
 * shared lenient Gson converter. createRestService picks the request interceptor, adds one that
 * turns thrown call failures into empty 500 responses, and chooses the base URL. Each call builds
 * a new client; only the converter factory is kept in the object.
 */
package com.quarorix.quarorix.data.network

import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object ApiManager {

    enum class HttpHeader(val headerParam:String){
        CONTENT_TYPE_KEY("Content-Type"),
        TYPE_JSON("application/json"),
        USER_AGENT_KEY("MobileSettings")
    }

    private const val TIMEOUT: Long = 30

    private var mGsonConverter: GsonConverterFactory? = null


    fun <T> createRestService(service: Class<T>, isGzipRequest: Boolean = false, withApiUrl:Boolean = false): T {
        val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
        // Gzip requests get GzipInterceptor instead of the header interceptor, so this code does
        // not add the JSON Content-Type header to them.
        val interceptor = if (isGzipRequest) GzipInterceptor() else getHeaderInterceptor()
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(OkHttpExceptionInterceptor())
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .build()

        // withApiUrl selects the fixed API base URL. Otherwise the quarorix.url system property,
        // read on every call, overrides the default host.
        return Retrofit.Builder().baseUrl(if(withApiUrl) "https://api.widgetvendor.example/api/v2/widget/" else System.getProperty("quarorix.url", "https://widgetvendor.example/"))
            .client(client)
            .addConverterFactory(getGsonConverter())
            .build()
            .create(service)
    }

    private fun getGsonConverter(): GsonConverterFactory {
        // The factory is created on first use and reused by every later service.
        if (mGsonConverter == null) {
            val gsonBuilder = GsonBuilder()
                .setLenient()
                .disableHtmlEscaping()
                .create()

            mGsonConverter = GsonConverterFactory.create(gsonBuilder)
        }
        return mGsonConverter!!
    }

    private fun getHeaderInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header(HttpHeader.CONTENT_TYPE_KEY.headerParam, HttpHeader.TYPE_JSON.headerParam)
                .build()
            chain.proceed(request)
        }
    }

    // Turns any failure during the call into an empty 500 response
    private class OkHttpExceptionInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var response: Response
            val request = chain.request()
            try {
                response = chain.proceed(request)
            } catch (t: Throwable) {
                // Callers then see a failed Response with code 500 and an empty body instead of an
                // exception. Through manageResponse this becomes ErrorMessage with empty text and
                // code 500.
                response = Response.Builder()
                    .code(500)
                    .body(ResponseBody.create(null, ""))
                    .protocol(Protocol.HTTP_2)
                    .message("")
                    .request(chain.request())
                    .build()
            }
            return response
        }
    }
}
