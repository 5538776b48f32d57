/*
 * Names which kind of remote backend a sync configuration uses.
 */
package com.ixderen.sync

enum class SyncProviderType {
    GOOGLE_DRIVE,
    UNRAID_WEBDAV,
}
