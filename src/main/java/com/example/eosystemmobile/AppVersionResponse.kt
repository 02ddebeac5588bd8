/*
 * Holds the reply of GET api/app/version, as Gson decodes it.
 */
package com.example.eosystemmobile

data class AppVersionResponse(
    val versionCode: Int,
    val minVersion: Int,
    val apkUrl: String,
    val forceUpdate: Boolean
)
