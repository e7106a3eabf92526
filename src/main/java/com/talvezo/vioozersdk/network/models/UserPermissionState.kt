package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * One permission's change: the last state the server was told and the current one.
 */
data class UserPermissionState(
    val name: PermissionName,
    @SerializedName("previous_state") val previousState: ServerPermissionState,
    val state: ServerPermissionState
)
