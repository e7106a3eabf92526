package com.talvezo.vioozersdk.location.models

/**
 * The user's detected activity. key is the name used in the location config's comma separated
 * lists; toString stays the constant name, which ForegroundPrefs stores and reads back.
 */
enum class BalconyLocActivityState(val key: String) {
    STILL("still"),
    WALKING("walking"),
    RUNNING("running"),
    ON_FOOT("on_foot"),
    ON_BICYCLE("on_bicycle"),
    IN_VEHICLE("in_vehicle"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Exact match, so " still" or "STILL" give null.
         */
        fun stateForKey(key: String): BalconyLocActivityState? = values().firstOrNull { it.key == key }
    }
}
