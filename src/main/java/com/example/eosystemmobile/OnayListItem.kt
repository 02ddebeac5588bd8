/*
 * Gson maps each entry by these keys; because every parameter has a default, missing JSON keys
 * keep 0 or "-".
 */
package com.example.eosystemmobile

import com.google.gson.annotations.SerializedName

data class OnayListItem(
    @SerializedName("sira") val sira: Int = 0,
    @SerializedName("name") val name: String = "-",
    @SerializedName("tarih") val tarih: String = "-",
    @SerializedName("icon") val icon: Int = 0,
    @SerializedName("aciklama") val aciklama: String = "-"
)
