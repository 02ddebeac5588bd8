/*
 * Holds one notification as an immutable value: id-type and count fields are non-null Int or Long,
 * most text fields are nullable, and unvan is a required non-null String.
 */
package com.example.eosystemmobile

data class NotificationItem(
    val id: Int,
    val sourceLogId: Long,
    val title: String?,
    val userName: String?,
    val message: String?,
    val logDate: String?,
    val status: String?,
    val kod: Int,
    val talepEdenID: Int,
    val projeAdi: String?,
    val tanim: String?,
    val sirket: String?,
    val firmaAdi: String?,
    val onayNo: Int,
    val createdAt: String?,
    val formTuruAdi: String?,
    val userPhotoBase64: String?,
    val formType: Int,
    val unvan: String
)
