/*
 * Plain value for one media item: url, type, name and alt text.
 */
package ir.alrelix.mobile.model

data class PostMedia(val url: String, val type: String, val name: String, val alt: String)
