package com.nortafen.app.data

import com.nortafen.app.data.Json.str
import com.nortafen.app.data.Json.strOrNull
import org.json.JSONObject

/** An activity-feed entry ("xx 在 时间 上传了资料"). [at] is null when absent. */
data class WsActivity(val at: String? = null, val by: String = "", val text: String = "", val kind: String = "") {
    companion object {
        /**
         * Only at is read with strOrNull, so a missing time stays null instead of becoming a
         * string.
         */
        fun from(o: JSONObject) = WsActivity(
            at = o.strOrNull("at"),
            by = o.str("by"),
            text = o.str("text"),
            kind = o.str("kind")
        )
    }
}
