/*
 * Fetches a Drive recipe source as bytes. Google Docs are exported as DOCX, and other files are
 * downloaded directly. The result carries the bytes with the name and MIME type to use from then
 * on.
 */
package com.ixderen.sync

internal suspend fun downloadRecipeSource(source: RemoteRecipeSource, provider: GoogleDriveRestProvider): RecipeSourcePayload {
    if (!source.canDownload) throw SyncPermissionException("${source.name} cannot be downloaded from Google Drive")
    // An unknown size counts as zero, so this early check passes and only the check after download
    // can reject the file.
    if ((source.sizeBytes ?: 0) > GoogleDriveRestProvider.MAX_RECIPE_SOURCE_BYTES) throw IllegalArgumentException("${source.name} is larger than the 25 MB recipe limit")
    // A Google Doc is exported as DOCX instead of being fetched with alt=media, so its name gets a
    // docx extension.
    if (source.mimeType == GoogleDriveRestProvider.GOOGLE_DOC_MIME) {
        val url = "${GoogleDriveRestProvider.API}/files/${GoogleDriveRestProvider.encode(source.fileId)}/export?mimeType=${GoogleDriveRestProvider.encode(GoogleDriveRestProvider.DOCX_MIME)}"
        val bytes = provider.request("GET", url).body
        return RecipeSourcePayload(bytes, provider.ensureExtension(source.name, "docx"), GoogleDriveRestProvider.DOCX_MIME)
    }
    val bytes = provider.request("GET", "${GoogleDriveRestProvider.API}/files/${GoogleDriveRestProvider.encode(source.fileId)}?alt=media&supportsAllDrives=true").body
    // This check uses the real byte count, because the declared size may be missing.
    if (bytes.size > GoogleDriveRestProvider.MAX_RECIPE_SOURCE_BYTES) throw IllegalArgumentException("${source.name} is larger than the 25 MB recipe limit")
    val extension = provider.sourceExtension(source.name, source.mimeType)
    return RecipeSourcePayload(bytes, provider.ensureExtension(source.name, extension), source.mimeType)
}
