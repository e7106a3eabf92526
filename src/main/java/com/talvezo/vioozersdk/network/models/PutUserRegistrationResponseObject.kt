/*
 * Gson-mapped reply with a nullable requestId and status and a userId declared non-null.
 */
package com.talvezo.vioozersdk.network.models

data class PutUserRegistrationResponseObject(
    val requestId: String?,
    val status: String?,
    val userId: String
)
