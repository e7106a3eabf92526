/*
 * Describes the SDK's HTTP calls for Retrofit, each one a Single that sends its request when
 * subscribed. create builds the implementation with the given Gson, so JSON names follow the
 * models' SerializedName annotations.
 */
package com.talvezo.vioozersdk.network

import com.google.gson.Gson
import com.talvezo.vioozersdk.network.models.LiveSessionResponse
import com.talvezo.vioozersdk.network.models.PostUserChatMessageResponse
import com.talvezo.vioozersdk.network.models.ServerEventData
import com.talvezo.vioozersdk.network.models.UserPermissionsPutObject
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's API, paths relative to UrlProvider.baseUrl.
 */
interface BalconyApiService {

    /**
     * The Gson converter given to create turns the body into JSON.
     */
    @PUT("permissions")
    fun putUserPermissions(@Body body: UserPermissionsPutObject): Single<ResponseBody>

    /**
     * Retrofit URL-encodes user_id into the query string.
     */
    @GET("events/{eventId}/live")
    fun getLiveSession(
        @Path("eventId") eventId: String,
        @Query("user_id") userId: String
    ): Single<LiveSessionResponse>

    @GET("events/{eventId}")
    fun getEventData(@Path("eventId") eventId: String): Single<ServerEventData>

    /**
     * Sent as multipart form data. Retrofit leaves out the duration and thumb parts when they are
     * null.
     */
    @Multipart
    @POST("events/{eventId}/chat")
    fun postChatMedia(
        @Path("eventId") eventId: String,
        @Part("id") id: RequestBody,
        @Part("user_id") userId: RequestBody,
        @Part("type") type: RequestBody,
        @Part("duration") duration: RequestBody?,
        @Part file: MultipartBody.Part,
        @Part thumb: MultipartBody.Part?
    ): Single<PostUserChatMessageResponse>

    companion object {
        fun create(baseUrl: String, gson: Gson): BalconyApiService {
            // Relative paths resolve against baseUrl, which Retrofit requires to end in a slash.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(BalconyApiService::class.java)
        }
    }
}
