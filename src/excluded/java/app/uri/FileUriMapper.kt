package app.uri

import android.net.Uri
import request.RequestContext
import util.UriUtils
import java.io.File

class FileUriMapper : Mapper<Uri, File> {

    /**
     * Only handle scheme-less or 'file' Uris whose path is absolute, e.g., "file:///some/path/image.gif".
     */
    private fun isFileUri(data: Uri) = with(data) {
        // Asset Uris are rejected first; the remaining checks alone would accept any absolute
        // 'file' path.
        !UriUtils.isAssetUri(this) &&
            this.scheme.let { it == null || it == "file" } &&
            path.orEmpty().startsWith('/') &&
            UriUtils.firstPathSegment(this) != null
    }

    override fun map(uri: Uri, requestContext: RequestContext): File? {
        if (!isFileUri(uri)) return null

        // Strip the scheme to translate to a plain path.
        return File(
            when (uri.scheme) {
                // Only a 'file' Uri is rebuilt without its scheme, so the File gets a plain path.
                null -> uri
                else -> uri.buildUpon()
                    .scheme(null)
                    .build()
            }.toString()
        )
    }
}
