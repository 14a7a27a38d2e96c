package ir.alrelix.mobile.network

import ir.alrelix.mobile.BuildConfig

/**
 * The server this build talks to, from the build's SERVER_ORIGIN setting.
 */
class PhoneAuthority : ApiAuthority {
    override val origin: String = BuildConfig.SERVER_ORIGIN
    override fun resolve(route: String): String = apiRoute(origin, route)
}
