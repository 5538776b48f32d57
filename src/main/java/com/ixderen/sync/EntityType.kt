/*
 * Maps sync entity kinds to and from the lowercase strings used on the wire.
 */
package com.ixderen.sync

enum class EntityType(val wireName: String) {
    RECIPE("recipe"),
    MEAL("meal"),
    SHOPPING("shopping"),
    TOMBSTONE("tombstone"),
    ATTACHMENT("attachment");

    companion object {
        /**
         * Returns null for any string that matches no entry, since the match is exact and
         * case-sensitive.
         */
        fun fromWireName(value: String): EntityType? =
            entries.firstOrNull { it.wireName == value }
    }
}
