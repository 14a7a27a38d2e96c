/*
 * Passes a possibly null JSONObject to render$lambda$19 and keeps no state itself.
 */
package ir.alrelix.mobile

import org.json.JSONObject

class RenderLambda19Function : Function1<JSONObject?, Any?> {
    override fun invoke(json: JSONObject?): Any? {
        return PostActivity.`render$lambda$19`(json)
    }
}
