/*
 * Returns a stored picker access token through a suspend function type.
 */
package com.ixderen

internal class RequestLibraryAccessBlock(
  private val pickerAccessToken: String,
) : suspend () -> String {
  override suspend fun invoke(): String = pickerAccessToken
}
