/*
 * Declares a private suspend extension that receives a reaction event's JSON.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

private suspend fun RoomRepository.applyReactions(value: JSONObject) = applyReactions(value)
