package com.ixderen.sync

/**
 * The only two device roles; an exhaustive `when` must handle both.
 */
enum class DeviceSyncMode {
    COOKBOOK_MANAGER,
    FAMILY_MEMBER,
}
