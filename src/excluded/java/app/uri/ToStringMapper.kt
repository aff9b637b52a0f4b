package app.uri

import request.RequestContext
import source.Source

/** A [Mapper] that converts data to a String using its `toString` function. */
class ToStringMapper : Mapper<Source, String> {
    /**
     * Never returns null, so every Source maps to its toString result.
     */
    override fun map(source: Source, requestContext: RequestContext): String = source.toString()
}
