package ir.alrelix.mobile.network

import java.net.URI

class StageAuthority(origin: String) : ApiAuthority {
    override val origin: String = run {
        val uri = URI(origin)
        // Any failed check throws IllegalArgumentException.
        require(uri.scheme == "http" && uri.host == "127.0.0.1" && uri.port in 1024..65535 && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.rawPath.isNullOrEmpty())
        uri.toASCIIString()
    }
    override fun resolve(route: String): String = apiRoute(origin, route)
}
