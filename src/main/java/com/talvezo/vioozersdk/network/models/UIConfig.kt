/*
 * Carries organization branding, feature toggles, links and permission-reminder settings as one
 * Gson-mapped model; each property maps to the JSON key of the same name except orgLogo, which
 * reads the key logo.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can call, and
 * a key absent from the JSON keeps its default. The var properties can be reassigned after
 * parsing, while val ones change only through copy.
 */
data class UIConfig(
    val orgName: String? = null,
    val orgAvatar: String? = null,
    @SerializedName("logo")
    val orgLogo: String? = null,
    var showPrivacyShieldBadge: Boolean = true,
    val showSOSPrompt: Boolean = true,
    var emailForFeedback: String = "feedback@sample-org.example",
    var showSubmitFeedback: Boolean = true,
    val showRateUs: Boolean = true,
    val showPrivacyShieldMenu: Boolean = true,
    val showPrivacyByDesignLabel: Boolean = true,

    var showBalconyBranding: Boolean = true,
    var privacyPolicyURL: String? = "https://www.sample-org.example/privacy/",
    var termsURL: String? = null,
    val logLocationHistory: Boolean = true,
    val enableSendAppLogsToServer: Boolean = true,
    var reportBtnTextKey: String = "start_reporting",
    var shareAppIOSUrl: String = "https://apps.apple.com/us/app/sample-org-app/id0000000000",
    var shareAppAndroidUrl: String = "https://play.google.com/store/apps/details?id=com.example.sampleorgapp",

    var showPermissionAlert: Boolean = false,
    var showPermissionReminders: Boolean = false,
    var firstPermissionReminderInterval: Int = 3,
    var secondPermissionReminderInterval: Int = 7,
    var permissionAlertDismissible: Boolean = true,
    var reportNoticeTextKey: String =  "all_submitions",

    var showHebrewLanguage: Boolean = false,
    var showUkrainianLanguage: Boolean = false,

    var showPassportUI: Boolean = false,
    var showMcdUI: Boolean = false
)
