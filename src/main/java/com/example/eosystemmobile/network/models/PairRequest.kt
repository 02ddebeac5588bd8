/*
 * Hold the JSON of pairing: what the phone sends, what it gets back, and the secure-URL reply.
 */
package com.example.eosystemmobile.network.models

data class PairRequest(
    val token: String,
    val fcmToken: String,
    val platform: String,
    val deviceName: String,
    val deviceId: String
)

data class PairResponse(
    val success: Boolean,
    val userId: Int,
    val userName: String,
    val photoBase64: String?,
    val title: String?
)

data class SecureUrlResponse(val url: String)
