package com.talvezo.vioozersdk.util.models

/**
 * An SDK error carrying its code.
 */
class BalconyException(val code: ExceptionCode) : Exception(code.name)
