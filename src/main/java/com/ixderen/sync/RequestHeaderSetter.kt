/*
 * Wraps a connection as a header callback, where each call sets or replaces one request header.
 */
package com.ixderen.sync

import java.net.HttpURLConnection

private class RequestHeaderSetter(private val connection: HttpURLConnection) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        connection.setRequestProperty(key, value)
    }
}
