/*
 * Asynchronous signals a recorder sends: a reached limit or an error.
 */
package ir.alrelix.mobile.data

enum class VoiceRecorderEvent { LIMIT, ERROR }
