/*
 * Gives the device's manufacturer-and-model label and its ANDROID_ID, with an empty string where
 * the system returns null.
 */
package com.example.eosystemmobile.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtil {
    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
