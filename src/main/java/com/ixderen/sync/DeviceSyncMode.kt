package com.ixderen.sync

/**
 * The only two device roles; an exhaustive `when` must handle both.
 */
enum class DeviceSyncMode {
    COOKBOOK_MANAGER,
    FAMILY_MEMBER,
}

/**
 * Reads a stored mode name; a missing or unknown name gives COOKBOOK_MANAGER.
 */
internal fun parseDeviceSyncMode(value: String?): DeviceSyncMode =
    DeviceSyncMode.entries.firstOrNull { it.name == value } ?: DeviceSyncMode.COOKBOOK_MANAGER
