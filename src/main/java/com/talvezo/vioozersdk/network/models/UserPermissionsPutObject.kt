package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT permissions.
 */
data class UserPermissionsPutObject(
    @SerializedName("permissions") val userPermissions: List<UserPermissionState>,
    @SerializedName("user_id") val userId: String
)
