/*
 * Builds the ApiService instances over a shared JSON setup. The authenticated service is built
 * lazily and cached with the current token baked into its client. setToken drops that cache when
 * the token changes, so the next getApiService call rebuilds it. Callers still holding an old
 * instance keep sending the old token. Unauthenticated services are built fresh on every call.
 */
package com.belberio.app.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitClient {
    /**
     * Used only when the backend.url system property is unset. The property is read again on every
     * build.
     */
    const val BASE_URL = "https://app-backend.example/"

    /** The backend's address: the JVM system property backend.url when set, else BASE_URL. */
    private val baseUrl: String get() = System.getProperty("backend.url") ?: BASE_URL
    
    private var retrofit: Retrofit? = null
    private var apiService: ApiService? = null
    /**
     * An empty or blank token means no session; isConfigured reports false in that case.
     */
    private var apiToken: String = ""
    
    private val json = Json {
        // With ignoreUnknownKeys, extra response fields the models lack do not fail decoding.
        ignoreUnknownKeys = true
        isLenient = true
        // coerceInputValues replaces null or unknown enum values with the property's default for
        // non-null fields that declare one.
        coerceInputValues = true
        // Map<String, Any> payloads (refresh-metrics) decode their values as JsonElement.
        serializersModule = SerializersModule { contextual(Any::class, AnyAsJsonElement) }
    }

    /**
     * Decoding yields a JsonElement. Encoding passes JsonElements through and turns any other
     * value into a string primitive, so the Int 42 is written as "42".
     */
    private object AnyAsJsonElement : KSerializer<Any> {
        override val descriptor = JsonElement.serializer().descriptor
        override fun deserialize(decoder: Decoder): Any = JsonElement.serializer().deserialize(decoder)
        override fun serialize(encoder: Encoder, value: Any) =
            JsonElement.serializer().serialize(encoder, value as? JsonElement ?: JsonPrimitive(value.toString()))
    }
    
    fun setToken(token: String) {
        // Setting the same token again is a no-op, so the cached service and its client are kept.
        if (token != apiToken) {
            apiToken = token
            retrofit = null
            apiService = null
        }
    }
    
    fun getApiService(): ApiService {
        if (apiService == null) {
            // BASIC logs the request line plus the response code, time and size, but not headers
            // or bodies.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
            
            val client = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(apiToken))
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
            
            // The !! cannot fail here because retrofit was assigned just above.
            apiService = retrofit!!.create(ApiService::class.java)
        }
        return apiService!!
    }
    
    // No auth interceptor
    fun getUnauthenticatedService(): ApiService {
        // Rebuilt on every call with no caching. No write timeout is set, so OkHttp's default
        // applies.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        
        val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        
        val retrofitNoAuth = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        
        return retrofitNoAuth.create(ApiService::class.java)
    }
    
    /**
     * Only whitespace counts as unconfigured too, so a token of "  " returns false.
     */
    fun isConfigured(): Boolean = apiToken.isNotBlank()
}
