/*
 * Rewrites android.resource URIs of the form package/type/name into package/id by resolving the
 * name in that package's resources. Any other URI returns null.
 */
package app.uri

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toUri
import request.RequestContext

class ResourceUriMapper : Mapper<Uri, Uri> {
    /**
     * Exactly two segments are required, the resource type then its name, such as drawable/icon.
     */
    private fun isAndroidResourceUri(uri: Uri) = uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE &&
        !uri.authority.isNullOrBlank() && uri.pathSegments.size == 2

    override fun map(uri: Uri, requestContext: RequestContext): Uri? {
        if (!isAndroidResourceUri(uri)) return null

        val packageName = uri.authority.orEmpty()
        val resources = requestContext.context.packageManager
            .getResourcesForApplication(packageName)

        val type = uri.pathSegments[0]
        val name = uri.pathSegments[1]
        @SuppressLint("DiscouragedApi")
        val id = resources.getIdentifier(name, type, packageName)

        // getIdentifier returns 0 for an unknown name, which check turns into an
        // IllegalStateException.
        check(id != 0) { "Invalid android.resource URI: $uri" }
        return "${ContentResolver.SCHEME_ANDROID_RESOURCE}://$packageName/$id".toUri()
    }
}
