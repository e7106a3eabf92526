package com.talvezo.vioozersdk.util.models

enum class ExceptionCode {
    /** No user is logged in. */
    NO_LOGIN
}
