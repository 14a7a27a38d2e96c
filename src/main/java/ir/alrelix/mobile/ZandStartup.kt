package ir.alrelix.mobile

import android.content.Context

/**
 * The application context for objects that have no other way to reach it; set by
 * NativeApplication.onCreate.
 */
object ZandStartup {
    @Volatile
    var app: Context? = null
}
