/*
 * Signals that the server refused or withdrew access to recorded media.
 */
package ir.alrelix.mobile.network

import java.io.IOException

class RecordedAccessRevoked : IOException("Media access revoked")
