/*
 * Declares the alerts service's HTTP calls for Retrofit: pairing a device, getting a secure URL
 * for a notification, marking one read, the app version, and a request's approver list. All of
 * them are suspend functions. pairDevice alone returns the raw Response, so its caller reads the
 * status; the rest throw HttpException on a non-2xx reply.
 */
package com.example.eosystemmobile.network

import com.example.eosystemmobile.AppVersionResponse
import com.example.eosystemmobile.OnayListItem
import com.example.eosystemmobile.network.models.PairRequest
import com.example.eosystemmobile.network.models.PairResponse
import com.example.eosystemmobile.network.models.SecureUrlResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AlertsApi {
    @POST("api/alerts/pair")
    suspend fun pairDevice(@Body req: PairRequest): Response<PairResponse>

    @GET("api/alerts/secure-url")
    suspend fun getSecureUrl(@Query("logId") logId: Int, @Query("clientId") clientId: Int): SecureUrlResponse

    @POST("api/alerts/notifications/{id}/read")
    suspend fun markAsRead(@Path("id") id: Int)

    @GET("api/app/version")
    suspend fun getAppVersion(): AppVersionResponse

    @GET("api/alerts/onay-list/{sourceLogId}")
    suspend fun getOnayList(@Path("sourceLogId") sourceLogId: Long): List<OnayListItem>
}
