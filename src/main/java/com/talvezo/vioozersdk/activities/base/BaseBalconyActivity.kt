package com.talvezo.vioozersdk.activities.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the SDK's screens.
 */
open class BaseBalconyActivity : AppCompatActivity()
