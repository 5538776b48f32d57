// Stands in for Android's HttpURLConnection on the JVM host: Android's accepts PATCH, which the Drive
// provider's updates send, while the JVM's refuses it ("Invalid HTTP method: PATCH"). This lets the
// JVM's accept it too. Called by the sign-in stand-in, which every Drive request goes through.
package com.ixderen.stubs

import java.net.HttpURLConnection
import sun.misc.Unsafe

internal fun acceptPatchLikeAndroid() {
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    // TRACE, which nothing here sends, gives its place to PATCH.
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}
